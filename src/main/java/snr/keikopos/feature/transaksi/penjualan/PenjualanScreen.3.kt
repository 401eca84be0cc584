package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonManagedModalBottomSheet

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PenjualanHistoryMobileSheet(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    onDismiss: () -> Unit,
    historyFocusRequester: FocusRequester,
) {
    // Skipping the partially expanded state makes the sheet open straight to full height, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Always open while composed, so the caller shows or hides the sheet by composing it or not,
    // and clears that through onDismiss.
    CommonManagedModalBottomSheet(
        open = true,
        onDismiss = onDismiss,
        sheetState = sheetState,
    ) {
        PenjualanHistoryMobileSheetContent(
            state = state,
            viewModel = viewModel,
            onDismiss = onDismiss,
            historyFocusRequester = historyFocusRequester,
        )
    }
}

// ============================================================================
// PPOB Sheet — mobile modal content
// ============================================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.PpobSheetContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    noHpFocusRequester: FocusRequester,
    serviceTFVState: MutableState<TextFieldValue>,
) {
    // Writes go to the caller-owned state, not a local copy.
    var serviceTFV by serviceTFVState
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 32.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each edit stores the full TextFieldValue locally, keeping cursor and selection, but
        // passes only the text to onServiceSelect.
        PpobContent(
            state = state,
            viewModel = viewModel,
            serviceTFV = serviceTFV,
            onServiceTFVChange = { serviceTFV = it; viewModel.onServiceSelect(it.text) },
            noHpFocusRequester = noHpFocusRequester,
        )
    }
}
