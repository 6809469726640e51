// Stand-in for React Native's Promise: how a native method settles a JavaScript promise.
package com.facebook.react.bridge

/**
 * React Native's has more reject overloads.
 */
interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)

    fun reject(code: String, message: String?, throwable: Throwable?)
}
