package com.lanlaria.callerid

import android.telephony.TelephonyManager

/** Follows a call through its states and reports its end to the service. */
object CallStateHandler {
    /** The call log stamps a call a little before its state reaches the app. */
    private const val CALL_LOG_MARGIN_MS = 2_000L

    /**
     * Starts as IDLE, so the first non-idle state opens a call and an initial IDLE ends nothing.
     */
    private var lastState = TelephonyManager.EXTRA_STATE_IDLE
    private var callStartedAt = 0L
    private var callNumber: String? = null

    /**
     * The state fields are shared by every caller.
     */
    @Synchronized
    fun handleCallState(service: CallMonitorService, state: String, phoneNumber: String?) {
        val idle = TelephonyManager.EXTRA_STATE_IDLE
        // The listener and the receiver may both deliver a state; the repeat only adds its number.
        if (state == lastState) {
            if (state != idle && !phoneNumber.isNullOrEmpty()) callNumber = phoneNumber
            return
        }
        if (lastState == idle) {
            // A call seen at 50_000 ms is searched from 48_000 ms.
            callStartedAt = System.currentTimeMillis() - CALL_LOG_MARGIN_MS
            callNumber = null
        }
        // A later state without a number keeps the one already seen.
        if (!phoneNumber.isNullOrEmpty()) callNumber = phoneNumber
        lastState = state
        // Only the move into IDLE ends a call.
        if (state == idle) service.onCallEnded(callStartedAt, callNumber)
    }
}
