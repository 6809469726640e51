// Stand-in for React Native's ReactPackage: the bridge cannot run here, so the host (the README's
// example, or a test) calls createNativeModules as React Native would.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * React Native's ReactPackage also declares createViewManagers; this one doesn't.
 */
interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
