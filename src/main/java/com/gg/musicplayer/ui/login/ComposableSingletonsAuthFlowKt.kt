/*
 * Holds composable lambdas that draw the fixed Bulgarian text and the Google sign-in button
 * content for the login, registration and password-reset screens. They are object properties, so
 * each lambda is created once and the same instance is handed out every time. The RowScope
 * receiver matches the content slot of Material3 buttons, while the plain () -> Unit lambdas match
 * a slot without row scope, such as a text field label.
 */
package com.gg.musicplayer.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.gg.musicplayer.R

/** Label and button-text lambdas of the auth screens, each created once and shared. */
internal object ComposableSingletonsAuthFlowKt {
    /**
     * Tint Color.Unspecified keeps the drawable's own colours instead of recolouring it with the
     * button's content colour, and the 8.dp spacer separates the 18.dp icon from the text.
     */
    val googleButtonContent: @Composable RowScope.() -> Unit = {
            Icon(painter = painterResource(id = R.drawable.ic_google), contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Unspecified)
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Продължи с Google")
        }

    /**
     * There is no RowScope receiver here, so this fits label slots rather than button content.
     */
    val emailLabel: @Composable () -> Unit = {
            Text(text = "Имейл")
        }

    val forgotPasswordText: @Composable RowScope.() -> Unit = {
            Text(text = "Забравена парола?")
        }

    val registerText: @Composable RowScope.() -> Unit = {
            Text(text = "Нямаш акаунт? Регистрирай се")
        }

    val guestText: @Composable RowScope.() -> Unit = {
            Text(text = "Продължи като гост")
        }

    val nameLabel: @Composable () -> Unit = {
            Text(text = "Име")
        }

    val toLoginText: @Composable RowScope.() -> Unit = {
            Text(text = "Вече имаш акаунт? Влез")
        }

    val haveCodeText: @Composable RowScope.() -> Unit = {
            Text(text = "Вече имам код за смяна")
        }

    /**
     * Shows the same text as resetBackToLoginText but is a separate lambda instance.
     */
    val backToLoginText: @Composable RowScope.() -> Unit = {
            Text(text = "Назад към вход")
        }

    val codeLabel: @Composable () -> Unit = {
            Text(text = "Код от имейла")
        }

    val resetBackToLoginText: @Composable RowScope.() -> Unit = {
            Text(text = "Назад към вход")
        }
}
