// Stand-in for Truecaller's SDK (a sign-in service): the consent screen is whatever activity
// answers ACTION_CONSENT; it is started for result and its answer becomes the callback.
package com.truecaller.android.sdk.oAuth

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import java.util.Locale

class TcSdk private constructor(private val options: TcSdkOptions) {
    private var codeChallenge: String? = null
    private var oAuthState: String? = null
    private var scopes: Array<String> = emptyArray()
    private var locale: Locale = Locale.getDefault()

    /** True when an activity on the device answers the consent intent. */
    val isOAuthFlowUsable: Boolean
        get() = options.context.packageManager.resolveActivity(Intent(ACTION_CONSENT), 0) != null

    fun setCodeChallenge(challenge: String) {
        codeChallenge = challenge
    }

    fun setOAuthState(state: String) {
        oAuthState = state
    }

    fun setOAuthScopes(scopes: Array<String>) {
        this.scopes = scopes
    }

    fun setLocale(locale: Locale) {
        this.locale = locale
    }

    fun getAuthorizationCode(activity: FragmentActivity) {
        val intent =
            Intent(ACTION_CONSENT)
                .putExtra(EXTRA_STATE, oAuthState)
                .putExtra(EXTRA_CODE_CHALLENGE, codeChallenge)
                .putExtra(EXTRA_SCOPES, scopes)
                .putExtra(EXTRA_LOCALE, locale.toLanguageTag())
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    /** Turns the consent screen's answer into the callback; false for another request's result. */
    fun onActivityResultObtained(activity: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) return false
        val callback = options.callback
        val code = data?.getStringExtra(EXTRA_CODE)
        when {
            resultCode == Activity.RESULT_OK && code != null ->
                callback.onSuccess(
                    TcOAuthData(code, data.getStringExtra(EXTRA_STATE), data.getStringArrayExtra(EXTRA_SCOPES)?.toList() ?: emptyList()),
                )
            resultCode == Activity.RESULT_CANCELED -> callback.onFailure(TcOAuthError.UserDeniedError())
            else -> callback.onFailure(TcOAuthError(1, "No authorization code in Truecaller's answer"))
        }
        return true
    }

    companion object {
        const val ACTION_CONSENT = "com.truecaller.android.sdk.oAuth.CONSENT"
        const val EXTRA_STATE = "state"
        const val EXTRA_CODE_CHALLENGE = "code_challenge"
        const val EXTRA_SCOPES = "scopes"
        const val EXTRA_LOCALE = "locale"
        const val EXTRA_CODE = "code"
        const val REQUEST_CODE = 100

        private var instance: TcSdk? = null

        fun init(options: TcSdkOptions) {
            instance = TcSdk(options)
        }

        fun getInstance(): TcSdk = instance ?: throw IllegalStateException("TcSdk.init was not called")
    }
}
