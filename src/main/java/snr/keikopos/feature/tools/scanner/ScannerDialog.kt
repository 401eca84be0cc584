/*
 * Collects a barcode in a focused text field and passes the trimmed code to onCodeFound on Enter
 * or OK; closing the dialog afterwards is left to the caller.
 */
package snr.keikopos.feature.tools.scanner

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.*
import snr.keikopos.global.*

// The desktop has no camera scanner: this dialog is a code field that a keyboard-wedge scanner
// (which types the code and Enter) or a person fills.
@Composable
fun ScannerDialog(onDismiss: () -> Unit, onCodeFound: (String) -> Unit) {
    var code by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Blank input is ignored, so an empty Enter does nothing.
    val submit = { if (code.isNotBlank()) onCodeFound(code.trim()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Scan Barcode") },
        text = { CommonInputField(code, { code = it }, "Barcode", Modifier.focusRequester(focus), onEnter = submit) },
        confirmButton = { CommonButton("OK", submit) },
        dismissButton = { CommonButton("Batal", onDismiss, variant = ButtonVariant.Outline) }
    )
    // Focus is requested after the first composition so scanner keystrokes land in the field;
    // runCatching absorbs the failure if the field is not yet attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}
