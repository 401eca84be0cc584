/*
 * Builds the sales screen in Compose around one PenjualanViewModel. The screen reads
 * viewModel.state and sends every user action back through view model methods, so the view model
 * owns the transaction while this code keeps only UI-local values: sheet and scanner visibility
 * flags, focus requesters and the hoisted service text field value. Effects keyed on state fields
 * turn view model requests into UI work: a focus target becomes a requestFocus call, a toast
 * message becomes a snackbar, and a new total becomes the cash input. Most dialogs and modals are
 * composed after the main content and shown by their own state flag. Void flows run from a cancel
 * confirmation to a reason dialog, or, for history entries, to a supervisor step when the state
 * carries supervisorVoidOriginal.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.hardware.ReceiptService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import kotlinx.coroutines.delay
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.transaksi.penjualan.PenjualanState.FocusTarget.*
import snr.keikopos.feature.transaksi.penjualan.ui.FindBarangModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindCustomerModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindMopulPriceModal
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPostpaidDetailModal
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPostpaidListModal
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPrepaidListModal
import snr.keikopos.feature.transaksi.penjualan.ui.PendingListModal
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonDialog
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.platform
import snr.keikopos.util.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.models.VoidPreviewData
import androidx.compose.foundation.focusable
import androidx.compose.ui.focus.focusRequester
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList

// Obtains the sales view model and keeps it across recompositions,
// recreating it when the repository switcher or session manager changes.
@Composable
fun rememberPenjualanViewModel(): PenjualanViewModel {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    return remember(repositorySwitcher, sessionManager) {
        // A new ReceiptService is created only when the remember block runs again, so the service
        // lives exactly as long as the remembered view model it belongs to.
        PenjualanViewModel(repositorySwitcher, sessionManager, ReceiptService())
    }
}

@Composable
fun PenjualanScreen(
    onBack: () -> Unit,
    viewModel: PenjualanViewModel = rememberPenjualanViewModel()
) {
    // All rendering below reads from this one state value; nothing here changes it directly, and
    // every change goes through a viewModel method.
    val state = viewModel.state
    val isWideScreen by AppState.isWideScreenState
    // The platform name is lowercased and checked once, then remembered. For example, "Desktop"
    // becomes "desktop" and "Java 17" becomes "java 17", and both give true. Any name without
    // either substring gives false.
    val isDesktop = remember { platform.name.lowercase().let { it.contains("desktop") || it.contains("java") } }

    // This snackbar host is passed to penjualanScaffold, so the toast effect below and the
    // scaffold's snackbar display use the same host.
    val snackbarHostState = remember { SnackbarHostState() }

    // Back is always intercepted. With items in the cart it opens the cancel confirmation through
    // confirmCancel(true). Only an empty cart leaves the screen at once through onBack.
    BackHandler(true) {
        if (state.cartItems.isNotEmpty()) viewModel.confirmCancel(true)
        else onBack()
    }

    // Focus Requesters
    val kodeFocusRequester = remember { FocusRequester() }
    val qtyFocusRequester = remember { FocusRequester() }
    val hargaFocusRequester = remember { FocusRequester() }
    val discFocusRequester = remember { FocusRequester() }
    val satuanFocusRequester = remember { FocusRequester() }
    val cashFocusRequester = remember { FocusRequester() }
    val customerFocusRequester = remember { FocusRequester() }
    val discAkhirFocusRequester = remember { FocusRequester() }
    val noHpFocusRequester = remember { FocusRequester() }
    val cardFocusRequester = remember { FocusRequester() }
    val bankFocusRequester = remember { FocusRequester() }
    val noKartuFocusRequester = remember { FocusRequester() }
    val simpanFocusRequester = remember { FocusRequester() }
    val cetakFocusRequester = remember { FocusRequester() }
    val pendingFocusRequester = remember { FocusRequester() }
    // dialogFocusRequester is attached to the change modal. historyFocusRequester is attached to
    // the history list, both in the mobile sheet below and in whatever the scaffold builds with
    // it.
    val dialogFocusRequester = remember { FocusRequester() }
    val historyFocusRequester = remember { FocusRequester() }

    // BottomSheet States
    val ppobSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Both sheets skip the partially expanded stop, so they open fully or not at all.
    val paymentSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This sheet state is used only by the add-customer sheet below.
    val dialogSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // These visibility flags are local UI state, not view model state. They are passed to
    // penjualanScaffold so it can open the sheets, and each sheet's dismiss clears its own flag
    // here.
    val showPpobSheet = remember { mutableStateOf(false) }
    val showPaymentSheet = remember { mutableStateOf(false) }

    // Scanner States
    val showScanner = remember { mutableStateOf(false) }
    // The scaffold sets these flags to open a scanner. The scanner dialogs further down clear them
    // on dismiss or after a code is found.
    val showCustomerScanner = remember { mutableStateOf(false) }

    // TFV (TextFieldValue) hoisted untuk selectedService agar selalu sinkron
    val serviceTFVState = remember { mutableStateOf(TextFieldValue(state.selectedService)) }
    // Writes through this delegate go into serviceTFVState, which PpobSheetContent and the
    // scaffold also receive, so every editor of the service field shares one TextFieldValue.
    var serviceTFV by serviceTFVState

    // Reset cursor ke akhir setiap kali state berubah dari luar
    LaunchedEffect(state.selectedService) {
        // The value is replaced only when its text differs from the view model's, so the cursor is
        // kept while the user types. When selectedService changes from outside, for example to
        // "PLN", the field becomes "PLN" with the cursor at TextRange(3), the end of the text.
        if (serviceTFV.text != state.selectedService) {
            serviceTFV = TextFieldValue(state.selectedService, TextRange(state.selectedService.length))
        }
    }

    // Auto focus on Kode Barang when a hardware keyboard is available
    LaunchedEffect(Unit) {
        // Runs once when the screen first enters composition. Without a hardware keyboard, no
        // starting field is targeted.
        if (AppState.isHardwareKeyboardAvailable) {
            viewModel.updateFocusTarget(Kode)
        }
    }

    // Auto focus on Change Modal Dialog
    LaunchedEffect(state.showChangeModal) {
        // The payment sheet is closed first. The 100 ms pause gives the change modal time to be
        // composed before its focus requester is used.
        if (state.showChangeModal) {
            showPaymentSheet.value = false
            delay(100)
            dialogFocusRequester.requestFocus()
        }
    }

    // Central focus management
    LaunchedEffect(state.focusRequesterTarget) {
        // Focus is only moved when a hardware keyboard is present. The else branch covers None and
        // any target that has no requester here.
        if (AppState.isHardwareKeyboardAvailable) {
            when (state.focusRequesterTarget) {
                Kode -> kodeFocusRequester.requestFocus()
                Qty -> qtyFocusRequester.requestFocus()
                Harga -> hargaFocusRequester.requestFocus()
                Disc -> discFocusRequester.requestFocus()
                Satuan -> satuanFocusRequester.requestFocus()
                Cash -> cashFocusRequester.requestFocus()
                Card -> cardFocusRequester.requestFocus()
                Bank -> bankFocusRequester.requestFocus()
                NoKartu -> noKartuFocusRequester.requestFocus()
                Customer -> customerFocusRequester.requestFocus()
                DiscAkhir -> discAkhirFocusRequester.requestFocus()
                NoHp -> noHpFocusRequester.requestFocus()
                Simpan -> simpanFocusRequester.requestFocus()
                Cetak -> cetakFocusRequester.requestFocus()
                Pending -> pendingFocusRequester.requestFocus()
                History -> {
                    // The history list may have only just been composed, for example when the
                    // mobile sheet opens. The pause lets its focusRequester attach before focus is
                    // requested.
                    delay(100)
                    historyFocusRequester.requestFocus()
                }

                else -> {}
            }
        }

        // Any target other than None is consumed, even when no hardware keyboard is present. The
        // effect restarts only when its key changes, so the target has to be handed back before
        // the same field can be requested again.
        if (state.focusRequesterTarget != PenjualanState.FocusTarget.None) {
            viewModel.consumeFocus()
        }
    }

    // Sync Toast
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            // showSnackbar suspends until the snackbar is gone, and only then is the toast
            // consumed. If toastMessage changes first, the effect restarts and the running call is
            // cancelled before consumeToast is reached.
            snackbarHostState.showSnackbar(it)
            viewModel.consumeToast()
        }
    }

    // Auto-sync for Cash payments
    LaunchedEffect(state.totalBayar) {
        // For cash payments, every change of totalBayar overwrites the cash input. For example, a
        // total of 25000 replaces whatever was typed with formatInputNumber(25000), so the default
        // payment is exact. Card payments leave the cash input alone.
        if (!state.isCardPayment) {
            viewModel.onCashInputChange(formatInputNumber(state.totalBayar))
        }
    }

    val navigator = LocalNavigator.current
    val sessionManager = LocalSessionManager.current

    // The PPOB panel is offered only when the iak API key is neither null nor blank. The key is
    // read through SessionManager.getInstance() on each recomposition.
    val showPpobPanel = !SessionManager.getInstance().iakApiKey.isNullOrBlank()

    // ── PPOB BottomSheet ──
    if (showPpobSheet.value) {
        // The sheet is only composed while its flag is true, so open is passed as true and closing
        // is done by clearing the flag in onDismiss.
        CommonManagedModalBottomSheet(
            true,
            onDismiss = { showPpobSheet.value = false },
            sheetState = ppobSheetState
        ) {
            PpobSheetContent(state, viewModel, noHpFocusRequester, serviceTFVState)
        }
    }

    // ── PAYMENT BottomSheet ──
    if (showPaymentSheet.value) {
        CommonManagedModalBottomSheet(
            true,
            onDismiss = { showPaymentSheet.value = false },
            sheetState = paymentSheetState
        ) {
            // this is the sheet's ColumnScope. It is passed on so the payment content can lay
            // itself out inside the sheet's column.
            PaymentSheetContent(state, viewModel, isDesktop, discAkhirFocusRequester,
                bankFocusRequester, noKartuFocusRequester, cardFocusRequester, cashFocusRequester,
                simpanFocusRequester, cetakFocusRequester, pendingFocusRequester, this)
        }
    }

    // ── MOBILE HISTORY BottomSheet ──
    if (!isWideScreen && state.showHistory) {
        // On narrow screens, history is shown in this sheet while state.showHistory is true, and
        // dismissing it toggles that flag back. On wide screens this sheet is never composed.
        PenjualanHistoryMobileSheet(
            state = state,
            viewModel = viewModel,
            onDismiss = { viewModel.toggleHistory() },
            historyFocusRequester = historyFocusRequester
        )
    }

    // ── MAIN CONTENT ──
    CommonGradientBackground(
        modifier = Modifier.fillMaxSize()
    ) {
        // The wide-screen State object itself is passed, rather than its value, so the scaffold
        // reads it on its own. The local sheet and scanner flags are passed as MutableState so the
        // scaffold can open them.
        penjualanScaffold(
            state, viewModel, discAkhirFocusRequester, cashFocusRequester, noHpFocusRequester,
            showPpobPanel, AppState.isWideScreenState, showPpobSheet, showPaymentSheet,
            snackbarHostState, onBack, customerFocusRequester,
            simpanFocusRequester, cetakFocusRequester, pendingFocusRequester,
            hargaFocusRequester, discFocusRequester,
            historyFocusRequester,
            isDesktop, kodeFocusRequester, qtyFocusRequester,
            satuanFocusRequester, cardFocusRequester, bankFocusRequester,
            noKartuFocusRequester,
            serviceTFVState, showScanner, showCustomerScanner
        )
    }

    // The change amount shown is state.lastChange. Closing goes through closeChangeModal, which
    // controls state.showChangeModal.
    if (state.showChangeModal) {
        snr.keikopos.feature.transaksi.penjualan.ui.ChangeModal(
            visible = true,
            onDismiss = { viewModel.closeChangeModal() },
            changeAmount = state.lastChange,
            dialogFocusRequester = dialogFocusRequester
        )
    }

    // ── Pending Save Modal ──
    snr.keikopos.feature.transaksi.penjualan.ui.PendingSaveConfirmModal(
        show = state.isPendingSaveVisible,
        onConfirm = viewModel::confirmPendingSave,
        onDismiss = viewModel::closePendingSave,
        isSaving = state.isSaving
    )

    // Visibility comes from the first argument. The selected item goes to
    // onBarangSelectedFromModal, and the current selectedLokasi is passed along with it.
    FindBarangModal(
        state.isFindBarangVisible,
        state.selectedLokasi,
        viewModel::closeFindBarang,
        viewModel::onBarangSelectedFromModal
    )

    FindCustomerModal(
        state.isFindCustomerVisible,
        viewModel::closeFindCustomer,
        viewModel::addSelectedCustomer
    )

    // ── Add Customer Sheet ──
    if (state.isAddCustomerVisible) {
        // The sheet is half the width on wide screens, through widthFraction 0.5f. Its dismiss
        // goes to dismissCustomerSheet rather than a local flag.
        CommonResponsiveSheet(
            true,
            onDismissRequest = viewModel::dismissCustomerSheet,
            sheetState = dialogSheetState,
            isWideScreen = isWideScreen,
            widthFraction = 0.5f
        ) {
            customerSheetContent(viewModel)
        }
    }

    // The price finder and the prepaid list both report a choice through selectPrepaidItem, so
    // both paths reach the same handler.
    FindMopulPriceModal(
        state.isFindMopulVisible,
        viewModel::closeFindMopul,
        viewModel::selectPrepaidItem
    )

    MopulPrepaidListModal(
        state.isPrepaidListVisible,
        state.prepaidList,
        viewModel::selectPrepaidItem,
        onClose = viewModel::closePrepaidList,
        isLoading = state.isFetchingPrepaidList
    )

    // The postpaid flow is a chain: choosing from this list calls onPostpaidSelected, and the
    // detail modal below then offers status checking and payment for state.selectedPostpaidItem.
    MopulPostpaidListModal(
        state.isPostpaidListVisible,
        state.postpaidList,
        viewModel::onPostpaidSelected,
        viewModel::closePostpaidList,
        state.isFetchingPostpaidList
    )

    MopulPostpaidDetailModal(
        state.isPostpaidDetailVisible,
        state.selectedPostpaidItem,
        viewModel::checkPostpaidStatus,
        viewModel::payPostpaid,
        viewModel::closePostpaidDetail,
        state.isMopulProcessing
    )

    // The pending list is given the same history date filter, range, search query and category
    // fields and callbacks as the history list. A filter changed in either one therefore shows up
    // in the other.
    PendingListModal(
        state.isPendingVisible,
        state.pendingList,
        viewModel::applyPending,
        viewModel::closePendingList,
        state.historySourceIsServer,
        state.historyDateFilter,
        state.historyDateOptions,
        viewModel::onHistoryDateFilterChange,
        state.historyStartDate,
        state.historyEndDate,
        viewModel::onHistoryStartDateChange,
        viewModel::onHistoryEndDateChange,
        state.historySearchQuery,
        viewModel::onHistorySearchQueryChange,
        state.historySearchCategory,
        viewModel::onHistorySearchCategoryChange,
        state.historySearchCategories
    )

    // ── Confirm Cancel Dialog ──
    if (state.isConfirmCancelVisible) {
        // This branch is reached only through callers other than the back handler, because back
        // with an empty cart leaves directly. Confirming resets the transaction and closes the
        // dialog, then leaves the screen only when state.confirmCancelShouldClose is set.
        if (state.cartItems.isEmpty()) {
            CommonDialog(
                title = "Konfirmasi Batal",
                message = "Batalkan Transaksi ini?",
                onConfirm = {
                    viewModel.resetTransaction()
                    viewModel.closeConfirmCancel()
                    if (state.confirmCancelShouldClose) {
                        onBack()
                    }
                },
                onPrimary = { viewModel.closeConfirmCancel() },
                onDismiss = viewModel::closeConfirmCancel,
                confirmText = "Ya Batalkan",
                primaryText = "Tidak",
                secondaryText = "Tutup"
            )
        } else {
            // The item count is the number of cart lines, not a quantity total. Null subtotals
            // count as 0.0: subtotals of 10000.0, null and 5000.0 give 3 items and a total of
            // 15000.0.
            val itemCount = state.cartItems.size
            val cartTotal = state.cartItems.sumOf { it.subTotal ?: 0.0 }
            CommonDialog(
                title = "Batalkan Transaksi?",
                message = "Cart berisi $itemCount item (${formatCurrency(cartTotal)}). Transaksi ini akan tercatat sebagai void log.",
                onConfirm = {
                    viewModel.closeConfirmCancel()
                    viewModel.showVoidReason()
                },
                onPrimary = { viewModel.closeConfirmCancel() },
                onDismiss = viewModel::closeConfirmCancel,
                confirmText = "Ya, Catat Void",
                primaryText = "Kembali",
                secondaryText = "Tutup"
            )
        }
    }

    // ── Kurang Bayar Confirmation Modal ──
    if (state.showUnderpaidConfirmation) {
        // The three choices map to three handlers. "Ya" pays the rest by card, "Lanjut Simpan"
        // saves anyway, and dismiss or "Batal" cancels.
        CommonDialog(
            title = "Kurang Bayar",
            message = "Jumlah Bayar kurang dari Total. Bayar sisanya dengan kartu?",
            confirmText = "Ya",
            primaryText = "Lanjut Simpan",
            secondaryText = "Batal",
            onConfirm = viewModel::handleUnderpaidYes,
            onPrimary = viewModel::handleUnderpaidNo,
            onDismiss = viewModel::handleUnderpaidCancel
        )
    }

    // ── Upgrade Plan Dialog ──
    if (state.showUpgradeDialog) {
        // A null upgradeMessage falls back to the fixed text. On confirm, a null navigator skips
        // the push, and any exception from pushing is swallowed, so the dialog is cleared in every
        // case.
        CommonDialog(
            title = "Batas Paket Tercapai",
            message = state.upgradeMessage ?: "Batas paket tercapai untuk paket Anda.",
            confirmText = "Upgrade",
            primaryText = "Tutup",
            secondaryText = "Batal",
            onConfirm = {
                try { navigator?.push(SettingScreen()) } catch (e: Exception) {}
                viewModel.clearUpgradeDialog()
            },
            onPrimary = { viewModel.clearUpgradeDialog() },
            onDismiss = { viewModel.clearUpgradeDialog() }
        )
    }

    // getOrNull gives a null item when editItemIndex is outside the cart, for example -1 or past
    // the last line. mapNotNull drops units whose satuan is null.
    snr.keikopos.feature.transaksi.penjualan.ui.EditItemModal(
        show = state.isEditItemVisible,
        item = state.cartItems.getOrNull(state.editItemIndex),
        editQtyInput = state.editQtyInput,
        editHargaInput = state.editHargaInput,
        editDiscountInput = state.editDiscountInput,
        editSatuanInput = state.editSatuanInput,
        editLokasiInput = state.editLokasiInput,
        availableDiscount = state.autoDisc,
        availableSatuan = state.availableSatuan.mapNotNull { it.satuan },
        availableLokasi = state.availableLokasi,
        onQtyChange = viewModel::onEditQtyChange,
        onHargaChange = viewModel::onEditHargaChange,
        onDiscountChange = viewModel::onEditDiscountChange,
        onSatuanChange = viewModel::onEditSatuanChange,
        onLokasiChange = viewModel::onEditLokasiChange,
        onConfirm = viewModel::saveEditItem,
        onDismiss = viewModel::closeEditItem
    )

    // ── Authorization Dialog ──
    snr.keikopos.feature.shared.AuthorizationDialog(
        state = state.authState,
        onUserSelected = viewModel::onAuthUserSelected,
        onPasswordChange = viewModel::onAuthPasswordChange,
        onConfirm = viewModel::confirmAuth,
        onDismiss = viewModel::closeAuth
    )

    // ── Void Reason Dialog ──
    if (state.showVoidReasonDialog) {
        // The dialog needs both showVoidReasonDialog and a non-null voidPreview. If the flag is
        // set while the preview is null, nothing is shown.
        val preview = state.voidPreview
        if (preview != null) {
            AlertDialog(
                onDismissRequest = viewModel::closeVoidReason,
                title = {
                    Text(
                        "Batalkan Transaksi",
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.error
                    )
                },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            "Void ${preview.noTrx} (${preview.totalItem} item, ${snr.keikopos.global.formatCurrency(preview.total)})",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Reasons with a null nama appear as empty options, so the option list
                        // always has one entry per void reason.
                        snr.keikopos.global.CommonDropdown(
                            label = "Alasan Void*",
                            value = state.voidReason,
                            options = state.voidReasons.map { it.nama ?: "" },
                            onValueChange = viewModel::onVoidReasonChange
                        )
                        // The error is read twice, once for this check and once for the text
                        // below. The !! depends on the property keeping its value between the two
                        // reads.
                        if (state.voidError != null) {
                            Text(state.voidError!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                        }
                        Text(
                            "Transaksi ini tidak bisa di-resume, dibatalkan dengan void reason DAN void log.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                },
                confirmButton = {
                    snr.keikopos.global.CommonButton(
                        text = "[Ya, Void]",
                        onClick = viewModel::confirmVoidWithReason,
                        variant = snr.keikopos.global.ButtonVariant.Outline,
                        color = MaterialTheme.colorScheme.error
                    )
                },
                dismissButton = {
                    snr.keikopos.global.CommonButton(
                        text = "[Kembali]",
                        onClick = viewModel::closeVoidReason,
                        variant = snr.keikopos.global.ButtonVariant.Outline,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            )
        }
    }

    // ── Supervisor PIN Dialog ──
    if (state.showSupervisorPinDialog) {
        // Shown while showSupervisorPinDialog is true. The transaction summary and the requested
        // reason appear only when supervisorVoidOriginal is non-null and supervisorVoidReason is
        // not blank.
        AlertDialog(
            onDismissRequest = viewModel::closeSupervisorPin,
            title = {
                Text(
                    "PIN Supervisor",
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Tampilkan info transaksi yang di-void
                    state.supervisorVoidOriginal?.let { info ->
                        Text(
                            "Void ${info.noTrx} (${info.totalItem} item, ${snr.keikopos.global.formatCurrency(info.total)})",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Tampilkan alasan void yang diminta
                    if (state.supervisorVoidReason.isNotBlank()) {
                        Text(
                            "Alasan: ${state.supervisorVoidReason}",
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Text(
                        "Masukkan PIN supervisor yang memiliki akses:",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // isPassword hides the typed PIN. Each change goes straight to
                    // onSupervisorPinChange.
                    snr.keikopos.global.CommonInputField(
                        value = state.supervisorPinInput,
                        onValueChange = viewModel::onSupervisorPinChange,
                        label = "PIN Supervisor*",
                        isPassword = true
                    )
                    if (state.supervisorPinError.isNotBlank()) {
                        Text(
                            state.supervisorPinError,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            },
            confirmButton = {
                snr.keikopos.global.CommonButton(
                    text = "[Verifikasi]",
                    onClick = viewModel::confirmSupervisorPin
                )
            },
            dismissButton = {
                snr.keikopos.global.CommonButton(
                    text = "[Batal]",
                    onClick = viewModel::closeSupervisorPin,
                    variant = snr.keikopos.global.ButtonVariant.Outline,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        )
    }

    // ── INTEGRATED BARCODE SCANNER FOR PENJUALAN ──
    if (showScanner.value) {
        // The flag is cleared before the code is handled, so the scanner closes even if adding the
        // product fails.
        snr.keikopos.feature.tools.scanner.ScannerDialog(
            onDismiss = { showScanner.value = false },
            onCodeFound = { code ->
                showScanner.value = false
                handleProductBarcode(viewModel, showScanner, code)
            }
        )
    }

    // ── CUSTOMER SCANNER FOR PENJUALAN ──
    if (showCustomerScanner.value) {
        snr.keikopos.feature.tools.scanner.ScannerDialog(
            onDismiss = { showCustomerScanner.value = false },
            onCodeFound = { code ->
                showCustomerScanner.value = false
                handleCustomerBarcode(viewModel, showCustomerScanner, code)
            }
        )
    }

    // Always composed. It draws nothing unless historyVoidPreview is set.
    HistoryVoidDialog(state, viewModel)

    // The receipt text is shown in a monospace font so its fixed-width columns line up.
    state.receiptPreview?.let { receipt ->
        AlertDialog(
            onDismissRequest = viewModel::closeReceiptPreview,
            title = { Text("Preview Struk", fontWeight = FontWeight.Bold) },
            text = { Text(receipt, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) },
            confirmButton = { snr.keikopos.global.CommonButton(text = "Tutup", onClick = viewModel::closeReceiptPreview) }
        )
    }
}

// Void of a history sale or draft: its preview and reason, then above Rp 200.000 the supervisor's PIN.
@Composable
private fun HistoryVoidDialog(state: PenjualanState, viewModel: PenjualanViewModel) {
    // The early return makes the whole dialog depend on historyVoidPreview. A null preview means
    // nothing is drawn.
    val preview = state.historyVoidPreview ?: return
    // The presence of supervisorVoidOriginal switches every slot of the same dialog from the
    // reason step to the supervisor step. Dismissing then closes only the PIN step through
    // closeSupervisorPin instead of cancelling the void.
    val needsPin = state.supervisorVoidOriginal != null
    AlertDialog(
        onDismissRequest = if (needsPin) viewModel::closeSupervisorPin else viewModel::cancelVoid,
        title = { voidReasonLabel(preview) },
        text = { if (needsPin) SupervisorPinSection(state, viewModel) else VoidPreviewContent(preview, state, viewModel) },
        confirmButton = { if (needsPin) SupervisorPinConfirmButton(viewModel) else voidConfirmButton(viewModel, preview) },
        dismissButton = { if (needsPin) SupervisorPinDismissButton(viewModel) else voidBackButton(viewModel) }
    )
}

/**
 * Callers compose this only when the sheet should be visible, which is why open is fixed to true.
 * The sheet state is remembered per appearance, so each opening starts fully expanded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PenjualanHistoryMobileSheet(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    onDismiss: () -> Unit,
    historyFocusRequester: FocusRequester,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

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
    // Each edit updates the shared TextFieldValue and the view model together. When the screen's
    // effect later sees selectedService, the texts already match, so the cursor the user placed is
    // kept.
    var serviceTFV by serviceTFVState
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 32.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        PpobContent(
            state = state,
            viewModel = viewModel,
            serviceTFV = serviceTFV,
            onServiceTFVChange = { serviceTFV = it; viewModel.onServiceSelect(it.text) },
            noHpFocusRequester = noHpFocusRequester,
        )
    }
}

// Summary of the transaction or draft to be voided, followed by the reason input.
@Composable
private fun VoidPreviewContent(
    preview: VoidPreviewData,
    state: PenjualanState,
    viewModel: PenjualanViewModel
) {
    // Customer is listed only when namaCustomer is neither null nor blank. Transaction number,
    // total and item count are always shown.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // Only the exact voidType "VOID" is labelled "Transaksi". Any other value, including null,
        // is labelled "Draft".
        Text("${if (preview.voidType == "VOID") "Transaksi" else "Draft"}: ${preview.noTrx}")
        Text("Total: ${formatCurrency(preview.total)}")
        Text("Item: ${preview.totalItem}")
        if (!preview.namaCustomer.isNullOrBlank()) { Text("Customer: ${preview.namaCustomer}") }
        HorizontalDivider()
        // remember(viewModel) keeps the same callback instance across recompositions for as long
        // as the view model is unchanged.
        CommonCompactOutlinedInput(
            value = state.voidReason, onValueChange = remember(viewModel) { viewModel::onVoidReasonChange },
            label = "Alasan* (min 3 karakter)", modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun SupervisorPinConfirmButton(viewModel: PenjualanViewModel) {
    // Confirming runs the supervisor check in the view model. Whether the dialog closes depends on
    // the state it produces.
    TextButton(
        onClick = { viewModel.confirmSupervisorPin() }
    ) { Text("Konfirmasi") }
}

@Composable
private fun SupervisorPinDismissButton(viewModel: PenjualanViewModel) {
    // Cancelling closes only the supervisor step. The callback instance is remembered for as long
    // as the view model stays the same.
    TextButton(onClick = remember(viewModel) { viewModel::closeSupervisorPin }) { Text("Batal") }
}

// Supervisor verification content shown when voiding a large transaction.
@Composable
private fun SupervisorPinSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel
) {
    // Any supervisorPinError is shown above the input and disappears once the view model sets it
    // blank.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Void transaksi > Rp 200.000 membutuhkan verifikasi supervisor."
        )
        if (state.supervisorPinError.isNotBlank()) {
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
    // Order matters: the scanned code must be in the kode input before addFromKodeInput runs,
    // because the add works from that input.
    viewModel.onKodeInputChange(barcode); viewModel.addFromKodeInput(); showScanner.value = false
}

private fun handleCustomerBarcode(viewModel: PenjualanViewModel, showCustomerScanner: MutableState<Boolean>, barcode: String) {
    // Same order as for products: the customer code is set first, then added from the input, then
    // the scanner flag is cleared.
    viewModel.onCustomerKodeChange(barcode); viewModel.addCustomerFromKodeInput(); showCustomerScanner.value = false
}

fun applyHistoryAndDismiss(viewModel: PenjualanViewModel, onDismiss: () -> Unit, id: Int) {
    // The history entry is applied to the view model before the sheet is dismissed.
    viewModel.applyHistory(id); onDismiss()
}

fun editHistoryAndDismiss(viewModel: PenjualanViewModel, onDismiss: () -> Unit, id: Int) {
    // The history entry is opened for editing before the sheet is dismissed.
    viewModel.editHistory(id); onDismiss()
}

// Content of the history bottom sheet on mobile layouts.
@Composable fun ColumnScope.PenjualanHistoryMobileSheetContent(state: PenjualanState, viewModel: PenjualanViewModel, historyFocusRequester: FocusRequester, onDismiss: () -> Unit) {
    // Printing, applying and importing also close the sheet after calling the view model. Preview,
    // delete, export, refresh, cancel and the filter callbacks leave it open.
    PenjualanHistoryList(
        historyList = state.historyList,
        onTransactionClick = { applyHistoryAndDismiss(viewModel, onDismiss, it) },
        // Closing the sheet also clears the current transaction.
        onDismiss = {
            resetTransaction(viewModel)
            onDismiss()
        },
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(historyFocusRequester)
            .focusable(),
        onCetak = {
            viewModel.reprintOffline(it)
            onDismiss()
        },
        onSetSearchQuery = { viewModel.onHistorySearchQueryChange(it) },
        onExport = { viewModel.exportHistory() },
        onRefresh = { viewModel.loadHistory() },
        sourceIsServer = state.historySourceIsServer,
        dateFilter = state.historyDateFilter,
        dateOptions = state.historyDateOptions,
        onSetDateFilter = { viewModel.onHistoryDateFilterChange(it) },
        customStartDate = state.historyStartDate,
        customEndDate = state.historyEndDate,
        onSetCustomStartDate = { viewModel.onHistoryStartDateChange(it) },
        onSetCustomEndDate = { viewModel.onHistoryEndDateChange(it) },
        searchQuery = state.historySearchQuery,
        searchCategory = state.historySearchCategory,
        onSetSearchCategory = { viewModel.onHistorySearchCategoryChange(it) },
        searchCategories = state.historySearchCategories,
        historyDetails = state.historyDetails,
        onCancelTransaction = { viewModel.cancelHistoryTransaction(it) },
        onPreview = { viewModel.previewReceipt(it) },
        onImportFromInternal = { editHistoryAndDismiss(viewModel, onDismiss, it) },
        onHapus = { viewModel.deleteHistory(it) },
        onShowToko = { viewModel.toggleShowToko(it) },
        onToggleDetail = { viewModel.toggleHistoryDetail(it) }
    )
}
