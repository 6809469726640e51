package app.aftercall

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Looks caller names up at the caller-ID server. */
class CallerIdApi(private val store: CallerIdStore) {
    /** The caller's name for [number], or null when the server has none or can't be reached. */
    fun lookupName(number: String): String? {
        val query = URLEncoder.encode(PhoneFormatter.normalize(number), "UTF-8")
        return try {
            val connection = URL("${store.serverUrl}lookup?number=$query").openConnection() as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                connection.inputStream.bufferedReader().use { it.readText() }.trim().ifEmpty { null }
            } finally {
                connection.disconnect()
            }
        } catch (failed: IOException) {
            Log.w("AlfaCallerId", "Caller-ID lookup failed: ${failed.message}")
            null
        }
    }
}
