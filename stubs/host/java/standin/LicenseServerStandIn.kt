// Licence server stand-in (the real licence server is not rebuilt here): a plain HTTP server on
// 127.0.0.1, on a free port, that refuses every activation whatever it is sent, answering 403 with
// a JSON body holding a code and a message. It keeps the requests it got, for tests to read.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class LicenseServerStandIn : Closeable {
    class Request(val path: String, val body: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val requests = CopyOnWriteArrayList<Request>()

    /** The address to give the SDK's facesdk.license.server setting. */
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            requests += Request(exchange.requestURI.path, exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val reply = """{"code":"license_refused","message":"This licence server refuses every activation."}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(403, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
