/*
 * Passes the state and incoming number from each phone-state broadcast to CallMonitorService.
 */
package com.lanlaria.callerid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/** Hands each `PHONE_STATE` broadcast to the call monitor. */
class PhoneStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        // A broadcast without a state is dropped.
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        // EXTRA_INCOMING_NUMBER is deprecated and may be absent; a null number is passed on as is.
        @Suppress("DEPRECATION")
        CallMonitorService.notifyCallState(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER))
    }
}
