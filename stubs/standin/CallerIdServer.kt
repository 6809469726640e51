// Stand-in for the caller-ID server: a small HTTP server on this machine that answers
// GET /lookup?number=N with the name that its directory gives N, or 404 when it has none.
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI

class CallerIdServer(url: String, private val directory: Map<String, String>) : AutoCloseable {
    private val server: HttpServer

    init {
        val address = URI(url)
        server = HttpServer.create(InetSocketAddress(address.host, address.port), 0)
        server.createContext("${address.path.trimEnd('/')}/lookup") { exchange ->
            val name = directory[exchange.requestURI.query.orEmpty().removePrefix("number=")]
            val body = name?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
            exchange.sendResponseHeaders(if (name != null) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
