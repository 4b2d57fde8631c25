/*
 * Renders the signed-out account screens from an AuthViewModel's state: the screen value picks
 * login, registration, forgot-password or reset, and a shared footer shows a spinner, error and
 * message under whichever is active. Form fields live in local Compose state and reach the
 * view-model only when a submit button is pressed; links call go with the target screen. Submit
 * buttons and the Google button are disabled while isLoading is set. Google sign-in itself is left
 * to the caller's onGoogleSignIn callback.
 */
package com.gg.musicplayer.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.gg.musicplayer.ui.login.ComposableSingletonsAuthFlowKt as Slots

/** The account screens shown while nobody is signed in: one per [AuthScreen]. */
@Composable
fun AuthFlow(vm: AuthViewModel, onGoogleSignIn: () -> Unit) {
    // Each state change recomposes the active screen and the footer together.
    val st by vm.state.collectAsState()
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each screen is its own branch, so switching screens drops the fields typed on the
            // previous one.
            when (st.screen) {
                AuthScreen.LOGIN -> LoginScreen(vm, st, onGoogleSignIn)
                AuthScreen.REGISTER -> RegisterScreen(vm, st)
                AuthScreen.FORGOT -> ForgotScreen(vm, st)
                AuthScreen.RESET -> ResetScreen(vm, st)
            }
            // The spinner, error and message sit below the form, and error and message can both
            // show at once.
            if (st.isLoading) CircularProgressIndicator()
            st.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            st.message?.let { Text(it) }
        }
    }
}

@Composable
private fun LoginScreen(vm: AuthViewModel, st: AuthUiState, onGoogleSignIn: () -> Unit) {
    // Plain remember: the typed email and password are lost if the activity is recreated.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Text("Вход", style = MaterialTheme.typography.headlineSmall)
    OutlinedButton(onClick = onGoogleSignIn, enabled = !st.isLoading, modifier = Modifier.fillMaxWidth(),
        content = Slots.googleButtonContent)
    EmailField(email) { email = it }
    PasswordField("Парола", password) { password = it }
    // The raw field values go to the view-model, which decides what is valid.
    Button(onClick = { vm.login(email, password) }, enabled = !st.isLoading, modifier = Modifier.fillMaxWidth()) {
        Text("Влез")
    }
    TextButton(onClick = { vm.go(AuthScreen.FORGOT) }, content = Slots.forgotPasswordText)
    TextButton(onClick = { vm.go(AuthScreen.REGISTER) }, content = Slots.registerText)
    // The guest link stays enabled even while a request is loading.
    TextButton(onClick = vm::continueAsGuest, content = Slots.guestText)
}

@Composable
private fun RegisterScreen(vm: AuthViewModel, st: AuthUiState) {
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    Text("Регистрация", style = MaterialTheme.typography.headlineSmall)
    OutlinedTextField(name, { name = it }, label = Slots.nameLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
    EmailField(email) { email = it }
    PasswordField("Парола", password) { password = it }
    PasswordField("Повтори паролата", confirm) { confirm = it }
    // The confirmation goes to the view-model too; nothing here compares it with the password.
    Button(onClick = { vm.register(name, email, password, confirm) }, enabled = !st.isLoading, modifier = Modifier.fillMaxWidth()) {
        Text("Регистрирай се")
    }
    TextButton(onClick = { vm.go(AuthScreen.LOGIN) }, content = Slots.toLoginText)
}

@Composable
private fun ForgotScreen(vm: AuthViewModel, st: AuthUiState) {
    var email by remember { mutableStateOf("") }
    Text("Забравена парола", style = MaterialTheme.typography.headlineSmall)
    EmailField(email) { email = it }
    Button(onClick = { vm.forgotPassword(email) }, enabled = !st.isLoading, modifier = Modifier.fillMaxWidth()) {
        Text("Изпрати линк")
    }
    // Lets a user type a code by hand instead of arriving through a reset link.
    TextButton(onClick = { vm.go(AuthScreen.RESET) }, content = Slots.haveCodeText)
    TextButton(onClick = { vm.go(AuthScreen.LOGIN) }, content = Slots.backToLoginText)
}

@Composable
private fun ResetScreen(vm: AuthViewModel, st: AuthUiState) {
    // Starts from the token the view-model holds (a reset link), which then can't be edited.
    var token by remember(st.resetToken) { mutableStateOf(st.resetToken ?: "") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    Text("Смяна на паролата", style = MaterialTheme.typography.headlineSmall)
    // Because the token state is keyed on resetToken, a new token from the view-model replaces any
    // typed code; readOnly depends on isResetLink alone.
    OutlinedTextField(token, { token = it }, label = Slots.codeLabel, readOnly = st.isResetLink,
        singleLine = true, modifier = Modifier.fillMaxWidth())
    PasswordField("Нова парола", password) { password = it }
    PasswordField("Повтори паролата", confirm) { confirm = it }
    // The token, new password and confirmation are passed as typed.
    Button(onClick = { vm.resetPassword(token, password, confirm) }, enabled = !st.isLoading, modifier = Modifier.fillMaxWidth()) {
        Text("Смени паролата")
    }
    TextButton(onClick = { vm.go(AuthScreen.LOGIN) }, content = Slots.resetBackToLoginText)
}

/**
 * Shared by the login, register and forgot screens, with the same label and width.
 */
@Composable
private fun EmailField(value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, label = Slots.emailLabel, singleLine = true, modifier = Modifier.fillMaxWidth())

/**
 * Masks input with the platform's password transformation; the label is the only thing that
 * varies.
 */
@Composable
private fun PasswordField(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
