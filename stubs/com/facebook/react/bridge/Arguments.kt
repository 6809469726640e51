// Stand-in for React Native's Arguments, WritableMap and WritableArray: the values handed to
// JavaScript, kept so that they can be read back.
package com.facebook.react.bridge

object Arguments {
    fun createMap(): WritableMap = WritableMap()

    fun createArray(): WritableArray = WritableArray()
}

/**
 * A plain class here; React Native's WritableMap is an interface.
 */
class WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putString(key: String, value: String?) {
        values[key] = value
    }

    fun putArray(key: String, value: WritableArray?) {
        values[key] = value
    }

    fun getString(key: String): String? = values[key] as String?

    fun getArray(key: String): WritableArray? = values[key] as WritableArray?

    override fun toString(): String = values.toString()
}

class WritableArray {
    private val values = ArrayList<String?>()

    fun pushString(value: String?) {
        values.add(value)
    }

    fun getString(index: Int): String? = values[index]

    override fun toString(): String = values.toString()
}
