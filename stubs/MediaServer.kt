// Replacement of the app's media server (data/network/ApiService.kt), for running and testing here:
// the JDK's built-in HTTP server and Gson, all state in memory, the catalogue from stubs/catalogue.json.
// It sends no e-mail: each reset / verify link it would send goes to stdout and to mailLog.
// YouTube can't be reached: yt-search and mp3 conversion work on the catalogue's short video list.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

class MediaServer(port: Int = 0) {
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()
    private val mails = mutableListOf<String>()
    private val catalogue: JsonObject = JsonParser.parseString(catalogueFile().readText()).asJsonObject
    private var api = Api()

    val port: Int get() = http.address.port

    /** The reset / verify links the server would have e-mailed, newest last. */
    val mailLog: List<String> get() = synchronized(lock) { mails.toList() }

    /** The token of the newest mailed link of a kind ("reset" or "verify"). */
    fun latestToken(kind: String): String? =
        mailLog.lastOrNull { "/auth/$kind?" in it }?.substringAfter("token=")

    /** Back to the catalogue and the seed accounts; every session, list and link is dropped. */
    fun reset() = synchronized(lock) { mails.clear(); api = Api() }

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
        try {
            val path = ex.requestURI.path
            when {
                path.startsWith("/stream/") -> stream(ex)
                path == "/player" -> player(ex)
                else -> {
                    val call = Call(ex)
                    val reply = synchronized(lock) { api.dispatch(call) }
                    send(ex, reply.status, gson.toJson(reply.body).toByteArray(), "application/json; charset=utf-8")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { send(ex, 500, """{"ok":false,"error":"server_error"}""".toByteArray(), "application/json") }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }

    /** The web player page: only its guest session cookie matters to the app. */
    private fun player(ex: HttpExchange) {
        val sent = cookie(ex.requestHeaders.getFirst("Cookie"), GUEST_COOKIE)
        synchronized(lock) {
            if (sent == null || sent !in api.guests) {
                val id = token()
                api.guests[id] = mutableListOf()
                ex.responseHeaders.add("Set-Cookie", "$GUEST_COOKIE=$id; Path=/; HttpOnly")
            }
        }
        send(ex, 200, "<!doctype html><title>GG Music</title>".toByteArray(), "text/html; charset=utf-8")
    }

    /** `/stream/<id>.wav`: a sine tone as 8 kHz mono 8-bit PCM WAV, with Range requests answered. */
    private fun stream(ex: HttpExchange) {
        val id = Regex("/stream/(\\d+)\\.wav").matchEntire(ex.requestURI.path)?.groupValues?.get(1)?.toInt()
        val song = synchronized(lock) { id?.let { api.songs[it] } }
            ?: return send(ex, 404, ByteArray(0), "text/plain")
        val data = wav(song.id, song.duration)
        val total = data.size
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        if (range == null) return send(ex, 200, data, "audio/wav")
        val (a, b) = range.destructured
        val start = if (a.isEmpty()) total - (b.toIntOrNull() ?: 0) else a.toInt()
        val end = if (a.isEmpty() || b.isEmpty()) total - 1 else minOf(b.toInt(), total - 1)
        if (start < 0 || start > end) {
            ex.responseHeaders.set("Content-Range", "bytes */$total")
            return send(ex, 416, ByteArray(0), "audio/wav")
        }
        ex.responseHeaders.set("Content-Range", "bytes $start-$end/$total")
        send(ex, 206, data.copyOfRange(start, end + 1), "audio/wav")
    }

    private fun wav(id: Int, seconds: Double): ByteArray {
        val n = (seconds * RATE).toInt()
        val buf = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(RATE).putInt(RATE).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(n)
        val freq = 220.0 * 2.0.pow((id % 24) / 12.0)
        for (i in 0 until n) buf.put((128 + 48 * sin(2 * PI * freq * i / RATE)).toInt().toByte())
        return buf.array()
    }

    private fun mail(to: String, kind: String, token: String) {
        val link = "https://media-service.example/auth/$kind?token=$token"
        mails += link
        println("[media-server] mail to $to: $link")
    }

    private class Call(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        val text: String = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body: JsonObject = runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { JsonObject() }
        val deviceId: String = ex.requestHeaders.getFirst("X-Device-Id") ?: ""
        val bearer: String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val base: String = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1") + "/"
        var args: List<String> = emptyList()
        fun arg(i: Int): Int = args[i].toInt()
        fun query(name: String): String? = ex.requestURI.rawQuery?.split("&")
            ?.map { it.split("=", limit = 2) }?.firstOrNull { it[0] == name }
            ?.let { java.net.URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
        fun str(name: String): String? = body.get(name)?.takeIf { !it.isJsonNull }?.asString
        fun int(name: String): Int? = body.get(name)?.takeIf { !it.isJsonNull }?.asInt
        fun bool(name: String): Boolean? = body.get(name)?.takeIf { !it.isJsonNull }?.asBoolean
        fun ints(name: String): List<Int> = body.get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt } ?: emptyList()
    }

    private class Reply(val status: Int, val body: Any?)
    private class Halt(val reply: Reply) : Exception()

    private class Song(val id: Int, var title: String, var artist: String, var album: String, var genre: String, var duration: Double, var tags: String = "")
    private class User(val id: Int, var name: String, val email: String, var salt: String, var hash: String, val admin: Boolean, var verified: Boolean)
    private class Playlist(val id: Int, val owner: Int, var title: String, val locked: Int, var discovery: Int, val tracks: MutableList<Int> = mutableListOf())
    private class Device(val id: String, var user: Int, var name: String?, var customName: String? = null, var seen: Long = now())
    private class PlayerState(var listId: Int, var trackId: Int? = null, var index: Int? = null, var volume: Double? = null, var extra: JsonElement? = null)
    private class Handoff(val id: Int, val user: Int, val from: String, val to: String, val info: JsonObject, var status: String = "pending", val at: Long = now())
    private class Job(val id: String, val user: Int, val video: JsonObject, var polls: Int = 0, var done: Map<String, Any?>? = null)
    private class Ticket(val kind: String, val user: Int, val until: Long)

    /** All server state; reset() starts a fresh one. Every call runs under the server's lock. */
    private inner class Api {
        val songs = sortedMapOf<Int, Song>()
        val users = mutableListOf<User>()
        val sessions = mutableMapOf<String, Pair<Int, String>>() // bearer token → (user id, device id)
        val lists = linkedMapOf<Int, Playlist>()
        val states = mutableMapOf<Int, PlayerState>()
        val devices = linkedMapOf<String, Device>()
        val guests = mutableMapOf<String, MutableList<Int>>() // guest cookie → track ids
        val plays = mutableMapOf<Int, MutableMap<Int, Pair<Int, Long>>>() // user → track → (count, last play)
        val shares = mutableMapOf<String, Pair<String, Int>>() // token → ("track" | "playlist", id)
        val handoffs = mutableListOf<Handoff>()
        val jobs = mutableMapOf<String, Job>()
        val videoSongs = mutableMapOf<String, Int>()
        val tickets = mutableMapOf<String, Ticket>() // mailed reset / verify tokens
        val ytSearches = mutableMapOf<Int, MutableList<Long>>()
        val videos = catalogue.getAsJsonArray("videos").map { it.asJsonObject }
        val cap = catalogue.get("playlistMaxTracks").asInt
        var nextId = 1000
        var nextSongId = catalogue.getAsJsonArray("tracks").size() + 1

        init {
            catalogue.getAsJsonArray("tracks").forEachIndexed { i, e ->
                val t = e.asJsonObject
                songs[i + 1] = Song(i + 1, t.s("title"), t.s("artist"), t.s("album"), t.s("genre"), t.get("duration").asDouble)
            }
            newUser("Admin", "admin@gg.example", "admin12345", admin = true).verified = true
            newUser("User", "user@gg.example", "user12345", admin = false).verified = true
        }

        private fun JsonObject.s(k: String) = get(k).asString

        private val routes = listOf<Triple<String, Regex, (Call) -> Any?>>(
            route("POST api/auth/register") { register(it) },
            route("POST api/auth/google") { google(it) },
            route("POST api/auth/login") { login(it) },
            route("POST api/auth/verify") { verify(it) },
            route("POST api/auth/verify/resend") { resend(it) },
            route("POST api/auth/forgot") { forgot(it) },
            route("POST api/auth/reset") { resetPassword(it) },
            route("POST api/auth/logout") { logout(it) },
            route("GET api/me") { mapOf("ok" to true, "user" to userJson(user(it))) },
            route("GET api/devices") { devicesOf(it) },
            route("POST api/devices/register") { registerDevice(it) },
            route("POST api/devices/{s}/name") { renameDevice(it) },
            route("POST api/devices/{s}/logout") { logoutDevice(it) },
            route("GET api/bootstrap") { bootstrap(it) },
            route("POST api/user-save-state") { saveState(it) },
            route("GET api/user-load-state") { loadState(user(it)) },
            route("GET api/switch-playlist/{n}") { c -> state(user(c)).listId = own(c, c.arg(0)).id; OK },
            route("POST api/add-to-active-playlist/{n}") { addToList(it) },
            route("POST api/remove-from-active-playlist/{n}") { c ->
                mapOf("ok" to true, "removed" to own(c, c.arg(0)).tracks.remove(c.int("trackId") ?: -1))
            },
            route("POST api/clear-queue/{n}") { c -> clear(own(c, c.arg(0))); OK },
            route("POST api/search") { c -> search(c.str("query").orEmpty()).map { searchJson(it) } },
            route("GET api/s/{s}") { resolveShare(it) },
            route("GET api/history/quick-pick") { quickPick(it) },
            route("GET api/playlist-tracks/{n}") { c -> own(c, c.arg(0)).let { tracksJson(it) } },
            route("GET api/playlist-track-ids/{n}") { c -> mapOf("ok" to true, "ids" to own(c, c.arg(0)).tracks) },
            route("GET api/playlists") { c -> mapOf("ok" to true, "playlists" to listsOf(user(c)).map { info(it) }) },
            route("POST api/create-playlist") { createPlaylist(it) },
            route("POST api/rename-playlist") { renamePlaylist(it) },
            route("POST api/delete-playlist") { deletePlaylist(it) },
            route("POST api/reorder-playlist/{n}") { reorder(it) },
            route("POST api/playlist/{n}/share") { sharePlaylist(it) },
            route("POST api/track/{n}/share") { c -> song(c.arg(0)); share(c, "track", c.arg(0)) },
            route("POST api/track/{n}/play") { recordPlay(it) },
            route("POST api/next-track/{n}") { c -> step(c, forward = true) },
            route("POST api/prev-track/{n}") { c -> step(c, forward = false) },
            route("POST api/random-track") { c -> pick(c).shuffled().take(limit(c)).map { searchJson(it) } },
            route("POST api/similar-track/{n}") { similar(it) },
            route("POST api/track/{n}/delete") { deleteTrack(it) },
            route("GET api/track/{n}") { c -> admin(c); editJson(song(c.arg(0))) },
            route("POST api/track/{n}/update") { updateTrack(it) },
            route("GET api/yt-search") { ytSearch(it) },
            route("POST api/mp3/convert") { convert(it) },
            route("GET api/mp3/status/{s}") { jobStatus(it) },
            route("POST api/playback/handoff") { createHandoff(it) },
            route("GET api/playback/handoff/poll") { pollHandoff(it) },
            route("POST api/playback/handoff/{n}/claim") { claimHandoff(it) },
            route("POST api/playback/handoff/{n}/cancel") { cancelHandoff(it) },
            route("POST api/guest/list/add") { guestAdd(it) },
            route("POST api/guest/list/remove") { c -> mapOf("ok" to true, "removed" to guest(c).remove(c.int("trackId") ?: -1)) },
            route("GET api/guest/list") { c -> mapOf("ok" to true, "tracks" to guest(c).mapNotNull { songs[it] }.map { trackJson(it) }, "max" to cap) },
        )

        private fun route(spec: String, h: (Call) -> Any?): Triple<String, Regex, (Call) -> Any?> {
            val pattern = "/" + spec.substringAfter(' ').replace("{n}", "(-?\\d+)").replace("{s}", "([^/]+)")
            return Triple(spec.substringBefore(' '), Regex(pattern), h)
        }

        fun dispatch(c: Call): Reply {
            val match = routes.firstNotNullOfOrNull { (m, re, h) ->
                if (m == c.method) re.matchEntire(c.path)?.let { it to h } else null
            } ?: return Reply(404, mapOf("ok" to false, "error" to "not_found"))
            c.args = match.first.groupValues.drop(1).map { java.net.URLDecoder.decode(it, "UTF-8") }
            return try {
                when (val r = match.second(c)) { is Reply -> r; else -> Reply(200, r) }
            } catch (h: Halt) {
                h.reply
            }
        }

        private fun fail(status: Int, vararg fields: Pair<String, Any?>): Nothing = throw Halt(Reply(status, mapOf(*fields)))

        // ---- accounts ----------------------------------------------------------------------

        fun newUser(name: String, email: String, password: String, admin: Boolean): User {
            val salt = token()
            val u = User(nextId++, name, email, salt, hash(salt, password), admin, verified = false)
            users += u
            val default = Playlist(nextId++, u.id, "Default", locked = 1, discovery = 1)
            lists[default.id] = default
            states[u.id] = PlayerState(default.id)
            return u
        }

        private fun hash(salt: String, password: String): String =
            MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

        private fun userJson(u: User) =
            mapOf("id" to u.id, "name" to u.name, "email" to u.email, "role" to if (u.admin) "admin" else "user", "isAdmin" to u.admin)

        private fun byEmail(email: String?) = users.firstOrNull { it.email.equals(email?.trim(), ignoreCase = true) }

        /** A bearer token for this user on this device; the device is remembered under its X-Device-Id. */
        private fun signIn(c: Call, u: User, deviceName: String?): Map<String, Any?> {
            val t = token()
            sessions[t] = u.id to c.deviceId
            if (c.deviceId.isNotEmpty()) {
                val d = devices.getOrPut(c.deviceId) { Device(c.deviceId, u.id, deviceName) }
                if (d.user != u.id) d.customName = null
                d.user = u.id
                d.name = deviceName ?: d.name
                d.seen = now()
            }
            return mapOf("ok" to true, "token" to t, "user" to userJson(u))
        }

        private fun user(c: Call): User = userOrNull(c) ?: fail(401, "ok" to false, "error" to "unauthorized")

        private fun userOrNull(c: Call): User? {
            val (uid, _) = sessions[c.bearer ?: return null] ?: return null
            devices[c.deviceId]?.takeIf { it.user == uid }?.seen = now()
            return users.first { it.id == uid }
        }

        private fun admin(c: Call): User = user(c).takeIf { it.admin } ?: fail(403, "ok" to false, "error" to "forbidden")

        private fun register(c: Call): Any {
            val email = c.str("email")?.trim().orEmpty()
            val password = c.str("password").orEmpty()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(422, "ok" to false, "error" to "invalid_email")
            if (password.length < 8) fail(422, "ok" to false, "error" to "weak_password")
            if (byEmail(email) != null) fail(409, "ok" to false, "error" to "email_taken")
            val name = c.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: email.substringBefore('@')
            val u = newUser(name, email, password, admin = false)
            mailTicket(u, "verify")
            return signIn(c, u, c.str("device"))
        }

        private fun login(c: Call): Any {
            val email = c.str("email")?.trim().orEmpty()
            val password = c.str("password").orEmpty()
            if (email.isEmpty() || password.isEmpty()) fail(422, "ok" to false, "error" to "missing_fields")
            val u = byEmail(email)?.takeIf { hash(it.salt, password) == it.hash }
                ?: fail(401, "ok" to false, "error" to "invalid_credentials")
            return signIn(c, u, c.str("device"))
        }

        /** The ID token must be one the Google sign-in stand-in (stubs/GoogleSignIn) signed, not expired. */
        private fun google(c: Call): Any {
            val idToken = c.str("id_token")?.takeIf { it.isNotBlank() } ?: fail(422, "ok" to false, "error" to "missing_token")
            val claims = GoogleSignIn.verify(idToken) ?: fail(401, "ok" to false, "error" to "invalid_token")
            val u = byEmail(claims.email) ?: newUser(claims.name, claims.email, token(), false)
            u.verified = true
            return signIn(c, u, c.str("device"))
        }

        private fun mailTicket(u: User, kind: String) {
            val t = token()
            tickets[t] = Ticket(kind, u.id, now() + if (kind == "reset") 3_600_000L else 86_400_000L)
            mail(u.email, kind, t)
        }

        private fun ticket(token: String?, kind: String): User? {
            val t = tickets[token ?: return null]?.takeIf { it.kind == kind && it.until > now() } ?: return null
            tickets.remove(token)
            return users.firstOrNull { it.id == t.user }
        }

        private fun verify(c: Call): Any {
            val u = ticket(c.str("token"), "verify") ?: fail(422, "ok" to false, "error" to "invalid_or_expired")
            u.verified = true
            return OK
        }

        private fun resend(c: Call): Any {
            byEmail(c.str("email"))?.takeIf { !it.verified }?.let { mailTicket(it, "verify") }
            return OK
        }

        private fun forgot(c: Call): Any {
            byEmail(c.str("email"))?.let { mailTicket(it, "reset") }
            return OK
        }

        private fun resetPassword(c: Call): Any {
            val password = c.str("password").orEmpty()
            if (c.str("token").isNullOrBlank() || password.isEmpty()) fail(422, "ok" to false, "error" to "missing_fields")
            if (password != c.str("password_confirmation")) fail(422, "ok" to false, "error" to "password_mismatch")
            if (password.length < 8) fail(422, "ok" to false, "error" to "weak_password")
            val u = ticket(c.str("token"), "reset") ?: fail(422, "ok" to false, "error" to "invalid_or_expired")
            u.salt = token()
            u.hash = hash(u.salt, password)
            return OK
        }

        private fun logout(c: Call): Any {
            val u = user(c)
            if (c.bool("all") == true) sessions.values.removeIf { it.first == u.id } else sessions.remove(c.bearer)
            return OK
        }

        // ---- devices and handoff -------------------------------------------------------------

        private fun devicesOf(c: Call): Any {
            val u = user(c)
            return mapOf("ok" to true, "devices" to devices.values.filter { it.user == u.id }.map { d ->
                val ago = (now() - d.seen) / 1000
                mapOf(
                    "deviceId" to d.id, "name" to d.name, "customName" to d.customName, "os" to "Android",
                    "icon" to "phone", "lastAgo" to ago, "online" to (ago < 120), "userDisplayName" to u.name, "guid" to d.id,
                )
            })
        }

        private fun registerDevice(c: Call): Any {
            val u = user(c)
            if (c.deviceId.isEmpty()) fail(422, "ok" to false, "error" to "missing_device")
            val d = devices.getOrPut(c.deviceId) { Device(c.deviceId, u.id, null) }
            d.user = u.id
            d.name = c.str("name") ?: d.name
            d.seen = now()
            return mapOf("ok" to true, "deviceId" to d.id)
        }

        private fun ownDevice(c: Call): Device =
            devices[c.args[0]]?.takeIf { it.user == user(c).id } ?: fail(404, "ok" to false, "error" to "device_not_found")

        private fun renameDevice(c: Call): Any {
            val d = ownDevice(c)
            d.customName = c.str("name")?.trim()?.takeIf { it.isNotEmpty() }
            return mapOf("ok" to true, "name" to (d.customName ?: d.name))
        }

        private fun logoutDevice(c: Call): Any {
            val d = ownDevice(c)
            val before = sessions.size
            sessions.values.removeIf { it == (d.user to d.id) }
            devices.remove(d.id)
            return mapOf("ok" to true, "removed" to before - sessions.size)
        }

        private fun createHandoff(c: Call): Any {
            val u = user(c)
            val to = c.str("toDeviceId")
            if (to == null || to == c.deviceId || devices[to]?.user != u.id) return mapOf("ok" to false)
            handoffs.filter { it.user == u.id && it.to == to && it.status == "pending" }.forEach { it.status = "cancelled" }
            val info = JsonObject()
            for (k in listOf("trackId", "position", "playlistId", "currentIndex", "shuffle", "endBehavior", "discoverMode", "continueOtherList")) {
                c.body.get(k)?.let { info.add(k, it) }
            }
            val h = Handoff(nextId++, u.id, c.deviceId, to, info)
            info.addProperty("id", h.id)
            handoffs += h
            return mapOf("ok" to true, "id" to h.id)
        }

        private fun pending(h: Handoff) = h.status == "pending" && now() - h.at < HANDOFF_TTL

        private fun pollHandoff(c: Call): Any {
            val u = user(c)
            val h = handoffs.lastOrNull { it.user == u.id && it.to == c.deviceId && pending(it) }
            return mapOf("ok" to true, "handoff" to h?.info)
        }

        private fun claimHandoff(c: Call): Any {
            val u = user(c)
            val h = handoffs.firstOrNull { it.id == c.arg(0) && it.user == u.id && it.to == c.deviceId && pending(it) }
            h?.status = "claimed"
            return mapOf("ok" to (h != null))
        }

        private fun cancelHandoff(c: Call): Any {
            val u = user(c)
            val h = handoffs.firstOrNull { it.id == c.arg(0) && it.user == u.id && pending(it) }
            h?.status = "cancelled"
            return mapOf("ok" to (h != null))
        }

        // ---- playlists and player state -----------------------------------------------------

        private fun listsOf(u: User) = lists.values.filter { it.owner == u.id }.sortedByDescending { it.locked }

        private fun own(c: Call, id: Int): Playlist =
            lists[id]?.takeIf { it.owner == user(c).id } ?: fail(404, "success" to false, "error" to "playlist_not_found")

        private fun state(u: User) = states.getValue(u.id)

        private fun info(p: Playlist) =
            mapOf("id" to p.id, "title" to p.title, "locked" to p.locked, "songs" to p.tracks.size, "is_discovery_allow" to p.discovery)

        private fun tracksJson(p: Playlist) = mapOf(
            "id" to p.id, "title" to p.title, "locked" to p.locked, "is_discovery_allow" to p.discovery,
            "tracks" to p.tracks.mapNotNull { songs[it] }.map { trackJson(it) },
        )

        private fun loadState(u: User): Map<String, Any?> {
            val s = state(u)
            val p = lists[s.listId] ?: listsOf(u).first().also { s.listId = it.id }
            return mapOf(
                "playList" to info(p), "trackList" to p.tracks.mapNotNull { songs[it] }.map { trackJson(it) },
                "activePlaylistId" to p.id, "currentIndex" to s.index, "currentTrackId" to s.trackId,
                "volume" to s.volume, "extra" to s.extra,
            )
        }

        private fun bootstrap(c: Call): Any {
            val u = user(c)
            val config = mapOf("baseUrl" to c.base, "appName" to "GG Music", "featureHandoff" to true, "featureMp3" to true, "playlistMaxTracks" to cap)
            return mapOf("ok" to true, "user" to userJson(u), "config" to config, "playlists" to listsOf(u).map { info(it) }, "state" to loadState(u))
        }

        private fun saveState(c: Call): Any {
            val u = user(c)
            val s = state(u)
            c.int("activePlaylistId")?.let { s.listId = own(c, it).id }
            c.int("currentTrackId")?.let { s.trackId = it }
            c.int("currentIndex")?.let { s.index = it }
            c.body.get("volume")?.takeIf { !it.isJsonNull }?.let { s.volume = it.asDouble }
            c.body.get("extra")?.takeIf { it.isJsonObject }?.let { s.extra = it }
            return OK
        }

        /** Adds a track to a list unless it is there already or the list holds playlistMaxTracks. */
        private fun add(tracks: MutableList<Int>, song: Song, okKey: String): Reply = when {
            song.id in tracks -> Reply(200, mapOf(okKey to true, "already" to true, "track" to trackJson(song)))
            tracks.size >= cap -> Reply(409, mapOf(okKey to false, "error" to "playlist_full", "max" to cap))
            else -> {
                tracks += song.id
                Reply(200, mapOf(okKey to true, "already" to false, "track" to trackJson(song)))
            }
        }

        private fun addToList(c: Call): Any {
            val p = own(c, c.arg(0))
            val song = songs[c.int("trackId")] ?: fail(404, "success" to false, "error" to "track_not_found")
            return add(p.tracks, song, "success")
        }

        private fun clear(p: Playlist) {
            p.tracks.clear()
            states.values.filter { it.listId == p.id }.forEach { it.trackId = null; it.index = null }
        }

        private fun createPlaylist(c: Call): Any {
            val u = user(c)
            val name = c.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(422, "success" to false, "error" to "missing_name")
            val p = Playlist(nextId++, u.id, name, locked = 0, discovery = if (c.bool("discoveryAllow") == false) 0 else 1)
            lists[p.id] = p
            return mapOf("success" to true, "lastId" to p.id, "is_discovery_allow" to p.discovery)
        }

        private fun renamePlaylist(c: Call): Any {
            val p = own(c, c.int("listId") ?: -1)
            if (p.locked == 1) fail(403, "success" to false, "error" to "locked")
            p.title = c.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(422, "success" to false, "error" to "missing_name")
            c.bool("discoveryAllow")?.let { p.discovery = if (it) 1 else 0 }
            return mapOf("success" to true, "name" to p.title, "is_discovery_allow" to p.discovery)
        }

        private fun deletePlaylist(c: Call): Any {
            val p = own(c, c.int("listId") ?: -1)
            if (p.locked == 1) fail(403, "success" to false, "error" to "locked")
            lists.remove(p.id)
            val s = state(user(c))
            if (s.listId == p.id) {
                s.listId = listsOf(user(c)).first().id
                s.trackId = null
                s.index = null
            }
            return mapOf("success" to true)
        }

        private fun reorder(c: Call): Any {
            val p = own(c, c.arg(0))
            val order = c.ints("trackIds")
            if (order.sorted() != p.tracks.sorted()) fail(422, "success" to false, "error" to "not_a_reorder")
            p.tracks.clear()
            p.tracks += order
            return mapOf("success" to true)
        }

        private fun guest(c: Call): MutableList<Int> =
            guests[cookie(c.ex.requestHeaders.getFirst("Cookie"), GUEST_COOKIE)]
                ?: fail(401, "ok" to false, "error" to "no_guest_session")

        private fun guestAdd(c: Call): Any {
            val list = guest(c)
            val song = songs[c.int("trackId")] ?: fail(404, "ok" to false, "error" to "track_not_found")
            return add(list, song, "ok")
        }

        // ---- library, discovery, plays and shares ----------------------------------------------

        private fun song(id: Int): Song = songs[id] ?: fail(404, "ok" to false, "error" to "track_not_found")

        private fun full(s: Song) = "${s.artist} - ${s.title}"

        private fun trackJson(s: Song) = mapOf(
            "id" to s.id, "title" to s.title, "artist" to s.artist, "url" to "/stream/${s.id}.wav",
            "durationHint" to s.duration, "album" to s.album, "fullTitle" to full(s),
        )

        private fun searchJson(s: Song) = mapOf(
            "id" to s.id, "full_title" to full(s), "title" to s.title, "artist" to s.artist, "album" to s.album,
            "genre" to s.genre, "url" to "/stream/${s.id}.wav", "full_path" to "/music/${s.genre}/${full(s)}.wav",
            "size_bytes" to 44 + (s.duration * RATE).toLong(), "bitrate" to RATE * 8 / 1000, "duration" to s.duration,
        )

        private fun editJson(s: Song) =
            mapOf("id" to s.id, "title" to s.title, "artist" to s.artist, "genre" to s.genre, "tags" to s.tags, "duration" to s.duration)

        /** Every word of the query must appear in the title, artist, album, genre or tags. */
        private fun search(q: String): List<Song> {
            val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isEmpty()) return emptyList()
            return songs.values.filter { s ->
                val text = listOf(s.title, s.artist, s.album, s.genre, s.tags).joinToString(" ").lowercase()
                words.all { it in text }
            }
        }

        private fun limit(c: Call) = (c.int("limit") ?: 1).coerceIn(1, 10)

        private fun pick(c: Call, vararg also: Int): List<Song> {
            val exclude = c.ints("exclude").toSet() + also.toSet()
            return songs.values.filter { it.id !in exclude }
        }

        /** The library order (by id) after / before the track, wrapping around. */
        private fun step(c: Call, forward: Boolean): Any {
            val id = c.arg(0)
            val (after, before) = pick(c, id).partition { if (forward) it.id > id else it.id < id }
            val ordered = if (forward) after + before else after.reversed() + before.reversed()
            return ordered.take(limit(c)).map { searchJson(it) }
        }

        /** Same artist first, then same album, then same genre; nearest id breaks ties. */
        private fun similar(c: Call): Any {
            val s = songs[c.arg(0)] ?: return emptyList<Any>()
            fun score(o: Song) = (if (o.artist == s.artist) 4 else 0) + (if (o.album == s.album) 2 else 0) + (if (o.genre == s.genre) 1 else 0)
            return pick(c, s.id).filter { score(it) > 0 }
                .sortedWith(compareByDescending<Song> { score(it) }.thenBy { abs(it.id - s.id) })
                .take(limit(c)).map { searchJson(it) }
        }

        private fun recordPlay(c: Call): Any {
            val u = user(c)
            val id = song(c.arg(0)).id
            val mine = plays.getOrPut(u.id) { mutableMapOf() }
            mine[id] = (mine[id]?.first ?: 0) + 1 to now()
            return OK
        }

        private fun quickPick(c: Call): Any {
            val mine = plays[user(c).id].orEmpty()
            return mine.entries.sortedWith(compareByDescending<Map.Entry<Int, Pair<Int, Long>>> { it.value.first }.thenByDescending { it.value.second })
                .mapNotNull { songs[it.key] }.take(c.query("limit")?.toIntOrNull() ?: 12).map { searchJson(it) }
        }

        private fun share(c: Call, kind: String, id: Int): Any {
            val t = shares.entries.firstOrNull { it.value == kind to id }?.key ?: token().take(12).also { shares[it] = kind to id }
            return mapOf("ok" to true, "url" to "${c.base}s/$t")
        }

        /** A list is shared through its tracks, so an empty one can't be shared. */
        private fun sharePlaylist(c: Call): Any {
            val p = own(c, c.arg(0))
            if (p.tracks.none { it in songs }) fail(403, "ok" to false, "error" to "empty_playlist")
            return share(c, "playlist", p.id)
        }

        private fun resolveShare(c: Call): Any {
            val (kind, id) = shares[c.args[0]] ?: fail(404, "ok" to false, "error" to "not_found")
            val s = if (kind == "track") songs[id] else lists[id]?.tracks?.firstNotNullOfOrNull { songs[it] }
            return mapOf("ok" to true, "track" to trackJson(s ?: fail(404, "ok" to false, "error" to "not_found")), "shareUrl" to "${c.base}s/${c.args[0]}")
        }

        private fun updateTrack(c: Call): Any {
            admin(c)
            val s = song(c.arg(0))
            c.str("title")?.trim()?.takeIf { it.isNotEmpty() }?.let { s.title = it }
            c.str("artist")?.trim()?.takeIf { it.isNotEmpty() }?.let { s.artist = it }
            c.str("genre")?.let { s.genre = it.trim() }
            c.str("tags")?.let { s.tags = it.trim() }
            c.body.get("duration")?.takeIf { !it.isJsonNull && it.asDouble > 0 }?.let { s.duration = it.asDouble }
            return mapOf("ok" to true)
        }

        private fun deleteTrack(c: Call): Any {
            admin(c)
            val id = song(c.arg(0)).id
            songs.remove(id)
            lists.values.forEach { it.tracks.remove(id) }
            guests.values.forEach { it.remove(id) }
            return mapOf("ok" to true)
        }

        // ---- YouTube stand-in: the catalogue's videos ----------------------------------------

        private fun ytSearch(c: Call): Any {
            val u = user(c)
            val recent = ytSearches.getOrPut(u.id) { mutableListOf() }.apply { removeIf { now() - it > 60_000 } }
            if (recent.size >= YT_PER_MINUTE) {
                val wait = ((recent.first() + 60_000 - now()) / 1000 + 1).toInt()
                fail(429, "success" to false, "error" to "Твърде много търсения в YouTube.", "retry_after" to wait)
            }
            recent += now()
            val q = c.query("q")?.trim().orEmpty()
            val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
            val items = videos.filter { v -> words.isNotEmpty() && words.all { it in (v.s("title") + " " + v.s("channel")).lowercase() } }
                .map { v ->
                    mapOf("video_id" to v.s("video_id"), "url" to "https://www.youtube.com/watch?v=${v.s("video_id")}",
                        "title" to v.s("title"), "channel" to v.s("channel"), "published_at" to v.s("published_at"))
                }
            return mapOf("success" to true, "query" to q, "cached" to false, "items" to items)
        }

        private fun convert(c: Call): Any {
            val u = user(c)
            val vid = Regex("(?:v=|youtu\\.be/|shorts/)([\\w-]+)").find(c.str("url").orEmpty())?.groupValues?.get(1)
            val video = videos.firstOrNull { it.s("video_id") == vid }
                ?: return mapOf("success" to false, "status" to "error", "error" to "Видеото не е намерено.")
            val job = Job(token().take(16), u.id, video)
            jobs[job.id] = job
            return mapOf("success" to true, "job_id" to job.id, "status" to "queued", "progress" to 0, "stage" to "В опашката")
        }

        /** Each poll moves the job on: queued → converting (40, 80) → done, when the track joins the library and the default list. */
        private fun jobStatus(c: Call): Any {
            val u = user(c)
            val job = jobs[c.args[0]]?.takeIf { it.user == u.id } ?: fail(404, "success" to false, "status" to "error", "error" to "job_not_found")
            job.polls++
            if (job.polls < 3) {
                return mapOf("success" to true, "job_id" to job.id, "status" to "converting", "progress" to 40 * job.polls,
                    "stage" to if (job.polls == 1) "Изтегляне…" else "Конвертиране…")
            }
            job.done?.let { return it }
            val v = job.video
            val song = videoSongs[v.s("video_id")]?.let { songs[it] }
                ?: Song(nextSongId++, v.s("title").substringAfter(" - "), v.s("channel"), "YouTube", "YouTube", v.get("duration").asDouble)
                    .also { songs[it.id] = it; videoSongs[v.s("video_id")] = it.id }
            val default = listsOf(u).first()
            val full = add(default.tracks, song, "success").status != 200
            return mapOf(
                "success" to true, "job_id" to job.id, "status" to "done", "progress" to 100, "stage" to "Готово",
                "song" to mapOf("id" to song.id, "title" to song.title), "songId" to song.id,
                "defaultListId" to default.id, "defaultListName" to default.title, "playlistFull" to full,
            ).also { job.done = it }
        }
    }

    private companion object {
        const val RATE = 8000
        const val GUEST_COOKIE = "gg_guest"
        const val HANDOFF_TTL = 120_000L
        const val YT_PER_MINUTE = 20
        val OK = mapOf("ok" to true)
        val random = SecureRandom()

        fun now() = System.currentTimeMillis()
        fun token(): String = ByteArray(20).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        fun cookie(header: String?, name: String): String? = header?.split(";")
            ?.map { it.trim().split("=", limit = 2) }?.firstOrNull { it.size == 2 && it[0] == name }?.get(1)

        /** stubs/catalogue.json, found from the working directory (the project root under Maven). */
        fun catalogueFile(): File = listOf(File("stubs/catalogue.json"), File("catalogue.json")).first { it.exists() }
    }
}

/** Starts the server on 127.0.0.1 (port 8080, or `--port N`) until the process is stopped. */
fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 8080
    val server = MediaServer(port).start()
    println("Media server (replacement) on http://127.0.0.1:${server.port}/ — seed accounts admin@gg.example, user@gg.example")
}
