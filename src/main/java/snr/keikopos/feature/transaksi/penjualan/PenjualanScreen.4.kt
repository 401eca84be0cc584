package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.VoidPreviewData

// Summary of the transaction or draft to be voided, followed by the reason input.
@Composable
private fun VoidPreviewContent(
    preview: VoidPreviewData,
    state: PenjualanState,
    viewModel: PenjualanViewModel
) {
    val spacedBy = Arrangement.spacedBy(12.dp)
    val top = Alignment.Start
    Column(verticalArrangement = spacedBy, horizontalAlignment = top) {
        // Only a voidType of exactly "VOID" is labelled as a transaction; every other value is
        // shown as a draft.
        Text("${if (preview.voidType == "VOID") "Transaksi" else "Draft"}: ${preview.noTrx}")
        Text("Total: ${formatCurrency(preview.total)}")
        Text("Item: ${preview.totalItem}")
        // The customer line is left out when the name is null, empty or only whitespace.
        if (!preview.namaCustomer.isNullOrBlank()) { Text("Customer: ${preview.namaCustomer}") }
        HorizontalDivider()
        // remember keyed on viewModel gives the input the same callback on every recomposition,
        // replacing it only when the view model changes.
        CommonCompactOutlinedInput(
            value = state.voidReason, onValueChange = remember(viewModel) { viewModel::updateVoidReason },
            label = "Alasan* (min 3 karakter)", modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun SupervisorPinConfirmButton(viewModel: PenjualanViewModel) {
    TextButton(
        onClick = { viewModel.confirmSupervisorPin() }
    ) { Text("Konfirmasi") }
}

@Composable
private fun SupervisorPinDismissButton(viewModel: PenjualanViewModel) {
    // Keyed on viewModel, the same way as the reason input's callback.
    TextButton(onClick = remember(viewModel) { viewModel::cancelSupervisorPin }) { Text("Batal") }
}
