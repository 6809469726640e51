// Stand-in for Truecaller's SDK (a sign-in service): the callback that gets the flow's outcome.
package com.truecaller.android.sdk.oAuth

interface TcOAuthCallback {
    fun onSuccess(tcOAuthData: TcOAuthData)

    fun onFailure(tcOAuthError: TcOAuthError)

    fun onVerificationRequired(error: TcOAuthError?)
}

class TcOAuthData(val authorizationCode: String, val state: String?, val scopesGranted: List<String>)
