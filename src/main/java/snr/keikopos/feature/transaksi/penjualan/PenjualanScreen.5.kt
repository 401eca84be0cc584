package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput

// Supervisor verification content shown when voiding a large transaction.
@Composable
private fun SupervisorPinSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Void transaksi > Rp 200.000 membutuhkan verifikasi supervisor."
        )
        // The error line shows only while supervisorPinError is set, above the input.
        if (state.supervisorPinError != null) {
            Text(state.supervisorPinError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        CommonCompactOutlinedInput(
            value = state.supervisorPinInput,
            onValueChange = viewModel::onSupervisorPinChange,
            label = "Username Supervisor",
            modifier = Modifier.fillMaxWidth()
        )
    }
}

// Scanner callbacks: put the scanned code into the input, add it, then close the scanner.
private fun handleProductBarcode(viewModel: PenjualanViewModel, showScanner: MutableState<Boolean>, barcode: String) {
    // Order is set input, add, then close; the scanner is hidden whether or not the add succeeded.
    viewModel.onKodeInputChange(barcode); viewModel.addFromKodeInput(); showScanner.value = false
}

private fun handleCustomerBarcode(viewModel: PenjualanViewModel, showCustomerScanner: MutableState<Boolean>, barcode: String) {
    // Same sequence for customers, using the customer code input and its own scanner flag.
    viewModel.onCustomerKodeChange(barcode); viewModel.addCustomerFromKodeInput(); showCustomerScanner.value = false
}

private fun applyHistoryAndDismiss(viewModel: PenjualanViewModel, onDismiss: () -> Unit, it: Int) {
    // The dialog closes only after applyHistory returns for the given Int.
    viewModel.applyHistory(it); onDismiss()
}

private fun editHistoryAndDismiss(viewModel: PenjualanViewModel, onDismiss: () -> Unit, it: Int) {
    // Same order for editing: editHistory runs first, then the dialog closes.
    viewModel.editHistory(it); onDismiss()
}
