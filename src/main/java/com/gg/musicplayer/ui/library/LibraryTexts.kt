/*
 * Holds the fixed Bulgarian captions and Material icons that the library screen draws, each
 * wrapped in a small composable. The menu entries come in text and icon pairs for rename, share,
 * clear and delete, and only the add and back icons carry a spoken description.
 */
package com.gg.musicplayer.ui.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Titles, icons and menu items of LibraryScreen.

@Composable
internal fun libraryTitle() = Text("Плейлисти")

/**
 * Unlike the menu icons below, this icon has its own content description.
 */
@Composable
internal fun addPlaylistIcon() = Icon(Icons.Filled.Add, contentDescription = "Нов плейлист")

@Composable
internal fun playlistBackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")

@Composable
internal fun menuRenameText() = Text("Преименувай")

/**
 * Each menu icon passes a null description and has a matching text function beside it.
 */
@Composable
internal fun menuRenameIcon() = Icon(Icons.Filled.Edit, contentDescription = null)

@Composable
internal fun menuShareText() = Text("Сподели")

@Composable
internal fun menuShareIcon() = Icon(Icons.Filled.Share, contentDescription = null)

@Composable
internal fun menuClearText() = Text("Изчисти песните")

@Composable
internal fun menuClearIcon() = Icon(Icons.Outlined.CleaningServices, contentDescription = null)

@Composable
internal fun menuDeleteText() = Text("Изтрий")

@Composable
internal fun menuDeleteIcon() = Icon(Icons.Filled.DeleteForever, contentDescription = null)
