/*
 * Shared screen scaffolding: a way to build a destination's ViewModel from the app-wide dependency
 * container, plus the full-screen loading and error states that screens show in place of their
 * content. The error state uses the Kit button, so its Retry looks and takes focus like every
 * other button.
 */
package se.dradatec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import se.dradatec.Play4TvApp
import se.dradatec.di.AppContainer
import se.dradatec.ui.theme.Pink

/**
 * The screen's ViewModel, built by [create] from the app's [AppContainer]. It lives in the
 * current ViewModelStoreOwner, which inside the NavHost is the destination's back stack entry,
 * so each destination gets its own instance and keeps it across recompositions.
 */
@Composable
inline fun <reified VM : ViewModel> containerViewModel(crossinline create: (AppContainer) -> VM): VM {
    // The Application must be Play4TvApp; any other Application class makes this cast throw
    // ClassCastException during composition.
    val container = (LocalContext.current.applicationContext as Play4TvApp).container
    // The factory lambda runs only when the owner holds no VM yet, so create is not called again
    // on later compositions. The reified VM is what lets viewModel type and key the instance.
    return viewModel { create(container) }
}

/** Full-screen spinner with an optional message below it. */
@Composable
fun LoadingScreen(message: String? = null) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            CircularProgressIndicator(color = Pink)
            // With a null message only the spinner shows, still centred.
            if (message != null) Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 18.sp)
        }
    }
}

/**
 * Full-screen message. The "Retry" button appears only when [onRetry] is given, and then takes
 * focus so the remote's OK retries at once.
 */
@Composable
fun ErrorScreen(message: String, onRetry: (() -> Unit)? = null) {
    Box(Modifier.fillMaxSize().padding(48.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Text(message, color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp, textAlign = TextAlign.Center)
            // The primary style together with autoFocus makes Retry the focused target as soon as
            // the error appears.
            if (onRetry != null) KitButton("Retry", primary = true, autoFocus = true, onClick = onRetry)
        }
    }
}
