/*
 * Runs a two-step password change from ChangePasswordViewModel's state. One button asks for a
 * code. Once state.linkSent is true, the code field, the new-password field, the confirmation
 * field and the change button appear. The three texts live here in local state and reach the
 * view-model only when change is pressed, so all checking of them happens there. When state.done
 * is set, the form is replaced by a confirmation and a button that closes the screen.
 */
package com.gg.musicplayer.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Change password by e-mailed code: "send code" mails it to the account, then the code and the new
 * password (twice) change it.
 */
@Composable
fun ChangePasswordScreen(viewModel: ChangePasswordViewModel, onClose: () -> Unit) {
    // System back closes the screen the same way as the top bar's back icon.
    BackHandler(onBack = onClose)
    val state by viewModel.state.collectAsState()
    // Plain remember keeps the typed values across recompositions but not across a configuration
    // change or leaving the screen.
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Смяна на паролата") },
                navigationIcon = { IconButton(onClick = onClose, content = backIcon) },
            )
        },
    ) { inner ->
        Column(
            Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Once done, return@Column skips the rest of the form, the spinner and the error text.
            if (state.done) {
                Text("Паролата е сменена.")
                Button(onClick = onClose) { Text("Готово") }
                return@Column
            }
            state.info?.let { Text(it) }
            // Disabled while loading, so a second request cannot start during the first. After the
            // first code is sent, the label turns into the request for a new code.
            Button(onClick = viewModel::sendCode, enabled = !state.loading) {
                Text(if (state.linkSent) "Изпрати нов код" else "Изпрати код")
            }
            if (state.linkSent) {
                OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Код") }, singleLine = true)
                OutlinedTextField(
                    password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Нова парола") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                )
                OutlinedTextField(
                    confirm, { confirm = it }, Modifier.fillMaxWidth(), label = { Text("Повтори паролата") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                )
                // Disabled only while loading; empty or mismatched fields are still sent, and the
                // answer comes back through state.error.
                Button(onClick = { viewModel.change(code, password, confirm) }, enabled = !state.loading) {
                    Text("Смени паролата")
                }
            }
            // The spinner and the error follow the form, so they show under whichever buttons are
            // present.
            if (state.loading) CircularProgressIndicator()
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
