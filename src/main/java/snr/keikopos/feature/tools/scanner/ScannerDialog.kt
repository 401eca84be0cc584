package snr.keikopos.feature.tools.scanner

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import snr.keikopos.global.ButtonVariant
import snr.keikopos.global.CommonButton
import snr.keikopos.global.CommonInputField

// The desktop has no camera scanner: this dialog is a code field that a keyboard-wedge scanner
// (which types the code and Enter) or a person fills.
@Composable
fun ScannerDialog(onDismiss: () -> Unit, onCodeFound: (String) -> Unit) {
    var code by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val submit = { if (code.isNotBlank()) onCodeFound(code.trim()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Scan Barcode") },
        text = {
            Column {
                Text("Arahkan scanner atau ketik kode, lalu Enter.")
                CommonInputField(value = code, onValueChange = { code = it }, label = "Barcode", modifier = Modifier.focusRequester(focus), onEnter = submit)
            }
        },
        confirmButton = { CommonButton(text = "OK", onClick = submit) },
        dismissButton = { CommonButton(text = "Batal", onClick = onDismiss, variant = ButtonVariant.Outline) }
    )
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}
