/*
 * Binds an Android system Equalizer to a player's audio session, saves its settings in
 * SharedPreferences and mirrors them into a StateFlow for observers. attach must run first,
 * because it stores the application context that every preference read and write depends on. Every
 * mutator changes the live engine, saves the change and then calls publish, which rebuilds the
 * whole State from the engine. Without an engine, the state reports unavailable, but the enabled
 * flag still follows the saved preference.
 */
package com.gg.musicplayer.playback

import android.content.Context
import android.content.SharedPreferences
import android.media.audiofx.Equalizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * System equalizer bound to a player's audio session.
 *
 * State is exposed as a [StateFlow]; settings persist in SharedPreferences.
 */
object EqualizerManager {

    private const val PREFS = "gg_equalizer"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PRESET = "preset"
    private const val KEY_BAND_PREFIX = "band_"

    private var equalizer: Equalizer? = null
    private var appContext: Context? = null

    /**
     * centerHz is in hertz and levelMb is in millibels, the unit the Equalizer API uses for band
     * levels.
     */
    data class Band(val centerHz: Int, val levelMb: Int)

    /**
     * The default bounds of ±1500 mB apply until publish reads the engine's real range, and
     * setBandLevel clamps against whichever bounds are current.
     */
    data class State(
        val available: Boolean = false,
        val enabled: Boolean = false,
        val minLevelMb: Int = -1500,
        val maxLevelMb: Int = 1500,
        val bands: List<Band> = emptyList(),
        val presets: List<String> = emptyList(),
        val presetIndex: Int = -1,  // -1 = custom
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Attach to a player's audio session. */
    fun attach(context: Context, audioSessionId: Int) {
        /**
         * Frees any engine from an earlier session before a new one is created on this session.
         */
        release()
        appContext = context.applicationContext
        val equalizerEngine = try {
            // Priority 0 on the given session; the constructor throws when the session cannot take
            // an equalizer, and that leaves the state unavailable.
            Equalizer(0, audioSessionId)
        } catch (e: Exception) {
            _state.value = State(available = false, enabled = isEnabledPref())
            return
        }
        equalizer = equalizerEngine
        // Restore persisted settings.
        val p = prefs() ?: return
        val preset = p.getInt(KEY_PRESET, -1)
        try {
            // A saved preset in range wins. Otherwise each band's saved level is applied, with
            // Int.MIN_VALUE marking a band that was never saved, so that band stays at the
            // engine's level.
            if (preset in 0 until equalizerEngine.numberOfPresets) {
                equalizerEngine.usePreset(preset.toShort())
            } else {
                for (band in 0 until equalizerEngine.numberOfBands) {
                    p.getInt(KEY_BAND_PREFIX + band, Int.MIN_VALUE)
                        .takeIf { it != Int.MIN_VALUE }
                        ?.let { equalizerEngine.setBandLevel(band.toShort(), it.toShort()) }
                }
            }
            equalizerEngine.enabled = p.getBoolean(KEY_ENABLED, false)
        } catch (_: Exception) {}
        publish()
    }

    fun release() {
        try { equalizer?.release() } catch (_: Exception) {}
        equalizer = null
        // copy keeps the last bands and presets for display while marking them unavailable.
        _state.value = _state.value.copy(available = false)
    }

    fun setEnabled(enabled: Boolean) {
        // The preference is written even with no engine attached, so the next attach picks it up.
        prefs()?.edit()?.putBoolean(KEY_ENABLED, enabled)?.apply()
        try { equalizer?.enabled = enabled } catch (_: Exception) {}
        publish()
    }

    fun usePreset(index: Int) {
        val eq = equalizer ?: return
        if (index !in 0 until eq.numberOfPresets) return
        try { eq.usePreset(index.toShort()) } catch (_: Exception) { return }
        prefs()?.edit()?.putInt(KEY_PRESET, index)?.apply()
        publish()
    }

    fun setBandLevel(band: Int, levelMb: Int) {
        val eq = equalizer ?: return
        // The level is clamped to the published range, so -2000 with a range of -1500..1500 is
        // sent as -1500.
        val clamped = levelMb.coerceIn(_state.value.minLevelMb, _state.value.maxLevelMb)
        try { eq.setBandLevel(band.toShort(), clamped.toShort()) } catch (_: Exception) { return }
        // A manual band tweak drops us out of any preset.
        val editor = prefs()?.edit() ?: return
        // Every band's current level is saved, not just the changed one, and the preset is set to
        // -1, so attach restores these levels rather than a preset.
        editor.putInt(KEY_PRESET, -1)
        for (b in 0 until eq.numberOfBands) {
            editor.putInt(KEY_BAND_PREFIX + b, eq.getBandLevel(b.toShort()).toInt())
        }
        editor.apply()
        publish()
    }

    fun reset() {
        val eq = equalizer ?: return
        // Each call saves and publishes on its own, so an engine with 5 bands gives 5 preference
        // writes and 5 state emissions.
        for (band in 0 until eq.numberOfBands) setBandLevel(band, 0)
    }

    private fun publish() {
        val eq = equalizer
        if (eq == null) {
            _state.value = _state.value.copy(available = false, enabled = isEnabledPref())
            return
        }
        _state.value = try {
            // bandLevelRange holds two values, the minimum and the maximum, in millibels.
            val range = eq.bandLevelRange
            State(
                available = true,
                enabled = isEnabledPref(),
                minLevelMb = range[0].toInt(),
                maxLevelMb = range[1].toInt(),
                bands = (0 until eq.numberOfBands).map { b ->
                    Band(
                        centerHz = eq.getCenterFreq(b.toShort()) / 1000,
                        levelMb = eq.getBandLevel(b.toShort()).toInt(),
                    )
                },
                presets = (0 until eq.numberOfPresets).map { eq.getPresetName(it.toShort()) },
                presetIndex = prefs()?.getInt(KEY_PRESET, -1) ?: -1,
            )
        } catch (_: Exception) {
            // Any failure while reading the engine publishes an unavailable state, not a partial
            // one.
            State(available = false, enabled = isEnabledPref())
        }
    }

    private fun prefs(): SharedPreferences? =
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun isEnabledPref(): Boolean = prefs()?.getBoolean(KEY_ENABLED, false) ?: false
}
