/*
 * Lays out the sales screen on a Material 3 Scaffold with four parts: a top bar whose action row
 * depends on the layout width, a bottom summary bar shown only in the narrow layout, a snackbar
 * host coloured by the current toast level, and a body that shows the history list, the landscape
 * form or the portrait form. Everything shown is read from the PenjualanState passed in. Actions
 * either call PenjualanViewModel or write MutableState holders owned by the caller. The focus
 * requesters come from the caller, and the same instances reach the top bar, the key handler and
 * the forms, so an action in one area can move focus into another.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CustomToastSnackbar
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.models.VoidPreviewData

/**
 * The action row is chosen again on every recomposition. When the layout switches between wide and
 * narrow, the branch that leaves composition drops its remembered lambdas, and they are built
 * afresh if that branch comes back.
 */
@Composable
private fun penjualanTopBar(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    isWideScreen: State<Boolean>,
    showPpobSheet: MutableState<Boolean>,
    showPpobPanel: Boolean
) {
    CommonTopBarGradient {
        // The container is transparent so the gradient from CommonTopBarGradient shows through.
        TopAppBar(
            title = { penjualanTopBarTitle(state) },
            navigationIcon = {
                penjualanTopBarNavigation(state, viewModel)
            },
            actions = {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Only the wide layout gets the focus requesters; portrait actions work
                    // through callbacks.
                    if (isWideScreenLayout(isWideScreen)) {
                        PenjualanLandscapeActions(
                            state = state,
                            viewModel = viewModel,
                            discAkhirFocusRequester = discAkhirFocusRequester,
                            cashFocusRequester = cashFocusRequester,
                            noHpFocusRequester = noHpFocusRequester
                        )
                    } else {
                        // Keyed on nothing, so this lambda keeps the showPpobSheet instance from
                        // the first composition and PenjualanPortraitActions gets the same lambda
                        // on every recomposition.
                        val showPpobAction = remember { { setShowPpobSheet(showPpobSheet, true) } }
                        // Keyed on viewModel so the lambda is rebuilt if a different view model
                        // instance is passed.
                        val openPendingAction = remember(viewModel) { { openPendingList(viewModel) } }
                        // In the narrow layout, turning history on leaves the portrait form in
                        // place but hides the sticky summary, because penjualanStickySummary
                        // checks showHistory.
                        val toggleHistoryAction = remember(viewModel) { { toggleHistory(viewModel) } }
                        // showHistory is passed as a plain value, so these actions recompose when
                        // it flips, while the three callbacks stay the same instances.
                        PenjualanPortraitActions(
                            showPpobPanel = showPpobPanel,
                            showPpobSheet = showPpobAction,
                            openPendingList = openPendingAction,
                            toggleHistory = toggleHistoryAction,
                            showHistory = state.showHistory
                        )

                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
    }
}

/**
 * Fills the scaffold's bottom bar. When the condition fails nothing is emitted, so this bar takes
 * no height below the content.
 */
@Composable
private fun penjualanStickySummary(
    state: PenjualanState,
    isWideScreen: State<Boolean>,
    showPaymentSheet: MutableState<Boolean>
) {
    // The sticky summary shows only in the narrow layout and hides while the history list is
    // shown.
    if (!isWideScreenLayout(isWideScreen) && !state.showHistory) {
        // Remembered inside the if, so the lambda is forgotten whenever the summary is hidden
        // (wide layout or history shown). When the summary reappears, the lambda is rebuilt and
        // captures the showPaymentSheet holder passed at that time.
        val showPaymentAction = remember { { setShowPaymentSheet(showPaymentSheet, true) } }

        StickySummary(
            state = state,
            showPaymentSheet = showPaymentAction
        )
    }
}

/**
 * The level is read from the state of the latest recomposition and is not stored with the
 * snackbar. A toast already on screen therefore takes the new colour if toastLevel changes while
 * it is shown.
 */
@Composable
private fun penjualanSnackbarHost(
    snackbarHostState: SnackbarHostState,
    state: PenjualanState
) {
    // SnackbarHost shows one snackbar at a time from snackbarHostState; the lambda only decides
    // how that snackbar is drawn.
    SnackbarHost(
        snackbarHostState
    ) { data ->
        CustomToastSnackbar(data, state.toastLevel)
    }
}

/**
 * Runs on every edit of the service field, so the service name follows each keystroke. Typing
 * "PUL" one letter at a time hands on "P", then "PU", then "PUL", not only a finished choice.
 */
private fun penjualanServiceChanged(
    viewModel: PenjualanViewModel,
    serviceTFV: MutableState<TextFieldValue>,
    newValue: TextFieldValue
) {
    // The field is updated first, then the raw typed text is passed on as the service name.
    setServiceTFV(serviceTFV, newValue)
    onServiceSelect(
        viewModel = viewModel,
        serviceName = newValue.text
    )
}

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
        // The handler receives only the noHp, customer, final discount, cash, save, print,
        // pending, price and line discount requesters. The kode, qty, satuan, card, bank, card
        // number and history requesters are not passed to it.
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
                    onImportFromInternal = remember(viewModel) { { editHistoryAndDismiss(viewModel, viewModel::toggleHistory, it) } },
                    onHapus = remember(viewModel) { { viewModel.deleteHistory(it) } },
                    onShowToko = remember(viewModel) { { viewModel.toggleShowToko(it) } },
                    sourceIsServer = state.historySourceIsServer,
                    dateFilter = state.historyDateFilter,
                    dateOptions = state.historyDateOptions,
                    onSetDateFilter = remember(viewModel) { { viewModel.onHistoryDateFilterChange(it) } },
                    customStartDate = state.historyStartDate,
                    customEndDate = state.historyEndDate,
                    onSetCustomStartDate = remember(viewModel) { { viewModel.onHistoryStartDateChange(it) } },
                    onSetCustomEndDate = remember(viewModel) { { viewModel.onHistoryEndDateChange(it) } },
                    searchQuery = state.historySearchQuery,
                    onSetSearchQuery = remember(viewModel) { { viewModel.onHistorySearchQueryChange(it) } },
                    searchCategory = state.historySearchCategory,
                    onSetSearchCategory = remember(viewModel) { { viewModel.onHistorySearchCategoryChange(it) } },
                    searchCategories = state.historySearchCategories,
                    historyDetails = state.historyDetails,
                    onToggleDetail = remember(viewModel) { { viewModel.toggleHistoryDetail(it) } },
                    onTransactionClick = remember(viewModel) { { applyHistoryAndDismiss(viewModel, viewModel::toggleHistory, it) } },
                    onDismiss = remember(viewModel) { { viewModel.toggleHistory() } },
                    onExport = remember(viewModel) { { viewModel.exportHistory() } },
                    onCancelTransaction = remember(viewModel) { { viewModel.cancelHistoryTransaction(it) } },
                )
            } else {
                // The remembered lambdas capture the MutableState holders, not their values, so
                // writes always reach the current serviceTFV and scanner flags. That holds only
                // while the caller passes the same holder instances, because the no-key remember
                // never refreshes them.
                PenjualanLandscapeContent(state = state, viewModel = viewModel,
                    isDesktop = isDesktop, showPpobPanel = showPpobPanel,
                    serviceTfv = serviceTFV.value,
                    onServiceTfvChange = remember(viewModel) { { tfv: TextFieldValue -> penjualanServiceChanged(viewModel, serviceTFV, tfv) } },
                    kodeFr = kodeFocusRequester, qtyFr = qtyFocusRequester,
                    hargaFr = hargaFocusRequester, discFr = discFocusRequester, satuanFr = satuanFocusRequester,
                    customerFr = customerFocusRequester, discAkhirFr = discAkhirFocusRequester,
                    noHpFr = noHpFocusRequester, cardFr = cardFocusRequester, bankFr = bankFocusRequester, noKartuFr = noKartuFocusRequester,
                    cashFr = cashFocusRequester, simpanFr = simpanFocusRequester, cetakFr = cetakFocusRequester, pendingFr = pendingFocusRequester,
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

/**
 * The top bar and the content get the same discount, cash and phone focus requesters, so focus can
 * move between fields in both areas.
 */
@Composable
fun penjualanScaffold(state: PenjualanState, viewModel: PenjualanViewModel, discAkhirFocusRequester: FocusRequester, cashFocusRequester: FocusRequester, noHpFocusRequester: FocusRequester, showPpobPanel: Boolean, isWideScreen: State<Boolean>, showPpobSheet: MutableState<Boolean>, showPaymentSheet: MutableState<Boolean>, snackbarHostState: SnackbarHostState, onBack: () -> Unit, customerFocusRequester: FocusRequester, simpanFocusRequester: FocusRequester, cetakFocusRequester: FocusRequester, pendingFocusRequester: FocusRequester, hargaFocusRequester: FocusRequester, discFocusRequester: FocusRequester, historyFocusRequester: FocusRequester, isDesktop: Boolean, kodeFocusRequester: FocusRequester, qtyFocusRequester: FocusRequester, satuanFocusRequester: FocusRequester, cardFocusRequester: FocusRequester, bankFocusRequester: FocusRequester, noKartuFocusRequester: FocusRequester, serviceTFV: MutableState<TextFieldValue>, showScanner: MutableState<Boolean>, showCustomerScanner: MutableState<Boolean>) {
    // A transparent container lets the background drawn behind the scaffold show through.
    Scaffold(
        topBar = { penjualanTopBar(state, viewModel, discAkhirFocusRequester, cashFocusRequester, noHpFocusRequester, isWideScreen, showPpobSheet, showPpobPanel) },
        bottomBar = { penjualanStickySummary(state, isWideScreen, showPaymentSheet) },
        snackbarHost = { penjualanSnackbarHost(snackbarHostState, state) },
        containerColor = Color.Transparent,
        content = { paddingValues ->
            PenjualanScreenBody(state, viewModel, onBack, noHpFocusRequester, customerFocusRequester, discAkhirFocusRequester, cashFocusRequester, simpanFocusRequester, cetakFocusRequester, pendingFocusRequester, hargaFocusRequester, discFocusRequester, historyFocusRequester = historyFocusRequester, isDesktop = isDesktop, showPpobPanel = showPpobPanel, kodeFocusRequester = kodeFocusRequester, qtyFocusRequester = qtyFocusRequester, satuanFocusRequester = satuanFocusRequester, cardFocusRequester = cardFocusRequester, bankFocusRequester = bankFocusRequester, noKartuFocusRequester = noKartuFocusRequester, isWideScreen = isWideScreen, serviceTFV = serviceTFV, showScanner = showScanner, showCustomerScanner = showCustomerScanner, innerPadding = paddingValues)
        }
    )
}

/**
 * Declared as a ColumnScope extension, so it can be called only from a column scope such as a
 * sheet's content block. The second argument to CustomerScreen is always false here.
 */
@Composable
fun ColumnScope.customerSheetContent(viewModel: PenjualanViewModel) {
    // The method reference is remembered per view model so CustomerScreen gets the same close
    // callback across recompositions.
    val onCloseCustomer = remember(viewModel) { viewModel::dismissCustomerSheet }
    CustomerScreen(onCloseCustomer, false)
}

/**
 * The comparison is strict: a total of exactly 200000.0 still shows "Ya, Batalkan".
 */
@Composable
private fun RowScope.voidConfirmLabel(preview: VoidPreviewData) {
    // Totals above 200000 go through verification before the void is done
    Text(if (preview.total > VOID_SUPERVISOR_LIMIT) "Lanjut Verifikasi" else "Ya, Batalkan")
}

/**
 * The label compares against the same VOID_SUPERVISOR_LIMIT that the view model's
 * voidOrAskSupervisor uses. For a total of 250000 the button reads "Lanjut Verifikasi", and when
 * voidOrAskSupervisor handles that total it stores the supervisor details instead of voiding at
 * once.
 */
@Composable
fun voidConfirmButton(viewModel: PenjualanViewModel, preview: VoidPreviewData) {
    // Keyed only on the view model, so the click lambda survives recompositions; the preview is
    // read by the label, not captured here, so a new preview needs no new lambda.
    val onConfirmVoid = remember(viewModel) { { confirmVoid(viewModel) } }
    // TextButton's content slot runs in RowScope, which is why voidConfirmLabel is declared as a
    // RowScope extension and can be called here.
    TextButton(
        onClick = onConfirmVoid,
        content = { voidConfirmLabel(preview) }
    )
}

/**
 * cancelVoid clears historyVoidPreview and voidReason, which ends the history void flow without
 * logging anything.
 */
@Composable
fun voidBackButton(viewModel: PenjualanViewModel) {
    val onCancelVoid = remember(viewModel) { viewModel::cancelVoid }
    TextButton(onClick = onCancelVoid, content = { Text("Batal") })
}

/**
 * The view model sets voidType to "DRAFT" for pending sales and to "VOID" otherwise, so a pending
 * sale shows "Alasan Pembatalan Draft".
 */
@Composable
fun voidReasonLabel(preview: VoidPreviewData) {
    // Only an exact, case-sensitive "VOID" gets the plain label; every other voidType gets the
    // draft wording.
    Text("Alasan " + (if (preview.voidType == "VOID") "Pembatalan" else "Pembatalan Draft"), fontWeight = FontWeight.Bold)
}
