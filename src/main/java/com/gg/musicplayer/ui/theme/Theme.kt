/*
 * Picks a fixed light or dark Material 3 color scheme from the system dark-theme setting and wraps
 * the content in MaterialTheme. Only primary, secondary and tertiary are set; every other role
 * keeps the library's default for that scheme.
 */
package com.gg.musicplayer.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// res/values/colors.xml
private val Purple200 = Color(0xFFBB86FC)
private val Purple500 = Color(0xFF6200EE)
private val Purple700 = Color(0xFF3700B3)
private val Teal200 = Color(0xFF03DAC5)
private val Teal700 = Color(0xFF018786)

private val LightColors = lightColorScheme(primary = Purple500, secondary = Teal700, tertiary = Purple700)
private val DarkColors = darkColorScheme(primary = Purple200, secondary = Teal200, tertiary = Purple700)

@Composable
fun GGMusicPlayerTheme(content: @Composable () -> Unit) {
    // The scheme is chosen again on each recomposition, so it follows a system theme change.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
