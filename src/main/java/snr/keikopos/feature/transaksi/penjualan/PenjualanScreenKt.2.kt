package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.TextFieldValue
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList

// Body of the padded content box, which picks the history list, the landscape
// layout or the portrait layout.
@Composable
private fun PenjualanScreenBody(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    onBack: () -> Unit,
    noHpFocusRequester: FocusRequester, customerFocusRequester: FocusRequester,
    discAkhirFocusRequester: FocusRequester, cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester, cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester, satuanFocusRequester: FocusRequester,
    kodeFocusRequester: FocusRequester, qtyFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester, bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    historyFocusRequester: FocusRequester,
    isDesktop: Boolean, showPpobPanel: Boolean,
    isWideScreen: State<Boolean>,
    serviceTFV: MutableState<TextFieldValue>,
    showScanner: MutableState<Boolean>, showCustomerScanner: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
    // Keyed on state, so the handler is rebuilt on every state change and always reads the current
    // state. The focus requesters are not keys: a different requester instance reaches the handler
    // only after state, viewModel or onBack changes.
    val keyHandler = remember(state, viewModel, onBack) {
        penjualanKeyHandler(state, viewModel,
            noHpFocusRequester, customerFocusRequester, discAkhirFocusRequester,
            cashFocusRequester, simpanFocusRequester, cetakFocusRequester,
            pendingFocusRequester, hargaFocusRequester, discFocusRequester, onBack)
    }
    // The preview pass runs on this Box before the focused child sees the key. Shortcuts therefore
    // fire even while a text field has focus, and a handler that returns true keeps the key from
    // reaching it.
    Box(modifier = Modifier.fillMaxSize().padding(innerPadding).onPreviewKeyEvent(keyHandler)) {
        // Responsive layout
        if (isWideScreen.value) {
            // The history list exists only in the wide layout. In portrait, showHistory is ignored
            // and the portrait content is shown.
            if (state.showHistory) {
                // Callbacks are remembered per viewModel so their instances stay the same across
                // recompositions. focusable() after focusRequester gives historyFocusRequester a
                // target; without it, requesting focus on the list has nothing to focus.
                PenjualanHistoryList(
                    historyList = state.historyList,
                    onCetak = remember(viewModel) { { viewModel.reprintOffline(it) } },
                    onRefresh = remember(viewModel) { { viewModel.loadHistory() } },
                    modifier = Modifier.fillMaxSize().focusRequester(historyFocusRequester).focusable(),
                    onPreview = remember(viewModel) { { viewModel.previewReceipt(it) } },
                    onImportFromInternal = remember(viewModel) { { viewModel.importFromInternal(it) } },
                    onHapus = remember(viewModel) { { viewModel.deleteHistory(it) } },
                    onShowToko = remember(viewModel) { { viewModel.toggleShowToko(it) } },
                    sourceIsServer = state.historySourceIsServer,
                    dateFilter = state.historyDateFilter,
                    dateOptions = state.historyDateOptions,
                    onSetDateFilter = remember(viewModel) { { viewModel.setHistoryDateFilter(it) } },
                    customStartDate = state.historyStartDate,
                    customEndDate = state.historyEndDate,
                    onSetCustomStartDate = remember(viewModel) { { viewModel.setHistoryStartDate(it) } },
                    onSetCustomEndDate = remember(viewModel) { { viewModel.setHistoryEndDate(it) } },
                    searchQuery = state.historySearchQuery,
                    onSetSearchQuery = remember(viewModel) { { viewModel.setHistorySearchQuery(it) } },
                    searchCategory = state.historySearchCategory,
                    onSetSearchCategory = remember(viewModel) { { viewModel.setHistorySearchCategory(it) } },
                    searchCategories = state.historySearchCategories,
                    historyDetails = state.historyDetails,
                    onToggleDetail = remember(viewModel) { { viewModel.toggleHistoryDetail(it) } },
                )
            } else {
                // The remembered lambdas capture the MutableState holders, not their values, so
                // writes always reach the current serviceTFV and scanner flags. That holds only
                // while the caller passes the same holder instances, because the no-key remember
                // never refreshes them.
                PenjualanLandscapeContent(state = state, viewModel = viewModel,
                    isDesktop = isDesktop, showPpobPanel = showPpobPanel,
                    serviceTfv = serviceTFV.value,
                    onServiceTfvChange = remember(viewModel) { { tfv: TextFieldValue -> onServiceTfvChange(viewModel, serviceTFV, tfv) } },
                    wKodeFr = kodeFocusRequester, wQtyFr = qtyFocusRequester,
                    wHargaFr = hargaFocusRequester, wDiskonFr = discFocusRequester, wSatuanFr = satuanFocusRequester,
                    wCustomerFr = customerFocusRequester, wDiskonCartFr = discAkhirFocusRequester,
                    wKerahkanFr = noHpFocusRequester, wNoKartuFr = cardFocusRequester, wKodeBankFr = bankFocusRequester, wNoKartuNumFr = noKartuFocusRequester,
                    rBayarFr = cashFocusRequester, rSimpanFr = simpanFocusRequester, rCetakFr = cetakFocusRequester, rPendingFr = pendingFocusRequester,
                    onOpenScanner = remember { { showScanner.value = true } },
                    onOpenCustomerScanner = remember { { showCustomerScanner.value = true } }
                )
            }
        } else {
            // Portrait mode
            PenjualanPortraitContent(
                state = state,
                viewModel = viewModel,
                kodeFocusRequester = kodeFocusRequester, qtyFocusRequester = qtyFocusRequester,
                hargaFocusRequester = hargaFocusRequester, discFocusRequester = discFocusRequester,
                satuanFocusRequester = satuanFocusRequester, customerFocusRequester = customerFocusRequester,
                cashFocusRequester = cashFocusRequester,
                onOpenScanner = remember { { showScanner.value = true } },
                onOpenCustomerScanner = remember { { showCustomerScanner.value = true } }
            )
        }
    }
}
