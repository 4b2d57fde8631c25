package com.gg.musicplayer.update

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetches the UpdateInfo from the server and downloads the APK. Visible for testing: parsing the
 * response, verifying the metadata and computing the SHA-256. The download is verified (size,
 * checksum) before an atomic move to the target file.
 */

object UpdateClient {

    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000
    private const val MAX_APK_BYTES = 200L * 1024 * 1024

    suspend fun fetch(
        checkUrl: String,
        currentVersionCode: Long,
        sdkInt: Int,
        userAgent: String
    ): UpdateInfo? = withContext(Dispatchers.IO) {
        val url = UpdatePolicy.checkUrl(checkUrl, currentVersionCode, sdkInt)
        val conn = open(url, userAgent)
        conn.setRequestProperty("Accept", "application/json")
        try {
            when (val code = conn.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    parse(body)
                }
                // No content: nothing to offer.
                HttpURLConnection.HTTP_NO_CONTENT -> null
                else -> throw IOException("Сървърът за обновления върна код $code")
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Visible for testing: parsing and verification of the response of the update backend. */
    internal fun parse(body: String): UpdateInfo {
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            throw IOException("Невалиден отговор от сървъра за обновления", e)
        }
        val info = UpdateInfo(
            versionCode = json.optLong("versionCode", -1L),
            versionName = json.optString("versionName"),
            apkUrl = json.optString("apkUrl"),
            sha256 = json.optString("sha256").lowercase(),
            size = json.optLong("size", 0L),
            minSdk = json.optInt("minSdk", 0),
            changelog = json.optString("changelog")
        )
        // A missing versionCode defaults to -1 and fails here, as do a blank URL and a malformed
        // checksum.
        if (info.versionCode < 1 || info.apkUrl.isBlank() || !UpdatePolicy.isSha256(info.sha256)) {
            throw IOException("Непълен отговор от сървъра за обновления")
        }
        return info
    }

    /**
     * Downloads the APK from [url] to [target], checking the declared size and the SHA-256 sum
     * while streaming — the file never needs to be read into memory. When the target file already exists
     * and matches the checksum, the data is not transferred again. Reports the progress
     * (in percent, null if the size is unknown) through [onProgress].
     */
    suspend fun download(
        url: String,
        info: UpdateInfo,
        target: File,
        userAgent: String,
        onProgress: (Int?) -> Unit
    ) = withContext(Dispatchers.IO) {
        // An existing target that already matches the checksum is kept as is, so a repeated call
        // skips the network entirely.
        if (target.exists() && sha256(target) == info.sha256) return@withContext
        target.parentFile?.mkdirs()
        // Bytes go to a sibling ".part" file, so the target only ever holds content that passed
        // the size and checksum checks.
        val part = File(target.path + ".part")
        val conn = open(url, userAgent)
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Изтеглянето върна код ${conn.responseCode}")
            }
            // Content-Length is -1 when the server omits it; the declared size is the fallback,
            // and 0 means the total is unknown.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: info.size
            if (total > MAX_APK_BYTES) {
                throw IOException("Файлът за обновление е твърде голям")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var done = 0L
            var lastPct = -1
            conn.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // Cancellation is checked between chunks, so a blocked read is only
                        // interrupted by the read timeout.
                        coroutineContext.ensureActive() // stop as soon as the job is cancelled
                        val n = input.read(buf)
                        if (n < 0) break
                        done += n
                        // Hard cap: also when the server sends no Content-Length and there is no size in the document.
                        if (done > MAX_APK_BYTES) {
                            throw IOException("Файлът за обновление е твърде голям")
                        }
                        digest.update(buf, 0, n)
                        output.write(buf, 0, n)
                        val pct =
                            if (total > 0) (done * 100 / total).toInt().coerceAtMost(100) else null
                        if (pct != lastPct) {
                            // With an unknown total, -1 never equals null, so null is reported
                            // after every chunk.
                            lastPct = pct ?: -1
                            onProgress(pct)
                        }
                    }
                }
            }
            // The exact length is enforced only when the document declares a positive size.
            if (info.size > 0 && done != info.size) {
                throw IOException("Изтегленият файл е непълен")
            }
            if (UpdatePolicy.hex(digest.digest()) != info.sha256) {
                throw IOException("Изтегленият файл не съвпада с контролната сума (SHA-256)")
            }
            // REPLACE_EXISTING is needed because a stale target with a wrong checksum may still be
            // there.
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            conn.disconnect()
            // After a successful move this finds nothing; on any failure it removes the partial
            // file.
            part.delete() // no-op when moved
        }
    }

    internal fun open(url: String, userAgent: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            useCaches = false
            // Explicit User-Agent supplied by the caller.
            setRequestProperty("User-Agent", userAgent)
        }

    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return UpdatePolicy.hex(digest.digest())
    }
}
