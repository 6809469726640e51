/*
 * Runs the call monitor under Robolectric with a CallLogProvider as the call log and a local
 * CallerIdServer. Call states are driven through the shadow TelephonyManager, broadcasts or direct
 * notifyCallState calls. The overlay windows recorded by the WindowManager shadow are then
 * checked. Each test starts the service through start(), and tearDown destroys that service and
 * closes the server. Cards are awaited by polling, because the name lookup runs on its own thread.
 */
package com.lanlaria

import android.content.*
import android.os.Looper
import android.provider.CallLog
import android.provider.CallLog.Calls
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.*
import android.view.View
import android.widget.TextView
import app.aftercall.*
import com.lanlaria.callerid.CallMonitorService
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.*

@RunWith(RobolectricTestRunner::class)
class CallMonitorServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val calls = Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
    // The server knows only the normalized form of "+49 151 12345", with the name "Ada".
    private val server = CallerIdServer(app.getString(R.string.caller_id_server_url), mapOf("+4915112345" to "Ada"))
    private var service: ServiceController<CallMonitorService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        server.close()
    }

    // startCommand(0, 1) delivers the given start intent. The controller is kept so tearDown can
    // destroy it.
    private fun start(intent: Intent? = null) = Robolectric.buildService(CallMonitorService::class.java, intent).create().startCommand(0, 1).also { service = it }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The main looper is drained after every state, so the service handles one state before the
    // next is set.
    private fun states(vararg states: Int) = states.forEach { telephony.setCallState(it, null).also { idle() } }

    private fun playCall(number: String, vararg callStates: Int) {
        // The row is inserted, and dated, before the states play. CallStateHandler backdates a
        // call's start by 2 s, which covers that gap.
        calls.insert(Calls.CONTENT_URI, ContentValues().apply { put(Calls.NUMBER, number); put(Calls.DATE, System.currentTimeMillis()) })
        states(*callStates)
    }

    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun text(card: View, id: Int) = card.findViewById<TextView>(id)!!.text.toString()

    /** The card once its name is looked up; fails when none shows within 3 s. */
    private fun card(): View {
        // Polls 100 times, 30 ms apart, draining the looper each time. It stops once the first
        // window's name no longer shows the looking-up text.
        repeat(100) {
            idle()
            views().firstOrNull()?.takeIf { text(it, R.id.card_name) != app.getString(R.string.card_looking_up) }?.let { return it }
            Thread.sleep(30)
        }
        throw AssertionError("no card")
    }

    // Gives a card 0.5 s to appear, then requires that no window exists.
    private fun assertNoCard() = Thread.sleep(500).also { idle() }.also { assertTrue(views().isEmpty()) }

    @Test
    fun mainActivityStartsMonitorWithNotificationAndStopMonitorStopsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The service is built from the intent that MainActivity's startMonitor queued.
        val monitor = start(shadowOf(app).nextStartedService).get()
        val notification = shadowOf(monitor).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_title), shadowOf(notification).contentTitle)
        assertEquals(app.getString(R.string.notification_text), shadowOf(notification).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        CallMonitorService.stopMonitor(activity)
        assertEquals(CallMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Destroying here and nulling the field keeps tearDown from destroying the service twice.
        // runningService is expected to clear on destroy.
        service!!.destroy().also { service = null }
        assertNull(CallMonitorService.runningService)
    }

    @Test
    fun endedCallShowsCardWithServerNameUntilClosed() {
        start()
        // The card shows the row's number as logged, with its spaces, while the name comes from
        // the lookup of the normalized number.
        playCall("+49 151 12345", CALL_STATE_OFFHOOK, CALL_STATE_IDLE)
        val card = card()
        assertEquals("Ada", text(card, R.id.card_name))
        assertEquals("+49 151 12345", text(card, R.id.card_number))
        card.findViewById<View>(R.id.card_close)!!.performClick()
        assertTrue(views().isEmpty())
    }

    @Test
    fun ignoreActionHidesLaterCardsForThatNumber() {
        start()
        // The server has no name for 0301234, so the card falls back to the unknown-caller text.
        playCall("0301234", CALL_STATE_RINGING, CALL_STATE_IDLE)
        val card = card()
        assertEquals(app.getString(R.string.card_unknown_caller), text(card, R.id.card_name))
        card.findViewById<View>(R.id.card_ignore)!!.performClick()
        // The ignore button stored the normalized number. "030 1234" below normalizes to the same
        // key, so it gets no card.
        assertTrue(CallerIdStore(app).isIgnored("0301234"))
        playCall("030 1234", CALL_STATE_OFFHOOK, CALL_STATE_IDLE)
        assertNoCard()
    }

    @Test
    fun phoneStateBroadcastStartsStoppedServiceWithItsState() {
        val broadcast = Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_INCOMING_NUMBER, "+4915112345")
        // RINGING arrives while the service is not running. The test expects this to queue a
        // service start, which start() then runs.
        app.sendBroadcast(Intent(broadcast).putExtra(EXTRA_STATE, EXTRA_STATE_RINGING)).also { idle() }
        start(shadowOf(app).nextStartedService)
        // The row has no number, so the card shows the broadcast's.
        playCall("")
        app.sendBroadcast(Intent(broadcast).putExtra(EXTRA_STATE, EXTRA_STATE_IDLE))
        assertEquals("+4915112345", text(card(), R.id.card_number))
    }

    @Test
    fun repeatedStatesAreIgnoredAndTheirNumberKept() {
        start()
        playCall("", CALL_STATE_RINGING)
        // A repeated RINGING is not a new state, but CallStateHandler still takes its number for
        // the ongoing call.
        CallMonitorService.notifyCallState(app, EXTRA_STATE_RINGING, "+4915112345")
        states(CALL_STATE_IDLE)
        card().also { assertEquals("Ada", text(it, R.id.card_name)) }.findViewById<View>(R.id.card_close)!!.performClick()
        // A second IDLE ends no call, so the new row gets no card.
        playCall("+4915112345")
        CallMonitorService.notifyCallState(app, EXTRA_STATE_IDLE, null)
        assertNoCard()
    }

    @Test
    fun noCardWhenDisabledOrRowAlreadyShown() {
        start()
        val store = CallerIdStore(app).apply { isEnabled = false }
        playCall("+4915112345", CALL_STATE_OFFHOOK, CALL_STATE_IDLE)
        // Waits up to 3 s for the row to be marked shown even though cards are off. The next call
        // adds no row, so the only row it could find is the one already marked.
        repeat(300) { if (store.lastShownCallId < 1) Thread.sleep(10) }
        assertNoCard()
        store.isEnabled = true
        states(CALL_STATE_OFFHOOK, CALL_STATE_IDLE)
        assertNoCard()
    }

    @Test
    fun phoneFormatterKeepsDigitsAndLeadingPlus() =
        assertEquals(listOf("+4930123", ""), listOf(" +49 (30) 12-3", "n/a").map(PhoneFormatter::normalize))
}
