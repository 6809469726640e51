package com.lanlaria

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.CallLog.Calls
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.CALL_STATE_IDLE
import android.telephony.TelephonyManager.CALL_STATE_OFFHOOK
import android.telephony.TelephonyManager.CALL_STATE_RINGING
import android.view.View
import android.widget.TextView
import app.aftercall.CallerIdStore
import app.aftercall.PhoneFormatter
import com.lanlaria.callerid.CallMonitorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.CallLogProvider
import standin.CallerIdServer

@RunWith(RobolectricTestRunner::class)
class CallMonitorServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private lateinit var calls: CallLogProvider
    private lateinit var server: CallerIdServer
    private var service: ServiceController<CallMonitorService>? = null

    @Before
    fun setUp() {
        calls = Robolectric.setupContentProvider(CallLogProvider::class.java, "call_log")
        server = CallerIdServer(app.getString(R.string.caller_id_server_url), mapOf("+4915112345" to "Ada Lovelace"))
    }

    @After
    fun tearDown() {
        service?.destroy()
        server.close()
    }

    private fun start(intent: Intent? = null) = Robolectric.buildService(CallMonitorService::class.java, intent).create().startCommand(0, 1).also { service = it }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun playCall(number: String, vararg states: Int) {
        calls.insert(Calls.CONTENT_URI, ContentValues().apply { put(Calls.NUMBER, number); put(Calls.DATE, System.currentTimeMillis()) })
        setCallStates(*states)
    }

    private fun setCallStates(vararg states: Int) = states.forEach { telephony.setCallState(it, null).also { idle() } }

    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun text(card: View, id: Int) = card.findViewById<TextView>(id)!!.text.toString()

    /** The card once its name is looked up, or null when none shows within 3 s. */
    private fun card(): View? {
        repeat(100) {
            idle()
            views().firstOrNull()?.takeIf { text(it, R.id.card_name) != app.getString(R.string.card_looking_up) }?.let { return it }
            Thread.sleep(30)
        }
        return null
    }

    private fun assertNoCard() {
        Thread.sleep(500)
        idle()
        assertTrue(views().isEmpty())
    }

    @Test
    fun mainActivityStartsMonitorWithNotificationAndStopMonitorStopsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val monitor = start(shadowOf(app).nextStartedService).get()
        val notification = shadowOf(monitor).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_title), shadowOf(notification).contentTitle)
        assertEquals(app.getString(R.string.notification_text), shadowOf(notification).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(monitor, CallMonitorService.runningService)

        CallMonitorService.stopMonitor(activity)
        assertEquals(CallMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy().also { service = null }
        assertNull(CallMonitorService.runningService)
    }

    @Test
    fun endedCallShowsCardWithServerNameUntilClosed() {
        start()
        playCall("+49 151 12345", CALL_STATE_OFFHOOK, CALL_STATE_IDLE)
        val card = card()!!
        assertEquals("Ada Lovelace", text(card, R.id.card_name))
        assertEquals("+49 151 12345", text(card, R.id.card_number))
        card.findViewById<View>(R.id.card_close)!!.performClick()
        assertTrue(views().isEmpty())
    }

    @Test
    fun ignoreActionHidesLaterCardsForThatNumber() {
        start()
        playCall("0301234", CALL_STATE_RINGING, CALL_STATE_IDLE)
        val card = card()!!
        assertEquals(app.getString(R.string.card_unknown_caller), text(card, R.id.card_name))
        card.findViewById<View>(R.id.card_ignore)!!.performClick()
        assertTrue(CallerIdStore(app).isIgnored("0301234"))
        playCall("030 1234", CALL_STATE_OFFHOOK, CALL_STATE_IDLE)
        assertNoCard()
    }

    @Test
    fun phoneStateBroadcastStartsStoppedServiceWithItsState() {
        val broadcast = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+4915112345")
        app.sendBroadcast(Intent(broadcast).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING))
        idle()
        start(shadowOf(app).nextStartedService)
        // The call log row has no number, so the card shows the one from the broadcast.
        playCall("")
        app.sendBroadcast(Intent(broadcast).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE))
        assertEquals("+4915112345", text(card()!!, R.id.card_number))
    }

    @Test
    fun repeatedStatesAreIgnoredAndTheirNumberKept() {
        start()
        playCall("", CALL_STATE_RINGING)
        CallMonitorService.notifyCallState(app, TelephonyManager.EXTRA_STATE_RINGING, "+4915112345")
        setCallStates(CALL_STATE_IDLE)
        val card = card()!!
        assertEquals("Ada Lovelace", text(card, R.id.card_name))
        card.findViewById<View>(R.id.card_close)!!.performClick()
        // A second IDLE ends no call, so the new row gets no card.
        playCall("+4915112345")
        CallMonitorService.notifyCallState(app, TelephonyManager.EXTRA_STATE_IDLE, null)
        assertNoCard()
    }

    @Test
    fun noCardWhenDisabledOrRowAlreadyShown() {
        start()
        val store = CallerIdStore(app)
        store.isEnabled = false
        playCall("+4915112345", CALL_STATE_OFFHOOK, CALL_STATE_IDLE)
        while (store.lastShownCallId < 1) Thread.sleep(10)
        assertNoCard()
        store.isEnabled = true
        // No new row: the row already shown does not count.
        setCallStates(CALL_STATE_OFFHOOK, CALL_STATE_IDLE)
        assertNoCard()
    }

    @Test
    fun phoneFormatterKeepsDigitsAndLeadingPlus() {
        assertEquals("+4930123", PhoneFormatter.normalize(" +49 (30) 12-3"))
        assertEquals("030123", PhoneFormatter.normalize("030/123"))
        assertEquals("", PhoneFormatter.normalize("unknown"))
    }
}
