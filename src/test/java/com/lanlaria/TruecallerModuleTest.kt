/*
 * Checks TruecallerModule's sign-in bridge without React Native. An Outcome promise records the
 * resolved value or the reject code. The consent screen is an activity registered for
 * ACTION_CONSENT, and answers come back through the context's onActivityResult with request code
 * 100. A test calls request() to start a sign-in and capture its intent, then answer() to finish
 * it. Each promise has settled by the time the settling call returns.
 */
package com.lanlaria

import android.app.Activity
import android.content.*
import com.facebook.react.bridge.*
import com.truecaller.android.sdk.oAuth.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TruecallerModuleTest {
    /**
     * Keeps only the resolved value or the reject code; messages and throwables are dropped.
     */
    class Outcome : Promise {
        var value: Any? = null
        var code: String? = null

        override fun resolve(value: Any?) { this.value = value }

        override fun reject(code: String, message: String?) { this.code = code }

        override fun reject(code: String, message: String?, throwable: Throwable?) { this.code = code }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The activity is set up first so it can be the context's current activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val context = ReactApplicationContext(app).apply { currentActivity = activity }
    private val module = LanlariaPackage().createNativeModules(context).single() as TruecallerModule

    /**
     * Without this, nothing answers the consent intent and the module is expected to report itself
     * unavailable.
     */
    private fun installTruecaller() {
        val consent = ComponentName(app, "Consent")
        shadowOf(app.packageManager).addActivityIfNotPresent(consent)
        shadowOf(app.packageManager).addIntentFilterForActivity(consent, IntentFilter(TcSdk.ACTION_CONSENT))
    }

    /** Starts a sign-in and returns its promise and the consent intent that Truecaller got. */
    private fun request(): Pair<Outcome, Intent> {
        val outcome = Outcome()
        module.requestAuthorization(outcome)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(100, started.requestCode)
        return outcome to started.intent
    }

    private fun answer(resultCode: Int, data: Intent?) = context.onActivityResult(activity, 100, resultCode, data)

    @Test
    fun signInResolvesCodeWithTheVerifierOfTheChallengeSent() {
        installTruecaller()
        assertEquals(true, Outcome().also { module.isUsable(it) }.value)
        val (outcome, consent) = request()
        val state = consent.getStringExtra("state")
        // The answer echoes the state from the consent intent; a different state is expected to
        // fail, as the last test shows.
        answer(Activity.RESULT_OK, Intent().putExtra("code", "auth-1").putExtra("state", state).putExtra("scopes", arrayOf("profile")))
        val result = outcome.value as WritableMap
        assertEquals("auth-1", result.getString("authorizationCode"))
        assertEquals(state, result.getString("state"))
        // The returned verifier must hash to the challenge that was sent, so the module kept this
        // request's verifier.
        assertEquals(consent.getStringExtra("code_challenge"), CodeVerifierUtil.getCodeChallenge(result.getString("codeVerifier")!!))
        assertEquals("profile", result.getArray("scopesGranted")!!.getString(0))
    }

    @Test
    fun cancelRejectsAsCancelled() {
        installTruecaller()
        val (outcome, _) = request()
        answer(Activity.RESULT_CANCELED, null)
        assertEquals("E_CANCELLED", outcome.code)
    }

    @Test
    fun missingTruecallerOrActivityIsUnavailable() {
        assertEquals(false, Outcome().also { module.isUsable(it) }.value)
        assertEquals("E_UNAVAILABLE", Outcome().also { module.requestAuthorization(it) }.code)
        installTruecaller()
        // Truecaller is present, but with no current activity there is nothing to start the
        // consent screen from.
        context.currentActivity = null
        assertEquals("E_UNAVAILABLE", Outcome().also { module.requestAuthorization(it) }.code)
    }

    @Test
    fun secondRequestAndUnexpectedStateFail() {
        installTruecaller()
        val (outcome, _) = request()
        // A second request while one is pending is rejected at once, and the first promise stays
        // open.
        assertEquals("E_FAILED", Outcome().also { module.requestAuthorization(it) }.code)
        // A state that differs from the one sent rejects the pending promise with E_FAILED.
        answer(Activity.RESULT_OK, Intent().putExtra("code", "auth-1").putExtra("state", "forged"))
        assertEquals("E_FAILED", outcome.code)
    }
}
