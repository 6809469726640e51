package app.aftercall

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Looks caller names up at the caller-ID server. */
class CallerIdApi(private val store: CallerIdStore) {
    /** The caller's name for [number], or null when the server has none or can't be reached. */
    fun lookupName(number: String): String? =
        try {
            // Encoded so the leading "+" is not read as a space in the query.
            val query = URLEncoder.encode(PhoneFormatter.normalize(number), "UTF-8")
            // serverUrl must end with "/", since "lookup" is appended directly.
            val connection = URL("${store.serverUrl}lookup?number=$query").openConnection() as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            // Any status but 200, or a blank body, means no name; timeouts end in IOException, so
            // null too.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) null else connection.inputStream.reader().use { it.readText() }.ifBlank { null }
        } catch (failed: IOException) {
            null
        }
}
