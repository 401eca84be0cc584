/*
 * Shared Compose building blocks and number formatting for the point-of-sale screens. Most pieces
 * are thin wrappers that fix one look: gradient backgrounds, a three-button dialog, a read-only
 * dropdown, filled or outlined buttons and single-line fields. Sheets and dialogs are composed
 * only while their open flag is true, so the caller owns that flag and must clear it from the
 * dismiss callback. Both field wrappers share one Enter-key hook, and CustomToastSnackbar maps a
 * ToastLevel to snackbar colours.
 */
package snr.keikopos.global

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.*
import androidx.compose.ui.input.key.*
import androidx.compose.ui.text.input.*
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.*
import java.math.RoundingMode
import java.text.*

object AppState {
    // Held as Compose state, so any composable that reads it recomposes when the layout mode
    // changes.
    val isWideScreenState = mutableStateOf(true)
    // A plain var rather than state, so changing it does not by itself make any composable
    // recompose.
    var isHardwareKeyboardAvailable = true
}

/**
 * Picks the colour pair that CustomToastSnackbar uses.
 */
enum class ToastLevel { Info, Success, Danger }

enum class ButtonVariant { Filled, Outline }

/**
 * Prefixes the grouped whole number, so 5500.0 becomes "Rp 5.500", the text the sale test looks
 * for after change is given.
 */
fun formatCurrency(value: Double) = "Rp " + formatInputNumber(value)

/**
 * Rounds to a whole number with half-up rounding and groups thousands with dots, so 1234567.5
 * gives "1.234.568". The pattern has no fraction part, so the decimal separator never appears.
 */
fun formatInputNumber(value: Double): String {
    val symbols = DecimalFormatSymbols().apply { groupingSeparator = '.' }
    return DecimalFormat("#,##0", symbols).apply { roundingMode = RoundingMode.HALF_UP }.format(value)
}

@Composable
fun CommonDialog(
    title: String, message: String, onConfirm: () -> Unit, onPrimary: () -> Unit, onDismiss: () -> Unit,
    confirmText: String = "OK", primaryText: String = "Tidak", secondaryText: String = "Batal"
) {
    // Tapping outside the dialog or pressing back calls onDismiss, the same as the secondary
    // button. onPrimary is a separate third choice, shown as the outlined button.
    AlertDialog(
        onDismiss,
        confirmButton = { Button(onConfirm) { Text(confirmText) } },
        dismissButton = {
            OutlinedButton(onPrimary) { Text(primaryText) }
            TextButton(onDismiss) { Text(secondaryText) }
        },
        title = { Text(title) },
        text = { Text(message) }
    )
}

@Composable
fun CommonGradientBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    // Runs from primaryContainer at the top to background at the bottom, and fills the available
    // space.
    val brush = Brush.verticalGradient(listOf(colors.primaryContainer, colors.background))
    Box(modifier.fillMaxSize().background(brush), content = content)
}

@Composable
fun CommonManagedModalBottomSheet(
    open: Boolean, onDismiss: () -> Unit, sheetState: SheetState, content: @Composable ColumnScope.() -> Unit
) {
    // Nothing is composed while open is false. The caller must set open to false in onDismiss, or
    // the sheet stays on screen.
    if (open) ModalBottomSheet(onDismiss, sheetState = sheetState, content = content)
}

@Composable
fun CommonResponsiveSheet(
    open: Boolean, onDismissRequest: () -> Unit, sheetState: SheetState, isWideScreen: Boolean,
    widthFraction: Float = 0.5f, content: @Composable ColumnScope.() -> Unit
) {
    // Returns before composing anything while the sheet is closed, so neither a dialog nor a sheet
    // exists then.
    if (!open) return
    if (isWideScreen) {
        // Turning off usePlatformDefaultWidth lets fillMaxWidth(widthFraction) size the surface
        // against the window; with the default 0.5 it is half as wide. In this wide branch,
        // sheetState goes unused.
        Dialog(onDismissRequest, DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxWidth(widthFraction), RoundedCornerShape(16.dp), tonalElevation = 6.dp) {
                Column(Modifier.padding(16.dp), content = content)
            }
        }
    } else {
        CommonManagedModalBottomSheet(true, onDismissRequest, sheetState, content)
    }
}

@Composable
fun CommonDropdown(
    label: String, value: String, options: List<String>, onValueChange: (String) -> Unit, modifier: Modifier = Modifier
) {
    var expanded by remember { mutableStateOf(false) }
    // Typing is ignored (the value callback is empty), and the PrimaryNotEditable anchor makes a
    // click open the menu rather than start text entry.
    ExposedDropdownMenuBox(expanded, { expanded = it }, modifier) {
        OutlinedTextField(
            value, {}, Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            singleLine = true
        )
        ExposedDropdownMenu(expanded, { expanded = false }) {
            options.forEach {
                // Reports the chosen option and closes the menu. The shown text changes only when
                // the caller passes the new value back in.
                DropdownMenuItem({ Text(it) }, {
                    onValueChange(it)
                    expanded = false
                })
            }
        }
    }
}

@Composable
fun CommonButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier, variant: ButtonVariant = ButtonVariant.Filled,
    color: Color = MaterialTheme.colorScheme.primary, enabled: Boolean = true
) {
    if (variant == ButtonVariant.Filled) {
        // The container takes the given colour and the content colour comes from the Material
        // defaults.
        Button(onClick, modifier, enabled, colors = ButtonDefaults.buttonColors(color)) { Text(text) }
    } else {
        OutlinedButton(
            onClick, modifier, enabled,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
            border = BorderStroke(1.dp, if (enabled) color else color.copy(alpha = 0.38f))
        ) { Text(text) }
    }
}

/**
 * A preview handler sees the key before the text field does, so returning true keeps Enter from
 * reaching the field. Only KeyDown fires, so one press calls onEnter once. With no callback, every
 * key passes through.
 */
private fun Modifier.onEnterKey(onEnter: (() -> Unit)?) = onPreviewKeyEvent {
    val isEnter = it.key == Key.Enter || it.key == Key.NumPadEnter
    if (onEnter != null && isEnter && it.type == KeyEventType.KeyDown) {
        onEnter()
        true
    } else false
}

@Composable
fun CommonInputField(
    value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier,
    isPassword: Boolean = false, onEnter: (() -> Unit)? = null
) {
    OutlinedTextField(
        value, onValueChange, modifier.onEnterKey(onEnter),
        label = { Text(label) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true
    )
}

@Composable
fun CommonCompactOutlinedInput(
    value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier,
    enabled: Boolean = true, onEnter: (() -> Unit)? = null
) {
    OutlinedTextField(
        value, onValueChange, modifier.onEnterKey(onEnter), enabled,
        textStyle = MaterialTheme.typography.bodyMedium,
        label = { Text(label, style = MaterialTheme.typography.labelSmall) },
        singleLine = true
    )
}

@Composable
fun CommonTopBarGradient(content: @Composable () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // Runs left to right from primaryContainer to tertiaryContainer; the bar drawn inside must
    // have a transparent container for it to show.
    val brush = Brush.horizontalGradient(listOf(colors.primaryContainer, colors.tertiaryContainer))
    Box(Modifier.background(brush)) { content() }
}

@Composable
fun CustomToastSnackbar(data: SnackbarData, level: ToastLevel) {
    val scheme = MaterialTheme.colorScheme
    val (container, onContainer) = when (level) {
        // Success uses a fixed green with white text; the other levels take their colours from the
        // theme.
        ToastLevel.Success -> Color(0xFF2E7D32) to Color.White
        ToastLevel.Danger -> scheme.error to scheme.onError
        ToastLevel.Info -> scheme.inverseSurface to scheme.inverseOnSurface
    }
    Snackbar(Modifier.padding(12.dp), containerColor = container, contentColor = onContainer) {
        Text(data.visuals.message)
    }
}

@Composable
fun ResponsiveScaleBox(content: @Composable () -> Unit) {
    // Draws the content in a box that fills the available space.
    Box(Modifier.fillMaxSize()) { content() }
}
