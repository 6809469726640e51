// Stand-in for React Native's ReactApplicationContext: the application context with the current
// activity (set by the host when an activity resumes) and the activity-result listeners.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    /**
     * Settable by anyone here; React Native sets it itself.
     */
    var currentActivity: Activity? = null

    private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

    fun addActivityEventListener(listener: ActivityEventListener) = activityEventListeners.add(listener)

    /** Called by the host with each activity result, as React Native forwards them. */
    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) =
        activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
}
