// Stand-in for React Native's NativeModule: a module that JavaScript knows by its name.
package com.facebook.react.bridge

/**
 * React Native's also declares initialize and invalidate.
 */
interface NativeModule {
    fun getName(): String
}
