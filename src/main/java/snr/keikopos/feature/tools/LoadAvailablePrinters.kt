/*
 * Asks for printer permissions when they are missing, then fills the state with the printers the
 * manager reports.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState
import snr.keikopos.hardware.PrinterManager

suspend fun SettingScreen.loadAvailablePrinters(
    printerManager: PrinterManager,
    availablePrinters: MutableState<List<String>>
) {
    if (!printerManager.hasPermissions()) {
        printerManager.requestPermissions()
    }

    availablePrinters.value = printerManager.getAvailablePrinters()
}
