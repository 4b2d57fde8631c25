/*
 * Stand-in for the app's update server (the check URL that MainActivity hands to Updater), for
 * running and testing here. `GET …/check-update?versionCode=&sdk=` answers 204 when the published
 * release is not newer for that version and SDK, else the release document UpdateClient.parse
 * reads; `GET …/<name>.apk` serves the published APK file.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val dir = File(System.getProperty("java.io.tmpdir"), "gg-update-${System.nanoTime()}").apply { mkdirs() }
    private var release: JSONObject? = null

    val port: Int get() = server.address.port

    /** The file behind the published release (what a deploy copied to the server's disk). */
    var apk: File? = null
        private set

    init {
        server.createContext("/") { ex ->
            ex.use {
                val path = ex.requestURI.path
                when {
                    path.endsWith("/check-update") -> check(ex)
                    path.endsWith(".apk") && apk?.name == path.substringAfterLast('/') ->
                        send(ex, 200, apk!!.readBytes(), "application/vnd.android.package-archive")
                    else -> send(ex, 404, ByteArray(0), "text/plain")
                }
            }
        }
        server.start()
    }

    /** Puts [bytes] on disk as the APK of version [versionCode] and writes its release document. */
    fun publish(versionCode: Long, versionName: String, bytes: ByteArray, minSdk: Int = 0) {
        val file = File(dir, "app-$versionCode.apk").apply { writeBytes(bytes) }
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
            .joinToString("") { "%02x".format(it) }
        apk = file
        release = JSONObject()
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("apkUrl", file.name)
            .put("sha256", sha)
            .put("size", file.length())
            .put("minSdk", minSdk)
    }

    fun stop() {
        server.stop(0)
        dir.deleteRecursively()
    }

    private fun check(ex: HttpExchange) {
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val current = query["versionCode"]?.toLongOrNull() ?: 0L
        val sdk = query["sdk"]?.toIntOrNull() ?: Int.MAX_VALUE
        val offer = release?.takeIf { it.getLong("versionCode") > current && sdk >= it.getInt("minSdk") }
        if (offer == null) {
            ex.sendResponseHeaders(204, -1)
        } else {
            send(ex, 200, offer.toString().toByteArray(), "application/json")
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
