// Stand-in for Truecaller's SDK (a sign-in service): its PKCE helper, computed for real.
package com.truecaller.android.sdk.oAuth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object CodeVerifierUtil {
    /** A code verifier: 32 random bytes, base64url without padding. */
    fun generateRandomCodeVerifier(): String? {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /** The S256 code challenge of [codeVerifier]. */
    fun getCodeChallenge(codeVerifier: String): String? {
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }
}
