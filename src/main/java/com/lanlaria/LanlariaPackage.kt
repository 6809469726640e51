package com.lanlaria

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers the app's native modules with React Native. */
class LanlariaPackage : ReactPackage {
    /**
     * Tests take single() from this list, so adding a module changes them.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(TruecallerModule(reactContext))
}
