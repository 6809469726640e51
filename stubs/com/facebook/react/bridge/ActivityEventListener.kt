// Stand-in for React Native's ActivityEventListener and BaseActivityEventListener: the context
// hands activity results to them.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

/**
 * No onNewIntent here, unlike React Native's.
 */
interface ActivityEventListener {
    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {}
}
