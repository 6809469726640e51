/*
 * Runs the app's two features once and prints what each produces. First, the launcher starts the
 * call monitor with its notification. Next, a rung call with a logged row leads to the after-call
 * card. Last, a Truecaller sign-in runs through the React module. Robolectric plays the device, a
 * CallLogProvider the call log, a CallerIdServer the name lookup, and a registered activity
 * Truecaller's consent screen.
 */
package com.lanlaria

import android.app.Activity
import android.content.*
import android.os.Looper
import android.provider.CallLog
import android.provider.CallLog.Calls
import android.telephony.TelephonyManager
import android.widget.TextView
import com.facebook.react.bridge.*
import com.lanlaria.callerid.CallMonitorService
import com.truecaller.android.sdk.oAuth.TcSdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.*

/** The README's start, not a test: plays the hosts around the app and prints what it shows or returns. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    // Prints how a module call settled instead of handing the result to JavaScript. The
    // three-argument reject drops the throwable.
    class Printing(private val call: String) : Promise {
        override fun resolve(value: Any?) = println("$call resolved: $value")

        override fun reject(code: String, message: String?) = println("$call rejected: $code ($message)")

        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The service is built from the intent MainActivity started, then only created, with no
        // start command.
        val monitor = Robolectric.buildService(CallMonitorService::class.java, shadowOf(app).nextStartedService).create().get()
        val notification = shadowOf(shadowOf(monitor).lastForegroundNotification)
        println("Call monitor running: ${CallMonitorService.runningService != null}; notification: ${notification.contentTitle} / ${notification.contentText}")

        CallerIdServer(app.getString(R.string.caller_id_server_url), mapOf("+4915112345" to "Ada Lovelace")).use {
            val calls = Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
            val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
            // The row is inserted between RINGING and IDLE, so its date falls inside the call.
            telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
            calls.insert(Calls.CONTENT_URI, ContentValues().apply { put(Calls.NUMBER, "+49 151 12345"); put(Calls.DATE, System.currentTimeMillis()) })
            telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
            // Waits about 3 s, draining the main looper, so the lookup thread's posted name can
            // land.
            repeat(30) { Thread.sleep(100).also { shadowOf(Looper.getMainLooper()).idle() } }
            // The last recorded window is the newest card.
            val card = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views.last()
            println("After-call card: ${card.findViewById<TextView>(R.id.card_name)?.text}, ${card.findViewById<TextView>(R.id.card_number)?.text}")
        }

        // Truecaller is installed: an activity answers its consent intent.
        val consent = ComponentName(app, "Consent")
        shadowOf(app.packageManager).addActivityIfNotPresent(consent)
        shadowOf(app.packageManager).addIntentFilterForActivity(consent, IntentFilter(TcSdk.ACTION_CONSENT))
        // The consent screen is started from the context's current activity, so it must be set
        // before requestAuthorization.
        val context = ReactApplicationContext(app).apply { currentActivity = activity }
        val module = LanlariaPackage().createNativeModules(context).single() as TruecallerModule
        module.isUsable(Printing("isUsable"))
        module.requestAuthorization(Printing("requestAuthorization"))
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        // The answer echoes the state and scopes of the intent that was started, as the consent
        // screen would.
        val answer = Intent().putExtra("code", "example-code").putExtra("state", asked.getStringExtra("state")).putExtra("scopes", asked.getStringArrayExtra("scopes"))
        context.onActivityResult(activity, 100, Activity.RESULT_OK, answer)
    }
}
