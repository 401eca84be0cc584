package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.models.VoidPreviewData

/**
 * The top bar and the content get the same discount, cash and phone focus requesters, so focus can
 * move between fields in both areas.
 */
@Composable
private fun penjualanScaffold(state: PenjualanState, viewModel: PenjualanViewModel, discAkhirFocusRequester: FocusRequester, cashFocusRequester: FocusRequester, noHpFocusRequester: FocusRequester, showPpobPanel: Boolean, isWideScreen: State<Boolean>, showPpobSheet: MutableState<Boolean>, showPaymentSheet: MutableState<Boolean>, snackbarHostState: SnackbarHostState, onBack: () -> Unit, customerFocusRequester: FocusRequester, simpanFocusRequester: FocusRequester, cetakFocusRequester: FocusRequester, pendingFocusRequester: FocusRequester, hargaFocusRequester: FocusRequester, discFocusRequester: FocusRequester, historyFocusRequester: FocusRequester, isDesktop: Boolean, kodeFocusRequester: FocusRequester, qtyFocusRequester: FocusRequester, satuanFocusRequester: FocusRequester, cardFocusRequester: FocusRequester, bankFocusRequester: FocusRequester, noKartuFocusRequester: FocusRequester, serviceTFV: MutableState<TextFieldValue>, showScanner: MutableState<Boolean>, showCustomerScanner: MutableState<Boolean>) {
    val cashFocusRequester2 = cashFocusRequester
    val showPpobPanel2 = showPpobPanel
    // A transparent container lets the background drawn behind the scaffold show through.
    Scaffold(
        topBar = { penjualanTopBar(state, viewModel, discAkhirFocusRequester, cashFocusRequester2, noHpFocusRequester, showPpobPanel2, isWideScreen, showPpobSheet) },
        bottomBar = { penjualanBottomBar(state, isWideScreen, showPaymentSheet) },
        snackbarHost = { penjualanSnackbarHost(snackbarHostState, state) },
        containerColor = Color.Transparent,
        content = { paddingValues ->
            penjualanContent(state, viewModel, onBack, noHpFocusRequester, customerFocusRequester, discAkhirFocusRequester, cashFocusRequester2, simpanFocusRequester, cetakFocusRequester, pendingFocusRequester, hargaFocusRequester, discFocusRequester, historyFocusRequester, isDesktop, showPpobPanel2, kodeFocusRequester, qtyFocusRequester, satuanFocusRequester, cardFocusRequester, bankFocusRequester, noKartuFocusRequester, isWideScreen, serviceTFV, showScanner, showCustomerScanner, paddingValues)
        }
    )
}

@Composable
private fun ColumnScope.customerSheetContent(viewModel: PenjualanViewModel) {
    val viewModel2 = viewModel
    // The method reference is remembered per view model so CustomerScreen gets the same close
    // callback across recompositions.
    val onCloseCustomer = remember(viewModel2, { viewModel2::dismissCustomerSheet })
    CustomerScreen(onCloseCustomer, false)
}

/**
 * The comparison is strict: a total of exactly 200000.0 still shows "Ya, Batalkan".
 */
@Composable
private fun RowScope.voidConfirmLabel(preview: VoidPreviewData) {
    // Totals above 200000 go through verification before the void is done
    Text(if (preview.total > 200000.0) "Lanjut Verifikasi" else "Ya, Batalkan")
}

@Composable
private fun voidConfirmButton(viewModel: PenjualanViewModel, preview: VoidPreviewData) {
    val viewModel2 = viewModel
    // Keyed only on the view model, so the click lambda survives recompositions; the preview is
    // read by the label, not captured here, so a new preview needs no new lambda.
    val onConfirmVoid = remember(viewModel2, { { confirmVoid(viewModel2) } })
    TextButton(
        onClick = onConfirmVoid,
        content = { voidConfirmLabel(preview) }
    )
}

@Composable
private fun voidBackButton(viewModel: PenjualanViewModel) {
    val viewModel2 = viewModel
    val onCancelVoid = remember(viewModel2, { viewModel2::cancelVoid })
    TextButton(onClick = onCancelVoid, content = { Text("Batal") })
}

@Composable
private fun voidReasonLabel(preview: VoidPreviewData) {
    // Only an exact, case-sensitive "VOID" gets the plain label; every other voidType gets the
    // draft wording.
    Text("Alasan " + (if (preview.voidType == "VOID") "Pembatalan" else "Pembatalan Draft"), fontWeight = FontWeight.Bold)
}
