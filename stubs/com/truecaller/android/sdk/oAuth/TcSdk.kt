// Stand-in for Truecaller's SDK (a sign-in service): the consent screen is whatever activity
// answers ACTION_CONSENT. It is started for result (request code 100) with the extras state,
// code_challenge and scopes, and answers with code, state and scopes.
package com.truecaller.android.sdk.oAuth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import java.util.Locale

class TcSdk private constructor(private val options: TcSdkOptions) {
    /** What the consent screen is started with. */
    private val request = Bundle()

    /** True when an activity on the device answers the consent intent. */
    val isOAuthFlowUsable: Boolean
        get() = options.context.packageManager.resolveActivity(Intent(ACTION_CONSENT), 0) != null

    fun setCodeChallenge(challenge: String) = request.putString("code_challenge", challenge)

    fun setOAuthState(state: String) = request.putString("state", state)

    fun setOAuthScopes(scopes: Array<String>) = request.putStringArray("scopes", scopes)

    fun setLocale(locale: Locale) = request.putString("locale", locale.toLanguageTag())

    fun getAuthorizationCode(activity: FragmentActivity) = activity.startActivityForResult(Intent(ACTION_CONSENT).putExtras(request), 100)

    /** Turns the consent screen's answer into the callback; false for another request's result. */
    fun onActivityResultObtained(activity: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != 100) return false
        val callback = options.callback
        val code = data?.getStringExtra("code")
        when {
            resultCode == Activity.RESULT_OK && code != null ->
                callback.onSuccess(TcOAuthData(code, data.getStringExtra("state"), data.getStringArrayExtra("scopes")?.toList().orEmpty()))
            resultCode == Activity.RESULT_CANCELED -> callback.onFailure(TcOAuthError.UserDeniedError())
            else -> callback.onFailure(TcOAuthError(1, "No authorization code in Truecaller's answer"))
        }
        return true
    }

    companion object {
        const val ACTION_CONSENT = "com.truecaller.android.sdk.oAuth.CONSENT"

        private var instance: TcSdk? = null

        fun init(options: TcSdkOptions) {
            instance = TcSdk(options)
        }

        fun getInstance(): TcSdk = instance ?: throw IllegalStateException("TcSdk.init was not called")
    }
}
