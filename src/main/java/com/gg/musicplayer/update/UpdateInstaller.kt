/*
 * Checks a downloaded APK against the running app and hands it to the system PackageInstaller as a
 * self-update. verify reads the package name, version code and signing certificates from the
 * archive and compares them with the installed package. install then abandons this app's earlier
 * sessions, streams the file into a new session and commits it. The commit carries a broadcast
 * PendingIntent aimed at InstallResultReceiver that holds the announced version name and code.
 * install does not check the file itself, so callers are expected to run verify first.
 */
package com.gg.musicplayer.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File

/**
 * Нискостепенна работа с PackageInstaller.
 */
object UpdateInstaller {

    /**
     * Extra keys under which install puts the announced version into the result broadcast intent.
     */
    const val EXTRA_VERSION_NAME = "versionName"
    const val EXTRA_VERSION_CODE = "versionCode"

    /** Позволено ли е инсталиране от приложения тук. */
    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /**
     * Формална проверка на APK преди сесията. Пакет, версия и подпис се
     * сверяват с текущото приложение.
     *
     * @return грешка за потребителя или null, когато APK-то е приемливо.
     */
    fun verify(context: Context, apk: File, expectedVersionCode: Long): String? {
        val pm = context.packageManager
        val archive = archiveInfo(pm, apk)
            ?: return "Изтегленият файл не е валиден APK"
        if (archive.packageName != context.packageName) {
            return "Обновлението е за друго приложение (${archive.packageName})"
        }
        // For example, an announced 42 with an archive holding 41 returns an error that names both
        // numbers.
        if (archive.longVersionCode != expectedVersionCode) {
            return "Версията в APK (${archive.longVersionCode}) не съвпада с обявената " +
                "($expectedVersionCode)"
        }
        val installed = installedInfo(pm, context.packageName)
        val fromArchive = signers(archive)
        val fromInstalled = signers(installed)
        // One shared certificate is enough, so an APK whose rotation history includes the
        // installed key still matches. If either side has no signing info, signers returns an
        // empty set and the check fails.
        if (fromArchive.intersect(fromInstalled).isEmpty()) {
            return "Обновлението е подписано с друг ключ и не може да се инсталира"
        }
        return null
    }

    /** Записва APK-то в сесия и я подава за инсталиране. */
    fun install(context: Context, apk: File, info: UpdateInfo) {
        val installer = context.packageManager.packageInstaller
        // Остатъци от предишен опит да не носят стари подготовки.
        for (session in installer.mySessions) {
            // runCatching keeps a session that is already gone from blocking the new install.
            runCatching { installer.abandonSession(session.sessionId) }
        }

        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        ).apply {
            setAppPackageName(context.packageName)
            setSize(apk.length())
            setInstallReason(PackageManager.INSTALL_REASON_USER)
            // От Android 12 обновлението може да мине без потвърждение от потребителя.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
                )
            }
        }
        val sessionId = installer.createSession(params)
        // If writing or committing throws, the half-built session is abandoned and the exception
        // is rethrown to the caller.
        try {
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("base.apk", 0, apk.length()).use { out ->
                        input.copyTo(out, 65536)
                        // Flushes the written bytes to storage before the session is committed.
                        session.fsync(out)
                    }
                }
                val callback = Intent(context, InstallResultReceiver::class.java)
                    .putExtra(EXTRA_VERSION_NAME, info.versionName)
                    .putExtra(EXTRA_VERSION_CODE, info.versionCode)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    // Системата добавя резултата от инсталацията в intent-а.
                    PendingIntent.FLAG_MUTABLE
                // Using sessionId as the request code gives each session its own PendingIntent, so
                // FLAG_UPDATE_CURRENT cannot overwrite the extras of a different pending install.
                val pi = PendingIntent.getBroadcast(
                    context, sessionId, callback, flags,
                )
                session.commit(pi.intentSender)
            }
        } catch (e: Exception) {
            runCatching { installer.abandonSession(sessionId) }
            throw e
        }
    }

    private fun archiveInfo(pm: PackageManager, apk: File): PackageInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageArchiveInfo(
                apk.path,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
        }

    private fun installedInfo(pm: PackageManager, packageName: String): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        }

    /** Signer-ите на пакета, включително историята след ротация. */
    private fun signers(info: PackageInfo): Set<Signature> {
        val signingInfo = info.signingInfo ?: return emptySet()
        // The certificate history applies only to a single signer, so with several signers the
        // current set of signers is compared instead.
        val certs = if (signingInfo.hasMultipleSigners()) {
            signingInfo.apkContentsSigners
        } else {
            signingInfo.signingCertificateHistory
        }
        // A null array becomes an empty set, which makes verify reject the APK.
        return certs?.toSet() ?: emptySet()
    }
}
