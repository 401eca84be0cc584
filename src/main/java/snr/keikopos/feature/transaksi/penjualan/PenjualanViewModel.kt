/*
 * Drives the sales screen by keeping one PenjualanState in a Compose mutableStateOf and replacing
 * it with a modified copy on every action. Repositories are read through repositorySwitcher on
 * each use, so whichever repository the switcher holds at call time is the one used. Most work
 * runs synchronously on the calling thread. A pending save and the PPOB calls are launched in a
 * Main-dispatcher scope, and the pending save's repository write moves to IO. Edits that need
 * authorization park the change in authAction until confirmAuth. Voids flow from showVoidReason or
 * cancelHistoryTransaction through voidOrAskSupervisor to doVoid, optionally through the
 * supervisor PIN.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.*
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.*
import snr.keikopos.data.*
import snr.keikopos.db.dataDir
import snr.keikopos.db.entities.*
import snr.keikopos.db.entities.PenjualanEntity.Companion.STATUS_LUNAS
import snr.keikopos.db.entities.PenjualanEntity.Companion.STATUS_PENDING
import snr.keikopos.db.entities.PenjualanEntity.Companion.STATUS_VOID
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.feature.transaksi.penjualan.PenjualanState.FocusTarget
import snr.keikopos.global.*
import snr.keikopos.global.ToastLevel.*
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.*
import snr.keikopos.shared.repository.*

const val VOID_SUPERVISOR_LIMIT = 200000.0

class PenjualanViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
    private val receiptService: ReceiptService
) {
    /**
     * Only update writes this, so every change is a whole new state object that Compose observes.
     */
    var state by mutableStateOf(PenjualanState())
        private set
    /**
     * With SupervisorJob, a failure in one launched job does not cancel the other jobs in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * A getter, not a stored value, so each access asks repositorySwitcher again.
     */
    private val barangRepo get() = repositorySwitcher.barangRepository
    private val penjualanRepo get() = repositorySwitcher.penjualanRepository
    private val ppob get() = repositorySwitcher.ppobRepository
    /**
     * Holds the change waiting for authorization. saveEditItem sets it, confirmAuth runs it once,
     * and closeAuth clears it.
     */
    private var authAction: (() -> Unit)? = null

    init {
        // Runs on construction, on the creating thread. With no locations, selectedLokasi starts
        // as "".
        val lokasi = barangRepo.getLokasi()
        update { copy(availableLokasi = lokasi, selectedLokasi = lokasi.firstOrNull() ?: "", voidReasons = repositorySwitcher.voidRepository.getReasons()) }
    }

    /**
     * Each call reads the current state, so consecutive updates build on one another rather than
     * on a stale copy.
     */
    private inline fun update(f: PenjualanState.() -> PenjualanState) { state = state.f() }
    private fun toast(message: String, level: ToastLevel = Info) = update { copy(toastMessage = message, toastLevel = level) }

    fun updateFocusTarget(target: FocusTarget) = update { copy(focusRequesterTarget = target) }
    fun consumeFocus() = update { copy(focusRequesterTarget = FocusTarget.None) }
    fun consumeToast() = update { copy(toastMessage = null) }

    fun onKodeInputChange(value: String) = update { copy(kodeInput = value) }
    fun onLokasiChange(value: String) = update { copy(selectedLokasi = value) }
    fun openFindBarang() = update { copy(isFindBarangVisible = true) }
    fun closeFindBarang() = update { copy(isFindBarangVisible = false) }

    fun addFromKodeInput() {
        val kode = state.kodeInput.trim()
        // toast returns Unit, so returning its result ends the method after showing the message.
        if (kode.isEmpty()) return toast("Kode barang kosong", Danger)
        addBarang(barangRepo.findByKode(kode) ?: return toast("Barang $kode tidak ditemukan", Danger))
    }

    fun onBarangSelectedFromModal(barang: BarangEntity) {
        closeFindBarang()
        addBarang(barang)
    }

    /**
     * A kode already in the cart raises that line's qty by 1 instead of adding a line, whatever
     * its unit or location. Scanning "A1" twice gives one line with qty 2.0. Either way the editor
     * inputs load for the touched line and focus returns to Kode.
     */
    private fun addBarang(b: BarangEntity) {
        val index = state.cartItems.indexOfFirst { it.kode == b.kode }
        update { copy(kodeInput = "", focusRequesterTarget = FocusTarget.Kode) }
        // A new line starts at qty 1 with the item's price, discount and unit; a blank selected
        // location becomes null.
        if (index < 0) return addLine(CartItem(b.kode, b.nama, 1.0, b.harga, b.disc, b.satuan, state.selectedLokasi.ifBlank { null }))
        update { copy(cartItems = cartItems.toMutableList().apply { this[index] = this[index].run { copy(qty = qty + 1) } }) }
        loadEditInputs(index)
    }

    private fun addLine(item: CartItem) {
        update { copy(cartItems = cartItems + item) }
        // state is read after the update, so lastIndex points at the line just added.
        loadEditInputs(state.cartItems.lastIndex)
    }

    /**
     * index must be a valid cart position, because list indexing throws otherwise. Qty and
     * discount are shown with formatQty and price with formatInputNumber, and the unit list is
     * fetched for the line's kode.
     */
    private fun loadEditInputs(index: Int) {
        val item = state.cartItems[index]
        update {
            copy(editItemIndex = index, editQtyInput = formatQty(item.qty), editHargaInput = formatInputNumber(item.harga),
                editDiscountInput = formatQty(item.disc), editSatuanInput = item.satuan ?: "", editLokasiInput = item.lokasi ?: "",
                autoDisc = item.autoDisc, availableSatuan = barangRepo.getSatuan(item.kode))
        }
    }

    fun openEditItem(index: Int) {
        loadEditInputs(index)
        update { copy(isEditItemVisible = true) }
    }

    fun closeEditItem() = update { copy(isEditItemVisible = false) }

    fun onEditQtyChange(value: String) = update { copy(editQtyInput = value) }
    fun onEditHargaChange(value: String) = update { copy(editHargaInput = value) }
    fun onEditDiscountChange(value: String) = update { copy(editDiscountInput = value) }
    fun onEditLokasiChange(value: String) = update { copy(editLokasiInput = value) }

    /**
     * Choosing a known unit replaces the price input with that unit's price; a unit not in the
     * list keeps the price already typed.
     */
    fun onEditSatuanChange(value: String) = update {
        val unit = availableSatuan.firstOrNull { it.satuan == value }
        copy(editSatuanInput = value, editHargaInput = unit?.let { formatInputNumber(it.harga) } ?: editHargaInput)
    }

    // Going under the unit's price or over the automatic discount needs authorization.
    fun saveEditItem() {
        // Example: unit price 10000, typed price 9000, discount 5 and autoDisc 0 need both "Harga"
        // and "Diskon". The authorization title is then "Otorisasi Harga & Diskon".
        val index = state.editItemIndex
        val item = state.cartItems.getOrNull(index) ?: return
        val qty = parseNumber(state.editQtyInput)
        // Unreadable text such as "abc" parses to 0 and is refused like an explicit 0.
        if (qty <= 0) return toast("Qty tidak boleh kosong atau 0", Danger)
        // The price floor is the chosen unit's price, or the line's hargaAsli when that unit is
        // not in availableSatuan.
        val unitPrice = state.availableSatuan.firstOrNull { it.satuan == state.editSatuanInput }?.harga ?: item.hargaAsli
        val harga = parseNumber(state.editHargaInput)
        val disc = parseNumber(state.editDiscountInput)
        val edited = item.copy(qty = qty, harga = harga, disc = disc, satuan = state.editSatuanInput.ifBlank { item.satuan },
            lokasi = state.editLokasiInput.ifBlank { item.lokasi }, hargaAsli = unitPrice)
        val permissions = listOfNotNull("Harga".takeIf { harga < unitPrice }, "Diskon".takeIf { disc > item.autoDisc })
        // A lambda so it can run now or after authorization. It captures index and edited as they
        // are at this moment.
        val apply = { update { copy(cartItems = cartItems.toMutableList().apply { set(index, edited) }, isEditItemVisible = false, focusRequesterTarget = FocusTarget.Kode) } }
        if (permissions.isEmpty()) return apply()
        val users = usersWith(permissions)
        authAction = apply
        // The auth dialog opens with the qualifying users and preselects the first one, or none if
        // the list is empty.
        update { copy(authState = AuthState(true, "Otorisasi ${permissions.joinToString(" & ")}", users, users.firstOrNull())) }
    }

    private fun usersWith(permissions: List<String>): List<UserEntity> {
        // A level qualifies only if it has every listed permission. With an empty list, all() is
        // true, so every level qualifies.
        val levels = repositorySwitcher.hakAksesRepository.getAllHakAkses().filter { h -> permissions.all(h::hasPermission) }.map { it.level }
        return repositorySwitcher.userRepository.getAllUsers().filter { it.level in levels }
    }

    fun onAuthUserSelected(user: UserEntity) = update { copy(authState = authState.copy(selectedUser = user, error = null)) }
    fun onAuthPasswordChange(value: String) = update { copy(authState = authState.copy(password = value, error = null)) }

    fun confirmAuth() {
        val auth = state.authState
        if (auth.selectedUser?.password != auth.password) return update { copy(authState = authState.copy(error = "Password salah")) }
        // The action is taken before closeAuth, because closeAuth sets authAction to null.
        val action = authAction
        closeAuth()
        action?.invoke()
    }

    fun closeAuth() {
        authAction = null
        update { copy(authState = AuthState()) }
    }

    fun onCustomerKodeChange(value: String) = update { copy(customerKodeInput = value) }
    fun openFindCustomer() = update { copy(isFindCustomerVisible = true) }
    fun closeFindCustomer() = update { copy(isFindCustomerVisible = false) }
    fun openAddCustomer() = update { copy(isAddCustomerVisible = true) }
    fun dismissCustomerSheet() = update { copy(isAddCustomerVisible = false) }

    fun addCustomerFromKodeInput() {
        val kode = state.customerKodeInput.trim()
        // A blank code is still looked up, and when nothing is found the message shows "(kosong)"
        // in place of the code.
        addSelectedCustomer(repositorySwitcher.customerRepository.findByKode(kode) ?: return toast("Customer ${kode.ifEmpty { "(kosong)" }} tidak ditemukan", Danger))
    }

    /**
     * Selecting a customer also fills the code input, closes the search modal and sends focus back
     * to Kode.
     */
    fun addSelectedCustomer(customer: CustomerEntity) = update { copy(selectedCustomer = customer, customerKodeInput = customer.kode, isFindCustomerVisible = false, focusRequesterTarget = FocusTarget.Kode) }

    fun onDiscAkhirChange(value: String) = update { copy(discAkhirInput = value) }
    fun onCashInputChange(value: String) = update { copy(cashInput = value) }
    fun onCardInputChange(value: String) = update { copy(cardInput = value) }
    fun onBankInputChange(value: String) = update { copy(bankInput = value) }
    fun onNoKartuInputChange(value: String) = update { copy(noKartuInput = value) }

    /**
     * Switching to card clears cash and puts the whole total on the card, so a total of 75000
     * fills cardInput with 75000. Switching back clears the card fields and puts the total in
     * cash.
     */
    fun setCardPayment(card: Boolean) = update {
        if (card) copy(isCardPayment = true, cashInput = "", cardInput = formatInputNumber(totalBayar), focusRequesterTarget = FocusTarget.Bank)
        else copy(isCardPayment = false, cardInput = "", bankInput = "", noKartuInput = "", cashInput = formatInputNumber(totalBayar))
    }

    fun saveTransaction(print: Boolean) {
        if (state.cartItems.isEmpty()) return toast("Keranjang kosong", Danger)
        // The card amount counts only while card payment is on. With a total of 100000, cash
        // "60.000" and card off, paid is 60000 and the underpaid dialog opens.
        val paid = parseNumber(state.cashInput) + if (state.isCardPayment) parseNumber(state.cardInput) else 0.0
        // pendingPrint keeps the print choice so handleUnderpaidNo can save with it later.
        if (paid < state.totalBayar) return update { copy(showUnderpaidConfirmation = true, pendingPrint = print) }
        save(print)
    }

    fun handleUnderpaidYes() = update {
        // The shortfall goes on the card: with a total of 100000 and cash 60000, cardInput becomes
        // 40000.
        copy(showUnderpaidConfirmation = false, isCardPayment = true, cardInput = formatInputNumber(totalBayar - parseNumber(cashInput)), focusRequesterTarget = FocusTarget.Bank)
    }

    /**
     * Saves despite the shortfall. header then records kembali as 0, because change is floored at
     * zero.
     */
    fun handleUnderpaidNo() {
        handleUnderpaidCancel()
        save(state.pendingPrint)
    }

    fun handleUnderpaidCancel() = update { copy(showUnderpaidConfirmation = false) }
    fun clearUpgradeDialog() = update { copy(showUpgradeDialog = false, upgradeMessage = null) }
    fun closeChangeModal() = update { copy(showChangeModal = false, focusRequesterTarget = FocusTarget.Kode) }

    private fun header(status: String) = with(state) {
        val cash = parseNumber(cashInput)
        val card = if (isCardPayment) parseNumber(cardInput) else 0.0
        // The transaction number is taken from the repository when the header is built. Change
        // example: cash 120000 and a total of 100000 give kembali 20000.
        PenjualanEntity(noTrx = penjualanRepo.nextNoTrx(), tanggal = now(), kodeCustomer = selectedCustomer?.kode, namaCustomer = selectedCustomer?.nama,
            total = subTotal, disc = discAkhir, grandTotal = totalBayar, cash = cash, card = card,
            bank = bankInput.ifBlank { null }, noKartu = noKartuInput.ifBlank { null },
            kembali = (cash + card - totalBayar).coerceAtLeast(0.0), status = status)
    }

    /**
     * A line with a null subTotal is stored with 0.0.
     */
    private fun lines() = state.cartItems.map { with(it) { PenjualanDetailEntity(kode, nama, satuan, lokasi, qty, harga, disc, subTotal ?: 0.0) } }

    private fun save(print: Boolean) {
        // On an unpaid plan, once today's sales reach the daily limit, nothing is saved and the
        // upgrade dialog opens.
        if (!Billing.isPaid && penjualanRepo.countSalesToday() >= Billing.FREE_PLAN_DAILY_SALES)
            return update { copy(showUpgradeDialog = true, upgradeMessage = "Paket gratis dibatasi ${Billing.FREE_PLAN_DAILY_SALES} penjualan per hari. Upgrade paket untuk melanjutkan.") }
        // The header is built before resetTransaction, because it reads the cart, customer and
        // payment fields that the reset clears.
        val header = header(STATUS_LUNAS)
        // Passing sourceId lets a sale or draft loaded into the cart be replaced instead of
        // duplicated.
        val id = penjualanRepo.save(header, lines(), state.sourceId)
        resetTransaction()
        // Set after the reset, because resetTransaction rebuilds the state with showChangeModal
        // false.
        update { copy(showChangeModal = true, lastChange = header.kembali) }
        if (print) reprintOffline(id)
        loadHistory()
    }

    fun openPendingSave() {
        if (state.cartItems.isEmpty()) return toast("Keranjang kosong", Danger)
        update { copy(isPendingSaveVisible = true) }
    }

    fun closePendingSave() = update { copy(isPendingSaveVisible = false) }

    /**
     * The header and lines are built on the calling thread before launching, so edits made while
     * the save runs do not change what is stored. Only the repository write moves to IO. The
     * reset, flags and toast run back on Main. The empty-cart check lives in openPendingSave, not
     * here.
     */
    fun confirmPendingSave() {
        update { copy(isSaving = true) }
        val header = header(STATUS_PENDING)
        val lines = lines()
        val replace = state.sourceId
        scope.launch {
            withContext(Dispatchers.IO) { penjualanRepo.save(header, lines, replace) }
            resetTransaction()
            update { copy(isSaving = false, isPendingSaveVisible = false) }
            toast("Transaksi ${header.noTrx} disimpan sebagai pending", Success)
            loadHistory()
        }
    }

    /**
     * loadHistory fills pendingList as well, so the list is fresh when it opens.
     */
    fun openPendingList() {
        update { copy(isPendingVisible = true) }
        loadHistory()
    }

    fun closePendingList() = update { copy(isPendingVisible = false) }

    fun applyPending(id: Int) {
        loadIntoCart(id, replace = true)
        closePendingList()
    }

    // With replace, saving the cart replaces that sale or draft.
    private fun loadIntoCart(id: Int, replace: Boolean) {
        // An unknown id does nothing. Each line keeps its saved price and discount, and the last
        // two arguments take the item's current master price and discount, falling back to the
        // saved ones when the item no longer exists.
        val p = penjualanRepo.get(id) ?: return
        val items = penjualanRepo.getDetails(id).map { d ->
            val b = barangRepo.findByKode(d.kode)
            CartItem(d.kode, d.nama, d.qty, d.harga, d.disc, d.satuan, d.lokasi, b?.harga ?: d.harga, b?.disc ?: d.disc)
        }
        // A customer missing from the repository is rebuilt from the saved code and name, with the
        // code standing in for a missing name.
        val customer = p.kodeCustomer?.let { repositorySwitcher.customerRepository.findByKode(it) ?: CustomerEntity(it, p.namaCustomer ?: it) }
        // The cart is reset first so nothing from the previous sale survives. sourceId stays null
        // unless replace is true.
        resetTransaction()
        update {
            copy(cartItems = items, selectedCustomer = customer, customerKodeInput = customer?.kode ?: "", sourceId = id.takeIf { replace },
                discAkhirInput = if (p.disc > 0) formatInputNumber(p.disc) else "")
        }
    }

    fun toggleHistory() {
        // Inside copy, showHistory still holds the old value. Opening history (false to true)
        // therefore targets History, and closing it targets Kode.
        update { copy(showHistory = !showHistory, focusRequesterTarget = if (!showHistory) FocusTarget.History else FocusTarget.Kode) }
        if (state.showHistory) loadHistory()
    }

    fun loadHistory() {
        val today = LocalDate.now()
        // Dates are ISO strings from LocalDate. "7 Hari" spans today minus 6 through today, which
        // is seven days inclusive. "Custom" passes the raw start and end text, and any unknown
        // filter falls back to today.
        val (from, to) = when (state.historyDateFilter) {
            "Kemarin" -> today.minusDays(1).let { "$it" to "$it" }
            "7 Hari" -> "${today.minusDays(6)}" to "$today"
            "30 Hari" -> "${today.minusDays(29)}" to "$today"
            "Custom" -> state.historyStartDate to state.historyEndDate
            else -> "$today" to "$today"
        }
        fun list(statuses: List<String>) = penjualanRepo.list(statuses, from, to, state.historySearchQuery, state.historySearchCategory)
        // Pending sales join the history list only when the server source is on. pendingList is
        // always queried separately.
        val sales = listOfNotNull(STATUS_LUNAS, STATUS_VOID, STATUS_PENDING.takeIf { state.historySourceIsServer })
        update { copy(historyList = list(sales), pendingList = list(listOf(STATUS_PENDING))) }
    }

    /**
     * Every filter change reloads the history at once, with no debounce.
     */
    private inline fun updateFilter(f: PenjualanState.() -> PenjualanState) {
        update(f)
        loadHistory()
    }

    fun onHistoryDateFilterChange(value: String) = updateFilter { copy(historyDateFilter = value) }
    fun onHistoryStartDateChange(value: String) = updateFilter { copy(historyStartDate = value) }
    fun onHistoryEndDateChange(value: String) = updateFilter { copy(historyEndDate = value) }
    fun onHistorySearchQueryChange(value: String) = updateFilter { copy(historySearchQuery = value) }
    fun onHistorySearchCategoryChange(value: String) = updateFilter { copy(historySearchCategory = value) }
    fun toggleShowToko(show: Boolean) = updateFilter { copy(historySourceIsServer = show) }

    /**
     * The first toggle fetches the lines and stores them under the id; the next toggle removes
     * them, so reopening fetches again.
     */
    fun toggleHistoryDetail(id: Int) = update {
        copy(historyDetails = if (id in historyDetails) historyDetails - id else historyDetails + (id to penjualanRepo.getDetails(id)))
    }

    /**
     * A copy whose save creates a new sale, while editHistory keeps the id so saving replaces the
     * original.
     */
    fun applyHistory(id: Int) = loadIntoCart(id, replace = false)
    fun editHistory(id: Int) = loadIntoCart(id, replace = true)

    private fun receipt(id: Int) = penjualanRepo.get(id)?.let { receiptService.buildReceipt(it, penjualanRepo.getDetails(id)) }

    /**
     * An unknown id does nothing. Print errors are caught and shown as a toast rather than thrown.
     */
    fun reprintOffline(id: Int) {
        val text = receipt(id) ?: return
        runCatching { receiptService.print(text, sessionManager.printerName) }
            .onSuccess { toast("Struk dicetak", Success) }
            .onFailure { toast("Gagal cetak: ${it.message}", Danger) }
    }

    fun previewReceipt(id: Int) = update { copy(receiptPreview = receipt(id)) }
    fun closeReceiptPreview() = update { copy(receiptPreview = null) }

    fun exportHistory() {
        // The name carries a timestamp, so each export makes a new file. Fields are joined with
        // ';' as they are, one sale per line under the header row.
        val file = File(dataDir(), "export-penjualan-${now("yyyyMMdd-HHmmss")}.csv")
        file.writeText("no_trx;tanggal;customer;grand_total;status\n" +
            state.historyList.joinToString("") { with(it) { "$noTrx;$tanggal;${namaCustomer ?: ""};$grandTotal;$status\n" } })
        toast("Export: ${file.path}", Success)
    }

    fun deleteHistory(id: Int) {
        penjualanRepo.delete(id)
        loadHistory()
        toast("Transaksi dihapus", Success)
    }

    fun cancelHistoryTransaction(id: Int) {
        val p = penjualanRepo.get(id) ?: return
        // Pending sales are cancelled as drafts and all other statuses as voids. The preview keeps
        // the id so doVoid can mark that sale.
        val type = if (p.status == STATUS_PENDING) "DRAFT" else "VOID"
        update { copy(historyVoidPreview = VoidPreviewData(p.noTrx, p.grandTotal, penjualanRepo.getDetails(id).size, type, p.namaCustomer, id), voidReason = "") }
    }

    fun confirmCancel(close: Boolean) = update { copy(isConfirmCancelVisible = true, confirmCancelShouldClose = close) }
    fun closeConfirmCancel() = update { copy(isConfirmCancelVisible = false) }

    /**
     * Only the listed fields carry over: locations, void reasons, PPOB number and service, history
     * view and filters. Cart, customer, payment inputs, sourceId, dialogs, authorization and toast
     * all return to their defaults.
     */
    fun resetTransaction() = update {
        PenjualanState(availableLokasi = availableLokasi, selectedLokasi = selectedLokasi, voidReasons = voidReasons, noHp = noHp, selectedService = selectedService,
            showHistory = showHistory, historyList = historyList, pendingList = pendingList, historySourceIsServer = historySourceIsServer,
            historyDateFilter = historyDateFilter, historyStartDate = historyStartDate, historyEndDate = historyEndDate,
            historySearchQuery = historySearchQuery, historySearchCategory = historySearchCategory, focusRequesterTarget = FocusTarget.Kode)
    }

    fun showVoidReason() {
        // Counts as a draft only when the cart was loaded from a sale still pending. Otherwise it
        // gets a generated BATAL- number and id 0, so doVoid logs it without changing any sale's
        // status.
        val draft = state.sourceId?.let { penjualanRepo.get(it) }?.takeIf { it.status == STATUS_PENDING }
        val preview = VoidPreviewData(draft?.noTrx ?: "BATAL-${now("yyyyMMddHHmmss")}", state.totalBayar, state.cartItems.size,
            if (draft != null) "DRAFT" else "VOID", state.selectedCustomer?.nama, draft?.id ?: 0)
        update { copy(showVoidReasonDialog = true, voidPreview = preview, voidReason = "", voidError = null) }
    }

    fun closeVoidReason() = update { copy(showVoidReasonDialog = false, voidPreview = null, voidError = null) }
    fun onVoidReasonChange(value: String) = update { copy(voidReason = value, voidError = null) }

    fun confirmVoidWithReason() {
        val preview = state.voidPreview ?: return
        // The cart void needs only a non-blank reason, while the history void in confirmVoid needs
        // at least 3 characters after trimming.
        if (state.voidReason.isBlank()) return update { copy(voidError = "Pilih alasan void") }
        update { copy(showVoidReasonDialog = false) }
        voidOrAskSupervisor(preview)
    }

    fun confirmVoid() {
        val preview = state.historyVoidPreview ?: return
        if (state.voidReason.trim().length < 3) return toast("Alasan minimal 3 karakter", Danger)
        voidOrAskSupervisor(preview)
    }

    fun cancelVoid() = update { copy(historyVoidPreview = null, voidReason = "") }

    // Above VOID_SUPERVISOR_LIMIT a supervisor's PIN is asked.
    private fun voidOrAskSupervisor(preview: VoidPreviewData) {
        // The limit is inclusive: a total of exactly 200000 is voided at once, while 200000.01
        // needs a supervisor.
        if (preview.total <= VOID_SUPERVISOR_LIMIT) return doVoid(preview, state.voidReason, null)
        update {
            // The original preview and reason are kept for confirmSupervisorPin. The PIN dialog
            // flag is set only when no history void preview is open.
            copy(supervisorVoidOriginal = preview, supervisorVoidReason = voidReason, supervisorPinInput = "", supervisorPinError = "",
                showSupervisorPinDialog = historyVoidPreview == null)
        }
    }

    fun onSupervisorPinChange(value: String) = update { copy(supervisorPinInput = value, supervisorPinError = "") }

    // The PIN is the password of a user whose level may void.
    fun confirmSupervisorPin() {
        val original = state.supervisorVoidOriginal ?: return
        // The typed PIN must equal the password of a user whose level has the "Void" permission.
        val supervisor = usersWith(listOf("Void")).firstOrNull { it.password == state.supervisorPinInput }
            ?: return update { copy(supervisorPinError = "PIN salah atau tidak berhak void") }
        // The log records the supervisor's userName, or userId when the name is null.
        doVoid(original, state.supervisorVoidReason, supervisor.userName ?: supervisor.userId)
    }

    fun closeSupervisorPin() = update {
        copy(showSupervisorPinDialog = false, supervisorVoidOriginal = null, supervisorPinInput = "", supervisorPinError = "", historyVoidPreview = null)
    }

    private fun doVoid(preview: VoidPreviewData, reason: String, supervisor: String?) {
        // The log entry is always written, even when no stored sale is marked.
        repositorySwitcher.voidRepository.log(VoidLogEntity(preview.noTrx, reason, preview.total, supervisor, now(), preview.voidType))
        if (preview.id != 0) penjualanRepo.setStatus(preview.id, STATUS_VOID)
        // Only a cart void clears the cart; a void started from history leaves the current cart
        // alone.
        if (state.historyVoidPreview == null) resetTransaction()
        closeSupervisorPin()
        closeVoidReason()
        loadHistory()
        toast("Transaksi ${preview.noTrx} di-void", Success)
    }

    fun onNoHpChange(value: String) = update { copy(noHp = value) }
    fun onServiceSelect(service: String) = update { copy(selectedService = service) }
    fun openFindMopul() = update { copy(isFindMopulVisible = true) }
    fun closeFindMopul() = update { copy(isFindMopulVisible = false) }
    fun closePrepaidList() = update { copy(isPrepaidListVisible = false) }
    fun closePostpaidList() = update { copy(isPostpaidListVisible = false) }
    fun closePostpaidDetail() = update { copy(isPostpaidDetailVisible = false, selectedPostpaidItem = null) }

    private fun provider(done: PenjualanState.() -> PenjualanState, block: suspend () -> Unit) = scope.launch {
        // The done change runs in finally, so loading or processing flags clear on success and
        // failure alike. Any exception becomes a "PPOB:" toast.
        try { block() } catch (e: Exception) { toast("PPOB: ${e.message}", Danger) } finally { update(done) }
    }

    private fun processing(input: String?, block: suspend (String) -> Unit) {
        // A null input, such as no selected bill, does nothing and leaves the processing flag
        // untouched.
        if (input == null) return
        update { copy(isMopulProcessing = true) }
        provider({ copy(isMopulProcessing = false) }) { block(input) }
    }

    private fun withNoHp(blankMessage: String, block: suspend (String) -> Unit) {
        val noHp = state.noHp.trim()
        // A blank number stops the call with the given message before any network work starts.
        if (noHp.isEmpty()) return toast(blankMessage, Danger)
        processing(noHp, block)
    }

    fun openPpobPrices() {
        val service = state.selectedService.trim()
        if (service.isEmpty()) return toast("Pilih layanan PPOB", Danger)
        // Each list is emptied and marked loading before the fetch, so stale results never show
        // while the fetch runs.
        if (service in PenjualanState.postpaidServices) {
            update { copy(isPostpaidListVisible = true, isFetchingPostpaidList = true, postpaidList = emptyList()) }
            provider({ copy(isFetchingPostpaidList = false) }) {
                val list = ppob.getPostpaidProducts(service)
                update { copy(postpaidList = list) }
            }
        } else {
            update { copy(isPrepaidListVisible = true, isFetchingPrepaidList = true, prepaidList = emptyList()) }
            provider({ copy(isFetchingPrepaidList = false) }) {
                val list = ppob.getPrepaidPrices(service)
                update { copy(prepaidList = list) }
            }
        }
    }

    fun selectPrepaidItem(item: MopulPrepaidItem) = withNoHp("Isi nomor HP tujuan") { phone ->
        val message = ppob.topUp(item.code, phone)
        addLine(CartItem(item.code, "${item.description} $phone", 1.0, item.price, 0.0, "TRX", null))
        closePrepaidList()
        closeFindMopul()
        toast(message, Success)
    }

    fun onPostpaidSelected(item: MopulPostpaidItem) = withNoHp("Isi ID pelanggan") { customerNo ->
        val bill = ppob.inquiry(item.code, customerNo)
        // The inquiry result replaces the product list with the bill detail view.
        update { copy(selectedPostpaidItem = bill, isPostpaidListVisible = false, isPostpaidDetailVisible = true) }
    }

    fun checkPostpaidStatus() = processing(state.selectedPostpaidItem?.trId) { trId ->
        val bill = ppob.status(trId)
        update { copy(selectedPostpaidItem = bill) }
        toast("Status: ${bill.status}")
    }

    fun payPostpaid() = processing(state.selectedPostpaidItem?.trId) { trId ->
        val bill = ppob.pay(trId)
        addLine(CartItem(bill.code, "${bill.name} ${bill.customerNo} ${bill.period}", 1.0, bill.price, 0.0, "TRX", null))
        closePostpaidDetail()
        toast("Pembayaran ${bill.name} ${bill.status}", Success)
    }
}

/**
 * Turns a double into text that parseNumber reads back. 2.50 becomes "2,5", 3.0 becomes "3" and
 * 1234.5 becomes "1234,5", and no dot is ever produced.
 */
private fun formatQty(value: Double) = value.toBigDecimal().stripTrailingZeros().toPlainString().replace(".", ",")
