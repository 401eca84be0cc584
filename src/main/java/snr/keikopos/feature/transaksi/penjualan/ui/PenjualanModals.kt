/*
 * Compose dialogs and a history list for the sales screen: pickers for goods, customers, prepaid
 * and postpaid products and pending sales, plus a postpaid bill view, change display, pending
 * confirmation, cart item editing and sales history. Most pickers go through SearchPickDialog,
 * which holds the query text, runs the supplied search on each change and shows a loading, empty
 * or clickable row state. Every modal returns early when its visibility flag is false, so the
 * caller owns the shown state, and the close or pick callbacks are where it must be cleared. Edit
 * inputs, filters and opened details are also held by the caller; these composables only render
 * values and report changes through callbacks.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.icons.*
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.focus.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.dp
import snr.keikopos.*
import snr.keikopos.db.entities.*
import snr.keikopos.global.*
import snr.keikopos.models.*

private val Gap = Arrangement.spacedBy(8.dp)

/**
 * Formats a number without a trailing ".0", so 2.0 becomes "2" while 2.5 stays "2.5".
 */
private fun num(v: Double) = v.toString().removeSuffix(".0")

/**
 * True when any field contains the query, ignoring case; an empty query is contained in every
 * string, so a blank search keeps every item.
 */
private fun matches(query: String, vararg fields: String) = fields.any { it.contains(query, ignoreCase = true) }

@Composable
private fun SpacedRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // Puts children in a row with the shared 8dp gap, centered vertically.
    Row(modifier, Gap, Alignment.CenterVertically, content)
}

@Composable
private fun ModalDialog(
    title: String, onDismiss: () -> Unit, dismissText: String?, confirm: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // With a null dismissText there is no dismiss button, but onDismissRequest still calls
    // onDismiss when the user taps outside the dialog or presses back.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirm,
        dismissButton = dismissText?.let { { TextButton(onDismiss) { Text(it) } } },
        title = { Text(title) },
        text = { Column(Modifier, Gap, content = content) }
    )
}

@Composable
private fun <T> SearchPickDialog(
    title: String, onClose: () -> Unit, onPick: (T) -> Unit, search: (String) -> List<T>, isLoading: Boolean = false,
    message: String? = null, header: (@Composable () -> Unit)? = null, row: @Composable (T) -> Unit
) {
    // The query lives only while the dialog is in composition; because callers return early when
    // hidden, reopening a picker starts with an empty query.
    var query by remember { mutableStateOf("") }
    // The search runs during composition and again whenever the query or the search lambda
    // changes, and it must return its list directly; the query is trimmed first, so "  abc "
    // searches for "abc".
    val rows = remember(query, search) { search(query.trim()) }
    // The confirm slot is empty because picking happens by clicking a row; onPick does not close
    // the dialog, so the caller decides whether to hide it.
    ModalDialog(title, onClose, "Tutup", {}) {
        // A custom header replaces the built-in search field, so the query stays empty and search
        // always receives an empty string.
        if (header != null) header() else CommonCompactOutlinedInput(query, { query = it }, "Cari", Modifier.fillMaxWidth())
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when {
            // Loading wins over both the rows and the empty message, so stale rows are hidden
            // while isLoading is true.
            isLoading -> Text("Memuat...")
            rows.isEmpty() -> Text("Tidak ada data")
            else -> LazyColumn {
                items(rows) { item ->
                    Box(Modifier.clickable { onPick(item) }.padding(6.dp)) { row(item) }
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
private fun PickRow(title: String, subtitle: String, trailing: String, modifier: Modifier = Modifier) {
    SpacedRow(modifier) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            // A blank subtitle is left out rather than shown as an empty line.
            if (subtitle.isNotBlank()) Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
        Text(trailing)
    }
}

@Composable
fun FindBarangModal(visible: Boolean, selectedLokasi: String, onClose: () -> Unit, onSelect: (BarangEntity) -> Unit) {
    if (!visible) return
    val repo = LocalRepositorySwitcher.current.barangRepository
    // Results depend on both the typed query and the selected location, so a different location
    // gives a different list for the same query.
    SearchPickDialog("Cari Barang", onClose, onSelect, { repo.search(it, selectedLokasi) }) {
        PickRow(it.nama, it.kode, formatCurrency(it.harga))
    }
}

@Composable
fun FindCustomerModal(visible: Boolean, onClose: () -> Unit, onSelect: (CustomerEntity) -> Unit) {
    if (!visible) return
    val repo = LocalRepositorySwitcher.current.customerRepository
    SearchPickDialog("Cari Customer", onClose, onSelect, { repo.search(it) }) {
        // Missing kode, alamat or telp values are dropped before joining; if all are null the
        // subtitle is blank and PickRow hides it, and the trailing text is empty.
        PickRow(it.nama, listOfNotNull(it.kode, it.alamat, it.telp).joinToString(" · "), "")
    }
}

@Composable
private fun PrepaidPickDialog(
    title: String, list: List<MopulPrepaidItem>, isLoading: Boolean, message: String?,
    onClose: () -> Unit, onSelect: (MopulPrepaidItem) -> Unit
) {
    // Filters the already loaded list in memory by description, code and operator, so no request
    // is made while typing.
    SearchPickDialog(title, onClose, onSelect, { q -> list.filter { matches(q, it.description, it.code, it.operator) } }, isLoading, message) {
        PickRow(it.description, "${it.code} · ${it.operator}", formatCurrency(it.price))
    }
}

@Composable
fun FindMopulPriceModal(visible: Boolean, onClose: () -> Unit, onSelect: (MopulPrepaidItem) -> Unit) {
    if (!visible) return
    val repo = LocalRepositorySwitcher.current.ppobRepository
    // The state starts as null, meaning still loading, and the fetch runs once each time the modal
    // enters composition; runCatching turns a thrown error into a failed Result instead of letting
    // it escape.
    val prices by produceState<Result<List<MopulPrepaidItem>>?>(null) { value = runCatching { repo.getPrepaidPrices(null) } }
    // An exception without a message falls back to its toString so the user still sees something.
    val error = prices?.exceptionOrNull()?.run { message ?: toString() }
    // A failure gives an empty list, so the error text appears above "Tidak ada data"; loading
    // ends as soon as prices is no longer null.
    PrepaidPickDialog("Harga PPOB", prices?.getOrNull().orEmpty(), prices == null, error, onClose, onSelect)
}

@Composable
fun MopulPrepaidListModal(visible: Boolean, list: List<MopulPrepaidItem>, onSelect: (MopulPrepaidItem) -> Unit, onClose: () -> Unit, isLoading: Boolean) {
    // Loading state comes from the caller and there is never an error message here.
    if (visible) PrepaidPickDialog("Pilih Produk", list, isLoading, null, onClose, onSelect)
}

@Composable
fun MopulPostpaidListModal(visible: Boolean, list: List<MopulPostpaidItem>, onSelect: (MopulPostpaidItem) -> Unit, onClose: () -> Unit, isLoading: Boolean) {
    if (!visible) return
    // Matches on name and code only; the trailing text shows the fee, for example "Admin "
    // followed by the formatted fee.
    SearchPickDialog("Pilih Produk Pascabayar", onClose, onSelect, { q -> list.filter { matches(q, it.name, it.code) } }, isLoading) {
        PickRow(it.name, it.code, "Admin ${formatCurrency(it.fee)}")
    }
}

@Composable
fun MopulPostpaidDetailModal(
    visible: Boolean, item: MopulPostpaidBill?, onCheckStatus: () -> Unit, onPay: () -> Unit, onClose: () -> Unit, isProcessing: Boolean
) {
    // A null bill hides the dialog even when visible is true.
    if (!visible || item == null) return
    ModalDialog("Tagihan ${item.code}", onClose, "Tutup", {
        // Both actions are disabled while processing, while the "Tutup" dismiss button stays
        // enabled.
        TextButton(onCheckStatus, enabled = !isProcessing) { Text("Cek Status") }
        Button(onPay, enabled = !isProcessing) { Text("Bayar") }
    }) {
        listOf(
            "Nama" to item.name, "No. Pelanggan" to item.customerNo, "Periode" to item.period,
            "Nominal" to formatCurrency(item.nominal), "Admin" to formatCurrency(item.admin),
            "Total" to formatCurrency(item.price), "Status" to item.status
        ).forEach { (label, value) ->
            Row {
                Text(label, Modifier.weight(1f))
                // Only the row whose label is exactly "Total" is bold, so renaming that label
                // removes the emphasis.
                Text(value, fontWeight = if (label == "Total") FontWeight.Bold else null)
            }
        }
        if (isProcessing) LinearProgressIndicator()
    }
}

@Composable
fun ChangeModal(visible: Boolean, onDismiss: () -> Unit, changeAmount: Double, dialogFocusRequester: FocusRequester) {
    // There is no dismiss button; the OK button carries the focus requester, which the caller
    // requests once the dialog is shown so keyboard confirmation lands on it.
    if (!visible) return
    // A Button ignores a lone Enter key-up, so the sale's Enter cannot close this.
    ModalDialog("Kembalian", onDismiss, null, { Button(onDismiss, Modifier.focusRequester(dialogFocusRequester)) { Text("OK") } }) {
        Text(formatCurrency(changeAmount), style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun PendingSaveConfirmModal(show: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit, isSaving: Boolean) {
    if (!show) return
    // The confirm button is disabled while saving so the pending save cannot be triggered twice,
    // and "Batal" stays available.
    ModalDialog("Pending", onDismiss, "Batal", { Button(onConfirm, enabled = !isSaving) { Text("Ya, Pending") } }) {
        Text("Simpan sebagai pending?")
        if (isSaving) LinearProgressIndicator()
    }
}

@Composable
fun EditItemModal(
    show: Boolean, item: CartItem?,
    editQtyInput: String, editHargaInput: String, editDiscountInput: String, editSatuanInput: String, editLokasiInput: String,
    availableDiscount: Double, availableSatuan: List<String>, availableLokasi: List<String>,
    onQtyChange: (String) -> Unit, onHargaChange: (String) -> Unit, onDiscountChange: (String) -> Unit,
    onSatuanChange: (String) -> Unit, onLokasiChange: (String) -> Unit, onConfirm: () -> Unit, onDismiss: () -> Unit
) {
    // Every field is controlled by the caller's strings, and pressing Enter in any text input
    // calls onConfirm, so Enter saves the edit just like "Simpan".
    if (!show || item == null) return
    ModalDialog(item.nama, onDismiss, "Batal", { Button(onConfirm) { Text("Simpan") } }) {
        Text(item.kode, style = MaterialTheme.typography.bodySmall)
        CommonCompactOutlinedInput(editQtyInput, onQtyChange, "Qty", onEnter = onConfirm)
        CommonCompactOutlinedInput(editHargaInput, onHargaChange, "Harga", onEnter = onConfirm)
        CommonCompactOutlinedInput(editDiscountInput, onDiscountChange, "Disc %", onEnter = onConfirm)
        // Shows the automatic discount through num, so 5.0 appears as "Diskon otomatis: 5 %".
        Text("Diskon otomatis: ${num(availableDiscount)} %", style = MaterialTheme.typography.bodySmall)
        CommonDropdown("Satuan", editSatuanInput, availableSatuan, onSatuanChange)
        CommonDropdown("Lokasi", editLokasiInput, availableLokasi, onLokasiChange)
    }
}

@Composable
private fun HistoryFilterRow(
    dateFilter: String, dateOptions: List<String>, onDateFilterChange: (String) -> Unit,
    startDate: String, endDate: String, onStartDateChange: (String) -> Unit, onEndDateChange: (String) -> Unit,
    searchQuery: String, onSearchQueryChange: (String) -> Unit,
    searchCategory: String, onSearchCategoryChange: (String) -> Unit, searchCategories: List<String>
) {
    SpacedRow {
        CommonDropdown("Tanggal", dateFilter, dateOptions, onDateFilterChange, Modifier.weight(1f))
        // The date range inputs appear only for the "Custom" option; the format is only hinted in
        // the labels and nothing here parses or checks it.
        if (dateFilter == "Custom") {
            CommonCompactOutlinedInput(startDate, onStartDateChange, "Dari (yyyy-MM-dd)", Modifier.weight(1f))
            CommonCompactOutlinedInput(endDate, onEndDateChange, "Sampai (yyyy-MM-dd)", Modifier.weight(1f))
        }
    }
    SpacedRow {
        CommonDropdown("Kategori", searchCategory, searchCategories, onSearchCategoryChange, Modifier.weight(1f))
        CommonCompactOutlinedInput(searchQuery, onSearchQueryChange, "Cari", Modifier.weight(2f))
        // The clear button appears only while there is a query and resets it by sending an empty
        // string.
        if (searchQuery.isNotEmpty()) IconButton({ onSearchQueryChange("") }) { Icon(Icons.Default.Close, "Hapus pencarian") }
    }
}

@Composable
fun PendingListModal(
    visible: Boolean, list: List<PenjualanEntity>, onSelect: (Int) -> Unit, onClose: () -> Unit, sourceIsServer: Boolean,
    dateFilter: String, dateOptions: List<String>, onDateFilterChange: (String) -> Unit,
    startDate: String, endDate: String, onStartDateChange: (String) -> Unit, onEndDateChange: (String) -> Unit,
    searchQuery: String, onSearchQueryChange: (String) -> Unit,
    searchCategory: String, onSearchCategoryChange: (String) -> Unit, searchCategories: List<String>
) {
    if (!visible) return
    val title = "Daftar Pending" + if (sourceIsServer) " (Toko)" else ""
    // The search lambda ignores its argument and returns the list as given, because filtering is
    // done by the caller through the header's callbacks; a pick passes on only the entity's id.
    SearchPickDialog(title, onClose, { onSelect(it.id) }, { list }, header = {
        HistoryFilterRow(dateFilter, dateOptions, onDateFilterChange, startDate, endDate, onStartDateChange, onEndDateChange,
            searchQuery, onSearchQueryChange, searchCategory, onSearchCategoryChange, searchCategories)
    }) {
        // A null customer name is shown as "-".
        PickRow(it.noTrx, "${it.tanggal} · ${it.namaCustomer ?: "-"}", formatCurrency(it.grandTotal))
    }
}

@Composable
fun PenjualanHistoryList(
    historyList: List<PenjualanEntity>, onCetak: (Int) -> Unit, onRefresh: () -> Unit, modifier: Modifier = Modifier,
    onPreview: (Int) -> Unit, onImportFromInternal: (Int) -> Unit, onHapus: (Int) -> Unit, onShowToko: (Boolean) -> Unit,
    sourceIsServer: Boolean, dateFilter: String, dateOptions: List<String>, onSetDateFilter: (String) -> Unit,
    customStartDate: String, customEndDate: String, onSetCustomStartDate: (String) -> Unit, onSetCustomEndDate: (String) -> Unit,
    searchQuery: String, onSetSearchQuery: (String) -> Unit, searchCategory: String, onSetSearchCategory: (String) -> Unit,
    searchCategories: List<String>, historyDetails: Map<Int, List<PenjualanDetailEntity>>, onToggleDetail: (Int) -> Unit,
    onTransactionClick: (Int) -> Unit, onDismiss: () -> Unit, onExport: () -> Unit, onCancelTransaction: (Int) -> Unit
) {
    // Each label is paired with a callback that receives the transaction id, which keeps the
    // button row below a simple loop.
    val actions = listOf(
        "Detail" to onToggleDetail, "Cetak" to onCetak, "Preview" to onPreview,
        "Edit" to onImportFromInternal, "Hapus" to onHapus, "Void" to onCancelTransaction
    )
    Column(modifier.padding(12.dp), Gap) {
        SpacedRow {
            Text("Riwayat Penjualan", Modifier.weight(1f))
            Text("Toko")
            Switch(sourceIsServer, onShowToko)
            TextButton(onRefresh) { Text("Refresh") }
            TextButton(onExport) { Text("Export") }
            TextButton(onDismiss) { Text("Tutup") }
        }
        HistoryFilterRow(dateFilter, dateOptions, onSetDateFilter, customStartDate, customEndDate, onSetCustomStartDate, onSetCustomEndDate,
            searchQuery, onSetSearchQuery, searchCategory, onSetSearchCategory, searchCategories)
        // The empty message sits above the list, which then renders no rows.
        if (historyList.isEmpty()) Text("Belum ada transaksi")
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by id, so ids in historyList must be unique or the list throws.
            items(historyList, key = { it.id }) { h ->
                Column(Modifier.clickable { onTransactionClick(h.id) }.padding(6.dp)) {
                    PickRow(h.noTrx, "${h.tanggal} · ${h.namaCustomer ?: "-"} · ${h.status}", formatCurrency(h.grandTotal))
                    Row {
                        actions.forEach { (label, action) ->
                            if (label != "Void" || h.status != "VOID") TextButton({ action(h.id) }) { Text(label) }
                        }
                    }
                    // Details show only for ids present in historyDetails, which the caller fills
                    // or clears in response to the Detail action.
                    historyDetails[h.id]?.forEach { d ->
                        val line = "${num(d.qty)} ${d.satuan.orEmpty()} x ${formatCurrency(d.harga)}"
                        PickRow(d.nama, line, formatCurrency(d.subTotal), Modifier.padding(start = 16.dp))
                    }
                }
                // The divider is outside the clickable column, so clicks on it do not open the
                // transaction.
                HorizontalDivider()
            }
        }
    }
}
