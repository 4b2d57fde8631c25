/*
 * Turns PlayerViewModel's state into player UI that sits above any single screen. The share
 * chooser, the error toast and the played callback run in LaunchedEffects keyed on the state field
 * that triggers them. Each then hands that field back to the view-model to consume or clear, so
 * the view-model's state alone decides what is pending. Dialogs are composed only while their flag
 * or value in the state is set, and their buttons call straight into the view-model. The handoff
 * notice is a snackbar in a bottom-centred Popup, so it floats over whatever is on screen.
 */
package com.gg.musicplayer.ui.player

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.gg.musicplayer.data.network.NetworkModule

/**
 * The player's dialogs and notices that belong to no single screen, shown while PlayerViewModel's
 * state asks for them: continue on another device, an incoming handoff, the MP3 conversion, the
 * "sent" notice with its undo, Android's share sheet and the action messages. [onTrackPlayed] runs
 * when a YouTube conversion has started its new track.
 */
@Composable
fun PlayerGlobalDialogs(pvm: PlayerViewModel, onTrackPlayed: () -> Unit) {
    val state by pvm.state.collectAsState()
    val context = LocalContext.current

    // Keyed on the URL. A null value exits at once, which is also the state right after
    // consumeShareUrl. So if the same URL is requested again later, the key goes from null to
    // non-null and the chooser opens again.
    LaunchedEffect(state.pendingShareUrl) {
        val url = state.pendingShareUrl ?: return@LaunchedEffect
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        state.pendingShareSubject?.let { send.putExtra(Intent.EXTRA_SUBJECT, it) }
        // createChooser makes the system show its picker with this title instead of going straight
        // to a default app.
        context.startActivity(Intent.createChooser(send, state.pendingShareChooserTitle))
        pvm.consumeShareUrl()
    }

    // One long toast per error text. clearActionError then sets the field back to null, so the
    // next error, even with the same wording, arrives as a new key.
    LaunchedEffect(state.actionError) {
        val message = state.actionError ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        pvm.clearActionError()
    }

    // Only a finished conversion marked played calls onTrackPlayed; a null value or played false
    // does nothing.
    LaunchedEffect(state.ytConversionDone) {
        if (state.ytConversionDone?.played == true) onTrackPlayed()
    }

    val sentId = state.handoffSentId
    if (sentId != null) {
        val snackbar = remember { SnackbarHostState() }
        // Keyed on the id. showSnackbar suspends until the undo action, a timeout or a dismissal,
        // and then exactly one of undoHandoff or clearHandoffSent runs. A new id cancels the
        // waiting effect, so the older notice calls neither.
        LaunchedEffect(sentId) {
            val result = snackbar.showSnackbar(
                "Слушането е прехвърлено на другото устройство.",
                actionLabel = "Отмени",
                duration = SnackbarDuration.Long,
            )
            if (result == SnackbarResult.ActionPerformed) pvm.undoHandoff() else pvm.clearHandoffSent()
        }
        Popup(alignment = Alignment.BottomCenter) { SnackbarHost(snackbar) }
    }

    if (state.showDevicePicker) {
        // Read once each time the picker opens, and used to leave this device's own id out of the
        // list so a handoff cannot target itself.
        val thisDeviceId = remember { NetworkModule.tokenStore().getOrCreateDeviceId() }
        AlertDialog(
            onDismissRequest = pvm::closeDevicePicker,
            icon = { CastIcon() },
            title = { ContinueOnOtherDeviceText() },
            text = {
                if (state.loadingDevices) {
                    CircularProgressIndicator()
                } else {
                    LazyColumn {
                        // Rows are keyed by deviceId. The label takes a non-blank custom name,
                        // then the device name, then the generic word.
                        items(state.devices.filter { it.deviceId != thisDeviceId }, key = { it.deviceId }) { device ->
                            Text(
                                device.customName?.takeIf { it.isNotBlank() } ?: device.name ?: "Устройство",
                                Modifier.fillMaxWidth().clickable { pvm.handoffTo(device.deviceId) }.padding(vertical = 12.dp),
                            )
                        }
                    }
                }
            },
            confirmButton = { EmptyBlockAlt() },
            dismissButton = { TextButton(onClick = pvm::closeDevicePicker) { CancelButtonThird() } },
        )
    }

    // Dismissing the dialog and the "not now" button both call dismissIncomingHandoff; only the
    // confirm button accepts.
    if (state.incomingHandoff != null) {
        AlertDialog(
            onDismissRequest = pvm::dismissIncomingHandoff,
            icon = { CastIconAlt() },
            title = { ContinueListeningHereText() },
            text = { TransferredListeningText() },
            confirmButton = { TextButton(onClick = pvm::acceptIncomingHandoff) { ContinueButtonText() } },
            dismissButton = { TextButton(onClick = pvm::dismissIncomingHandoff) { NotNowButtonText() } },
        )
    }

    if (state.showMp3Dialog) {
        // Held only while the dialog is composed, so closing and reopening it starts with an empty
        // field.
        var url by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = pvm::closeMp3Dialog,
            icon = { MusicVideoIcon() },
            title = { ConvertFromYoutubeText() },
            text = {
                Column {
                    OutlinedTextField(url, { url = it }, label = { YoutubeLinkText() }, singleLine = true, enabled = !state.mp3Converting)
                    if (state.mp3Converting) {
                        // mp3Progress is read as a percentage: 40 becomes 0.4 of the bar.
                        LinearProgressIndicator({ state.mp3Progress / 100f }, Modifier.fillMaxWidth().padding(top = 12.dp))
                        state.mp3Stage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                    state.mp3Error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            // While converting the dialog can only be hidden; the conversion goes on and its
            // result comes as a message.
            confirmButton = {
                if (state.mp3Converting) {
                    TextButton(onClick = pvm::closeMp3Dialog) { HideButtonText() }
                } else {
                    // Enabled only for non-blank text; the URL goes to convertMp3 exactly as
                    // typed, without trimming.
                    TextButton(onClick = { pvm.convertMp3(url) }, enabled = url.isNotBlank()) { ConvertButtonText() }
                }
            },
            dismissButton = {
                if (!state.mp3Converting) TextButton(onClick = pvm::closeMp3Dialog) { CancelButtonFinal() }
            },
        )
    }
}
