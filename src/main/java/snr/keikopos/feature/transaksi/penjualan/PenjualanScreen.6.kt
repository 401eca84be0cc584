package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList

// Content of the history bottom sheet on mobile layouts.
@Composable fun ColumnScope.PenjualanHistoryMobileSheetContent(state: PenjualanState, viewModel: PenjualanViewModel, historyFocusRequester: FocusRequester, onDismiss: () -> Unit) {
    // Selecting or reprinting a history entry dispatches its action before closing the sheet.
    // Search, export, sync, date, category and cancel actions leave the sheet open. The list is
    // made focusable and tied to historyFocusRequester so the caller can move focus into it;
    // without focusable() the requester would have no focus target here.
    PenjualanHistoryList(
        transactions = state.historyList,
        onTransactionClick = {
            viewModel.onAction(PenjualanAction.SelectHistory(it))
            onDismiss()
        },
        // Closing the sheet also clears the current transaction.
        onDismiss = {
            resetTransaction(viewModel)
            onDismiss()
        },
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(historyFocusRequester)
            .focusable(),
        onReprint = {
            viewModel.onAction(PenjualanAction.ReprintHistory(it))
            onDismiss()
        },
        onSearch = { viewModel.onAction(PenjualanAction.ChangeHistorySearch(it)) },
        onExport = { viewModel.onAction(PenjualanAction.ExportHistory(it)) },
        onSync = { viewModel.onAction(PenjualanAction.RefreshHistory) },
        isFromServer = state.historySourceIsServer,
        selectedDate = state.historyDateFilter,
        dateOptions = state.historyDateOptions,
        onDateSelect = { viewModel.onAction(PenjualanAction.ChangeHistoryDateOffset(it)) },
        startDate = state.historyStartDate,
        endDate = state.historyEndDate,
        onStartDateChange = { viewModel.onAction(PenjualanAction.ChangeHistoryStartDate(it)) },
        onEndDateChange = { viewModel.onAction(PenjualanAction.ChangeHistoryEndDate(it)) },
        searchQuery = state.historySearchQuery,
        onClearSearch = { viewModel.onAction(PenjualanAction.ClearHistorySearch) },
        selectedCategory = state.historySearchCategory,
        onSearchCategorySelect = { viewModel.onAction(PenjualanAction.SelectHistorySearchCategory(it)) },
        searchCategories = state.historySearchCategories,
        transactionDetails = state.historyDetails,
        onCancelTransaction = { viewModel.onAction(PenjualanAction.CancelHistoryTransaction(it)) }
    )
}
