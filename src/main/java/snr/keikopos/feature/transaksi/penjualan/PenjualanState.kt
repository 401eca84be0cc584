/*
 * Holds every value the sales screen shows as one immutable data class. That covers cart lines,
 * line editor inputs, payment inputs, dialog flags, history filters and results, void and
 * supervisor data and PPOB lists, plus the pending toast and focus request. PenjualanViewModel
 * replaces the whole object with copy on each change. The totals are computed from the cart and
 * the discount text each time they are read, not stored. Inputs are kept as the text the user
 * typed and become numbers through parseNumber only when needed.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.db.entities.*
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.*

data class PenjualanState(
    // Cart and its entry fields
    val cartItems: List<CartItem> = emptyList(), val kodeInput: String = "", val customerKodeInput: String = "",
    val selectedCustomer: CustomerEntity? = null, val selectedLokasi: String = "",
    val availableLokasi: List<String> = emptyList(),
    // The sale or draft the cart was loaded from; saving replaces it
    val sourceId: Int? = null,
    // Line editor (EditItemModal, and the inline fields of the current line)
    val isEditItemVisible: Boolean = false, val editItemIndex: Int = -1, val editQtyInput: String = "",
    val editHargaInput: String = "", val editDiscountInput: String = "", val editSatuanInput: String = "",
    val editLokasiInput: String = "", val autoDisc: Double = 0.0, val availableSatuan: List<SatuanEntity> = emptyList(),
    val authState: AuthState = AuthState(),
    // Payment
    val discAkhirInput: String = "", val cashInput: String = "", val isCardPayment: Boolean = false,
    val cardInput: String = "", val bankInput: String = "", val noKartuInput: String = "", val isSaving: Boolean = false,
    val showChangeModal: Boolean = false, val lastChange: Double = 0.0, val showUnderpaidConfirmation: Boolean = false,
    val pendingPrint: Boolean = false, val showUpgradeDialog: Boolean = false, val upgradeMessage: String? = null,
    // Modals
    val isFindBarangVisible: Boolean = false, val isFindCustomerVisible: Boolean = false,
    val isAddCustomerVisible: Boolean = false, val isPendingSaveVisible: Boolean = false,
    val isPendingVisible: Boolean = false, val pendingList: List<PenjualanEntity> = emptyList(),
    // History
    val showHistory: Boolean = false, val historyList: List<PenjualanEntity> = emptyList(),
    val historyDetails: Map<Int, List<PenjualanDetailEntity>> = emptyMap(), val historySourceIsServer: Boolean = false,
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Kemarin", "7 Hari", "30 Hari", "Custom"),
    val historyStartDate: String = "", val historyEndDate: String = "", val historySearchQuery: String = "",
    val historySearchCategory: String = "No Transaksi",
    val historySearchCategories: List<String> = listOf("No Transaksi", "Customer", "Status"),
    val receiptPreview: String? = null,
    // Void
    val isConfirmCancelVisible: Boolean = false, val confirmCancelShouldClose: Boolean = false,
    val showVoidReasonDialog: Boolean = false, val voidPreview: VoidPreviewData? = null,
    val voidReasons: List<VoidReasonEntity> = emptyList(), val voidReason: String = "", val voidError: String? = null,
    val historyVoidPreview: VoidPreviewData? = null, val showSupervisorPinDialog: Boolean = false,
    val supervisorVoidOriginal: VoidPreviewData? = null, val supervisorVoidReason: String = "",
    val supervisorPinInput: String = "", val supervisorPinError: String = "",
    // PPOB
    val noHp: String = "", val selectedService: String = "", val isFindMopulVisible: Boolean = false,
    val isPrepaidListVisible: Boolean = false, val prepaidList: List<MopulPrepaidItem> = emptyList(),
    val isFetchingPrepaidList: Boolean = false, val isPostpaidListVisible: Boolean = false,
    val postpaidList: List<MopulPostpaidItem> = emptyList(), val isFetchingPostpaidList: Boolean = false,
    val isPostpaidDetailVisible: Boolean = false, val selectedPostpaidItem: MopulPostpaidBill? = null,
    val isMopulProcessing: Boolean = false,
    // Feedback and focus
    val toastMessage: String? = null, val toastLevel: ToastLevel = ToastLevel.Info,
    val focusRequesterTarget: FocusTarget = FocusTarget.None
) {
    // A line whose subTotal is null counts as 0, so lines of 15000, null and 5000 give 20000.0.
    val subTotal: Double get() = cartItems.sumOf { it.subTotal ?: 0.0 }
    // parseNumber treats every dot as a thousands separator and the comma as the decimal mark.
    // "10.000" gives 10000.0, "2,5" gives 2.5, "1.5" gives 15.0 and an empty input gives 0.0.
    val discAkhir: Double get() = parseNumber(discAkhirInput)
    // Never negative: a subtotal of 50000 with a final discount of 60000 gives 0.0, not -10000.0.
    val totalBayar: Double get() = (subTotal - discAkhir).coerceAtLeast(0.0)

    // The view model sets a target to ask for focus, and consumeFocus sets it back to None. The
    // reset matters because state is a mutableStateOf with structural equality. Writing an equal
    // state again triggers no recomposition, so a target left in place could not be requested a
    // second time.
    enum class FocusTarget { None, Kode, Qty, Harga, Disc, Satuan, Cash, Card, Bank, NoKartu, Customer, DiscAkhir, NoHp, Simpan, Cetak, Pending, History }

    companion object {
        val ppobServices = listOf("PULSA", "DATA", "TOKEN PLN", "PLN PASCABAYAR", "BPJS", "PDAM")
        /**
         * openPpobPrices checks membership in this set: these three services load the postpaid
         * product list, and every other service loads prepaid prices.
         */
        val postpaidServices = setOf("PLN PASCABAYAR", "BPJS", "PDAM")
    }
}

// Reads an input such as "12.500" or "12500,5" as a number; anything unreadable is 0.
fun parseNumber(input: String): Double =
    input.replace(".", "").replace(",", ".").filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0
