package snr.keikopos.util

import androidx.compose.runtime.Composable

// The desktop has no system back button, so there is nothing to intercept here: the top bar's
// back arrow and the Esc key of the screens go back instead.
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
}
