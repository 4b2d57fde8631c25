/*
 * Supplies fixed Bulgarian texts and icons as small composables for the player's dialogs: titles,
 * field labels, button captions and leading icons. No function takes parameters or holds state, so
 * they can be called in any order. The RowScope receivers limit button captions to row content,
 * such as a Material3 button's content slot. Several functions show identical text, so editing one
 * leaves its twins unchanged.
 */
package com.gg.musicplayer.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.MusicVideo
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver is unused in the body, but it still means callers must be inside row
 * content.
 */
@Composable
fun RowScope.CancelButtonText() {
    Text("Отказ")
}

@Composable
fun PlayerSettingsTitle() {
    Text("Настройки на плеъра")
}

@Composable
fun RowScope.DoneButtonText() {
    Text("Готово")
}

@Composable
fun PlayerSettingsHeader() {
    Text("Настройки на плеъра")
}

@Composable
fun RowScope.DoneButtonLabel() {
    Text("Готово")
}

@Composable
fun CleanIcon() {
    // A null contentDescription marks the icon as decorative, so accessibility services read only
    // the nearby text.
    Icon(Icons.Outlined.CleaningServices, contentDescription = null)
}

@Composable
fun ClearSongsText() {
    Text("Изчисти песните")
}

@Composable
fun RowScope.ClearText() {
    Text("Изчисти")
}

@Composable
fun RowScope.CancelButtonLabel() {
    Text("Отказ")
}

@Composable
fun DeleteIcon() {
    // The tint is read from the current MaterialTheme color scheme, so it follows theme changes
    // and matches the error-colored delete caption.
    Icon(Icons.Filled.DeleteForever, contentDescription = null, tint = MaterialTheme.colorScheme.error)
}

@Composable
fun DeletePlaylistText() {
    Text("Изтриване на списъка")
}

@Composable
fun RowScope.DeleteButtonText() {
    // Uses the same error color as DeleteIcon, so the destructive action looks consistent.
    Text("Изтрий", color = MaterialTheme.colorScheme.error)
}

@Composable
fun RowScope.CancelButtonCaption() {
    Text("Отказ")
}

@Composable
fun AddToPlaylistText() {
    Text("Добави в лист")
}

/**
 * Emits nothing, which fills a required composable slot without showing any UI.
 */
@Composable
fun EmptyBlock() {
}

@Composable
fun RowScope.CloseButtonText() {
    Text("Затвори")
}

@Composable
fun DeleteIconError() {
    Icon(Icons.Filled.DeleteForever, contentDescription = null, tint = MaterialTheme.colorScheme.error)
}

@Composable
fun DeleteFromSystemText() {
    Text("Изтриване от системата")
}

@Composable
fun RowScope.DeleteButtonError() {
    Text("Изтрий", color = MaterialTheme.colorScheme.error)
}

@Composable
fun RowScope.CancelButtonShort() {
    Text("Отказ")
}

@Composable
fun EditSongText() {
    Text("Редакция на песента")
}

@Composable
fun TitleText() {
    Text("Заглавие")
}

@Composable
fun PerformerText() {
    Text("Изпълнител")
}

@Composable
fun GenreText() {
    Text("Жанр")
}

/**
 * The label asks for comma-separated tags, but the text alone does not split or check the input.
 */
@Composable
fun TagsText() {
    Text("Тагове (разделени със запетая)")
}

/**
 * The duration label is split across two fields, minutes here and seconds in DurationSecondsText.
 */
@Composable
fun DurationMinutesText() {
    Text("Времетраене (мин)")
}

@Composable
fun DurationSecondsText() {
    Text("Времетраене (сек)")
}

@Composable
fun RowScope.SaveButtonText() {
    Text("Запази")
}

@Composable
fun RowScope.CancelButtonAlt() {
    Text("Отказ")
}

@Composable
fun CastIcon() {
    Icon(Icons.Filled.Cast, contentDescription = null)
}

@Composable
fun ContinueOnOtherDeviceText() {
    Text("Продължи на друго устройство")
}

@Composable
fun EmptyBlockAlt() {
}

@Composable
fun RowScope.CancelButtonThird() {
    Text("Отказ")
}

@Composable
fun CastIconAlt() {
    Icon(Icons.Filled.Cast, contentDescription = null)
}

@Composable
fun ContinueListeningHereText() {
    Text("Продължи слушането тук")
}

@Composable
fun TransferredListeningText() {
    // A prompt asking whether to resume listening that was transferred from another of the user's
    // devices.
    Text("Прехвърлено е слушане от друго твое устройство. Да продължа ли оттам?")
}

@Composable
fun RowScope.ContinueButtonText() {
    Text("Продължи")
}

@Composable
fun RowScope.NotNowButtonText() {
    Text("Не сега")
}

@Composable
fun MusicVideoIcon() {
    Icon(Icons.Filled.MusicVideo, contentDescription = null)
}

@Composable
fun ConvertFromYoutubeText() {
    // YouTube is only named in the text; no conversion happens here.
    Text("Конвертирай от YouTube")
}

@Composable
fun YoutubeLinkText() {
    Text("YouTube линк")
}

@Composable
fun RowScope.HideButtonText() {
    Text("Скрий")
}

@Composable
fun RowScope.ConvertButtonText() {
    Text("Конвертирай")
}

@Composable
fun RowScope.CancelButtonFinal() {
    Text("Отказ")
}
