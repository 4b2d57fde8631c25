/*
 * Runs the app's self-update as a process-wide singleton. init stores the application, the check
 * URL and a playback probe, and registers activity callbacks. check fetches the update info and
 * downloads the APK, ending in Ready or NeedsPermission, while installNow verifies the file and
 * hands it to UpdateInstaller. Counting started activities gives foreground, and installIfIdle
 * installs on its own only with auto-update on, nothing visible, a Ready state and nothing
 * playing. A SharedPreferences file keeps the auto-update choice, the last check time and the
 * version being installed, which onPackageReplaced compares after the update.
 */
package com.gg.musicplayer.update

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Самообновяване: проверява при отваряне на приложението, изтегля новата версия и я инсталира,
 * щом приложението излезе на заден план и нищо не свири (или веднага от „Обнови сега“).
 */
object Updater {

    /**
     * SupervisorJob, so a failed check or install does not cancel the scope for the launches that
     * follow.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state
    private val _autoUpdate = MutableStateFlow(true)
    val autoUpdate: StateFlow<Boolean> = _autoUpdate
    private val _lastCheck = MutableStateFlow(0L)
    val lastCheck: StateFlow<Long> = _lastCheck

    private var app: Application? = null
    private var checkUrl = ""
    private var isPlaying: () -> Boolean = { false }
    /**
     * Incremented on each activity start and decremented on each stop; 0 means no activity is
     * visible.
     */
    private var started = 0

    /** False when this build has no update server. */
    val enabled: Boolean get() = checkUrl.isNotBlank()

    /** True while one of the app's activities is visible. */
    val foreground: Boolean get() = started > 0

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("gg_updater", Context.MODE_PRIVATE)

    /**
     * Once per process: the system property `gg.update` (runs and tests on this machine) replaces
     * [checkUrl]. Checks at once when auto-update is on.
     */
    fun init(context: Context, checkUrl: String, @DrawableRes icon: Int, isPlaying: () -> Boolean) {
        val app = context.applicationContext as Application
        // The icon is written before the once-per-process guard, so a repeated init with another
        // icon still stores the new one.
        prefs(app).edit().putInt("icon", icon).apply()
        // The same Application instance means init already ran in this process, so the callbacks
        // are not registered twice.
        if (this.app === app) return
        this.app = app
        this.checkUrl = System.getProperty("gg.update") ?: checkUrl
        this.isPlaying = isPlaying
        started = 0
        _state.value = UpdateState.Idle
        _autoUpdate.value = prefs(app).getBoolean("auto_update", true)
        _lastCheck.value = prefs(app).getLong("last_check", 0L)
        app.registerActivityLifecycleCallbacks(lifecycle)
        // Only with a URL and auto-update on; the check runs on the Default dispatcher, off the
        // main thread.
        if (enabled && _autoUpdate.value) scope.launch { check(app) }
    }

    suspend fun check(context: Context) {
        val ctx = context.applicationContext
        _state.value = UpdateState.Checking
        // The try is an expression: its value becomes the final state, while the steps inside set
        // Downloading along the way.
        _state.value = try {
            val current = versionCode(ctx)
            val info = UpdateClient.fetch(checkUrl, current, Build.VERSION.SDK_INT, userAgent(ctx))
            _lastCheck.value = System.currentTimeMillis()
            prefs(ctx).edit().putLong("last_check", _lastCheck.value).apply()
            // No info, or info that is not newer, gives UpToDate; last_check is stored in both
            // cases once the fetch returned.
            if (info == null || !UpdatePolicy.isNewer(info, current, Build.VERSION.SDK_INT)) {
                UpdateState.UpToDate
            } else {
                // An APK over http only when the check itself goes over http.
                val url = UpdatePolicy.resolveApkUrl(checkUrl, info.apkUrl, checkUrl.startsWith("http:"))
                    ?: throw IOException("Невалиден адрес на обновлението")
                // Downloading starts with null progress, and the callback replaces it with each
                // value the client reports.
                _state.value = UpdateState.Downloading(info, null)
                UpdateClient.download(url, info, apkFile(ctx), userAgent(ctx)) {
                    _state.value = UpdateState.Downloading(info, it)
                }
                // Ready if this app may install packages, otherwise NeedsPermission, which
                // onActivityResumed turns into Ready once the permission is granted.
                if (UpdateInstaller.canInstall(ctx)) UpdateState.Ready(info) else UpdateState.NeedsPermission(info)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine still cancels it and is not recorded as a
            // Failed state.
            throw e
        } catch (e: Exception) {
            UpdateState.Failed(e.message ?: "Проверката за обновления не успя")
        }
        // Runs after every outcome, but acts only when the state ended as Ready.
        installIfIdle(ctx)
    }

    suspend fun installNow(context: Context) {
        val ctx = context.applicationContext
        // Only Ready and NeedsPermission carry info to install; any other state returns with
        // nothing changed.
        val info = when (val s = _state.value) {
            is UpdateState.Ready -> s.info
            is UpdateState.NeedsPermission -> s.info
            else -> return
        }
        // The permission can be withdrawn after the download, so it is checked again here.
        if (!UpdateInstaller.canInstall(ctx)) {
            _state.value = UpdateState.NeedsPermission(info)
            return
        }
        withContext(Dispatchers.IO) {
            val apk = apkFile(ctx)
            // The file is checked against the expected version code before install; a non-null
            // error text becomes Failed and stops here.
            val error = UpdateInstaller.verify(ctx, apk, info.versionCode)
            if (error != null) {
                _state.value = UpdateState.Failed(error)
                return@withContext
            }
            _state.value = UpdateState.Installing(info)
            // pending is written before the install starts, so the updated process can tell
            // through onPackageReplaced that this updater installed it.
            prefs(ctx).edit().putLong("pending", info.versionCode).apply()
            try {
                UpdateInstaller.install(ctx, apk, info)
            } catch (e: Exception) {
                _state.value = UpdateState.Failed(e.message ?: "Неуспешно инсталиране")
            }
        }
    }

    fun setAutoUpdate(context: Context, on: Boolean) {
        _autoUpdate.value = on
        prefs(context).edit().putBoolean("auto_update", on).apply()
    }

    /** The system asks the user (or the user said no): the update is ready again. */
    fun awaitingUser() {
        (_state.value as? UpdateState.Installing)?.let { _state.value = UpdateState.Ready(it.info) }
    }

    /** The app is not visible, so a notification asks for the confirmation. */
    fun onNeedsConfirmation(context: Context, versionCode: Long, versionName: String) {
        // Installing goes back to Ready first, so the state offers the install again if the
        // notification is ignored.
        awaitingUser()
        val name = context.packageManager.getApplicationLabel(context.applicationInfo).toString()
        UpdateNotifier.show(context, name, "Версия $versionName е готова. Докоснете, за да я инсталирате.", true)
    }

    fun onInstallFailed(message: String) {
        _state.value = UpdateState.Failed(message)
    }

    /** True when the version now installed is the one this updater installed. */
    fun onPackageReplaced(context: Context): Boolean {
        val pending = prefs(context).getLong("pending", 0L)
        prefs(context).edit().remove("pending").apply()
        apkFile(context).delete()
        // The pending mark and the APK are removed on every call, so a later replacement by
        // something else returns false. For example, pending 42 with installed code 42 gives true,
        // and pending 0 always gives false.
        return pending != 0L && pending == versionCode(context)
    }

    internal fun apkFile(context: Context) = File(context.filesDir, "update/update.apk")

    private fun installIfIdle(ctx: Context) {
        // All four must hold, so with auto-update off or a track playing, the ready update waits
        // for installNow from the user or a later stop.
        if (_autoUpdate.value && !foreground && _state.value is UpdateState.Ready && !isPlaying()) {
            scope.launch { installNow(ctx) }
        }
    }

    private fun versionCode(ctx: Context): Long =
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))

    private fun userAgent(ctx: Context) =
        "${ctx.packageName}/${ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName} " +
            "(Android ${Build.VERSION.RELEASE})"

    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            started++
        }

        override fun onActivityResumed(activity: Activity) {
            // Back from the settings screen with the permission granted.
            (_state.value as? UpdateState.NeedsPermission)?.let {
                if (UpdateInstaller.canInstall(activity)) _state.value = UpdateState.Ready(it.info)
            }
            // Tap on the notification of UpdateNotifier.show(..., install = true).
            if (activity.intent?.action == UpdateNotifier.ACTION_INSTALL) {
                // The action is reset so that resuming the same activity later does not start
                // another install.
                activity.intent.action = Intent.ACTION_MAIN
                scope.launch { installNow(activity) }
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // Counted down on every stop. The install attempt is skipped when the stop is part of
            // a configuration change, because the activity starts again at once.
            started--
            if (!activity.isChangingConfigurations) installIfIdle(activity.applicationContext)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
