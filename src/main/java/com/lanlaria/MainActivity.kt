package com.lanlaria

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.lanlaria.callerid.CallMonitorService

/** The launcher activity; it starts the call monitor. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on each onCreate, rotation included, so the monitor is started again each time.
        CallMonitorService.startMonitor(this)
    }
}
