// Replacement of the app's media server (data/network/ApiService.kt), for running and testing here:
// the JDK's built-in HTTP server and Gson, all state in memory, the catalogue from stubs/catalogue.json.
// It sends no e-mail: each reset / verify link it would send goes to stdout and to mailLog.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MediaServer(port: Int = 0) {
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    private val lock = Any()
    private val mails = mutableListOf<String>()

    val port: Int get() = http.address.port

    /** The reset / verify links the server would have e-mailed, newest last. */
    val mailLog: List<String> get() = synchronized(lock) { mails.toList() }

    /** The token of the newest mailed link of a kind ("reset" or "verify"). */
    fun latestToken(kind: String): String? =
        mailLog.lastOrNull { "/auth/$kind?" in it }?.substringAfter("token=")

    fun start(): MediaServer {
        http.createContext("/") { ex -> handle(ex) }
        http.executor = pool
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        ex.use { it.sendResponseHeaders(404, -1) }
    }
}

fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 8080
    val server = MediaServer(port).start()
    println("Media server on http://127.0.0.1:${server.port}/")
}
