package snr.keikopos.global

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.*
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

object AppState {
    // Set by main from the window width.
    val isWideScreenState: MutableState<Boolean> = mutableStateOf(true)
    var isHardwareKeyboardAvailable: Boolean = true
}

enum class ToastLevel { Info, Success, Warning, Danger }

enum class ButtonVariant { Filled, Outline }

// Indonesian grouping: dots for thousands, no decimals.
private fun idNumberFormat() = DecimalFormat("#,##0", DecimalFormatSymbols().apply {
    groupingSeparator = '.'; decimalSeparator = ','
}).apply { roundingMode = RoundingMode.HALF_UP }

fun formatCurrency(value: Double): String = "Rp " + formatInputNumber(value)

fun formatInputNumber(value: Double): String = idNumberFormat().format(value)

// Enter (main or numpad) calls onEnter and is consumed; without onEnter keys pass through.
private fun Modifier.onEnterKey(onEnter: (() -> Unit)?): Modifier =
    if (onEnter == null) this else onPreviewKeyEvent {
        if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) {
            onEnter(); true
        } else false
    }

@Composable
fun CommonDialog(
    title: String, message: String, onConfirm: () -> Unit, onPrimary: () -> Unit, onDismiss: () -> Unit,
    confirmText: String = "OK", primaryText: String = "Tidak", secondaryText: String = "Batal"
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { Button(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = {
            OutlinedButton(onClick = onPrimary) { Text(primaryText) }
            TextButton(onClick = onDismiss) { Text(secondaryText) }
        }
    )
}

@Composable
fun CommonGradientBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier.fillMaxSize().background(Brush.verticalGradient(listOf(colors.primaryContainer, colors.background))),
        content = content
    )
}

@Composable
fun CommonManagedModalBottomSheet(
    open: Boolean, onDismiss: () -> Unit, sheetState: SheetState, content: @Composable ColumnScope.() -> Unit
) {
    if (open) ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, content = content)
}

@Composable
fun CommonResponsiveSheet(
    open: Boolean, onDismissRequest: () -> Unit, sheetState: SheetState, isWideScreen: Boolean,
    widthFraction: Float = 0.5f, content: @Composable ColumnScope.() -> Unit
) {
    if (!open) return
    if (isWideScreen) {
        Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxWidth(widthFraction), shape = RoundedCornerShape(16.dp), tonalElevation = 6.dp) {
                Column(Modifier.padding(16.dp), content = content)
            }
        }
    } else {
        ModalBottomSheet(onDismissRequest = onDismissRequest, sheetState = sheetState, content = content)
    }
}

@Composable
fun CommonDropdown(
    label: String, value: String, options: List<String>, onValueChange: (String) -> Unit, modifier: Modifier = Modifier
) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        OutlinedTextField(
            value = value, onValueChange = {}, readOnly = true, singleLine = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { onValueChange(option); expanded = false })
            }
        }
    }
}

@Composable
fun CommonButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier, variant: ButtonVariant = ButtonVariant.Filled,
    color: Color = MaterialTheme.colorScheme.primary, enabled: Boolean = true
) {
    when (variant) {
        ButtonVariant.Filled -> Button(
            onClick, modifier, enabled, colors = ButtonDefaults.buttonColors(containerColor = color)
        ) { Text(text) }
        ButtonVariant.Outline -> OutlinedButton(
            onClick, modifier, enabled,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
            border = BorderStroke(1.dp, if (enabled) color else color.copy(alpha = 0.38f))
        ) { Text(text) }
    }
}

@Composable
fun CommonInputField(
    value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier,
    isPassword: Boolean = false, onEnter: (() -> Unit)? = null
) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange, singleLine = true,
        label = { Text(label) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = modifier.onEnterKey(onEnter)
    )
}

@Composable
fun CommonCompactOutlinedInput(
    value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier,
    enabled: Boolean = true, onEnter: (() -> Unit)? = null
) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange, singleLine = true, enabled = enabled,
        label = { Text(label, style = MaterialTheme.typography.labelSmall) },
        textStyle = MaterialTheme.typography.bodyMedium,
        modifier = modifier.onEnterKey(onEnter)
    )
}

@Composable
fun CommonTopBarGradient(content: @Composable () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Box(Modifier.background(Brush.horizontalGradient(listOf(colors.primaryContainer, colors.tertiaryContainer)))) { content() }
}

@Composable
fun CustomToastSnackbar(data: SnackbarData, level: ToastLevel) {
    val (container, onContainer) = when (level) {
        ToastLevel.Success -> Color(0xFF2E7D32) to Color.White
        ToastLevel.Danger -> MaterialTheme.colorScheme.error to MaterialTheme.colorScheme.onError
        ToastLevel.Warning -> Color(0xFFFFB300) to Color.Black
        ToastLevel.Info -> MaterialTheme.colorScheme.inverseSurface to MaterialTheme.colorScheme.inverseOnSurface
    }
    Snackbar(modifier = Modifier.padding(12.dp), containerColor = container, contentColor = onContainer) {
        Text(data.visuals.message)
    }
}

@Composable
fun ResponsiveScaleBox(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize()) { content() }
}
