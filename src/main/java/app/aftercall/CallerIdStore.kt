/*
 * Keeps the caller-ID state in the private "caller_id" SharedPreferences file and reads the server
 * address from a string resource.
 */
package app.aftercall

import android.content.Context
import com.lanlaria.R

/** The caller-ID feature's stored state. */
class CallerIdStore(context: Context) {
    private val prefs = context.getSharedPreferences("caller_id", Context.MODE_PRIVATE)

    /** The caller-ID server's address, from the app's settings. */
    val serverUrl: String = context.getString(R.string.caller_id_server_url)

    /**
     * True until something sets it false.
     */
    var isEnabled: Boolean
        get() = prefs.getBoolean("enabled", true)
        set(value) = prefs.edit().putBoolean("enabled", value).apply()

    /**
     * -1 until a call has been marked shown.
     */
    val lastShownCallId: Long
        get() = prefs.getLong("last_shown_call_id", -1L)

    fun markShown(id: Long) = prefs.edit().putLong("last_shown_call_id", id).apply()

    /**
     * The key is "ignored_" plus the number exactly as given, so lookups must pass the same
     * normalized form that ignore stored.
     */
    fun isIgnored(number: String): Boolean = prefs.getBoolean("ignored_$number", false)

    fun ignore(number: String) = prefs.edit().putBoolean("ignored_$number", true).apply()
}
