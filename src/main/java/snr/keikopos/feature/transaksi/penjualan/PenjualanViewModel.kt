package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.*
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.*
import snr.keikopos.data.Billing
import snr.keikopos.data.SessionManager
import snr.keikopos.db.dataDir
import snr.keikopos.db.entities.*
import snr.keikopos.db.entities.PenjualanEntity.Companion.STATUS_LUNAS
import snr.keikopos.db.entities.PenjualanEntity.Companion.STATUS_PENDING
import snr.keikopos.db.entities.PenjualanEntity.Companion.STATUS_VOID
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.feature.transaksi.penjualan.PenjualanState.FocusTarget
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.*
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.now

const val VOID_SUPERVISOR_LIMIT = 200000.0

class PenjualanViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
    private val receiptService: ReceiptService
) {
    var state by mutableStateOf(PenjualanState())
        private set
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val barangRepo get() = repositorySwitcher.barangRepository
    private val penjualanRepo get() = repositorySwitcher.penjualanRepository
    private val ppob get() = repositorySwitcher.ppobRepository
    // What the authorization dialog lets happen once a permitted user confirms
    private var authAction: (() -> Unit)? = null

    init {
        val lokasi = barangRepo.getLokasi()
        state = state.copy(availableLokasi = lokasi, selectedLokasi = lokasi.firstOrNull() ?: "", voidReasons = repositorySwitcher.voidRepository.getReasons())
    }

    private inline fun update(f: PenjualanState.() -> PenjualanState) { state = state.f() }
    private fun toast(message: String, level: ToastLevel = ToastLevel.Info) = update { copy(toastMessage = message, toastLevel = level) }

    fun updateFocusTarget(target: FocusTarget) = update { copy(focusRequesterTarget = target) }
    fun consumeFocus() = update { copy(focusRequesterTarget = FocusTarget.None) }
    fun consumeToast() = update { copy(toastMessage = null) }

    // ── Cart ──
    fun onKodeInputChange(value: String) = update { copy(kodeInput = value) }
    fun onLokasiChange(value: String) = update { copy(selectedLokasi = value) }
    fun openFindBarang() = update { copy(isFindBarangVisible = true) }
    fun closeFindBarang() = update { copy(isFindBarangVisible = false) }

    fun addFromKodeInput() {
        val kode = state.kodeInput.trim()
        val barang = if (kode.isEmpty()) null else barangRepo.findByKode(kode)
        if (barang == null) return toast(if (kode.isEmpty()) "Kode barang kosong" else "Barang $kode tidak ditemukan", ToastLevel.Danger)
        addBarang(barang)
    }

    fun onBarangSelectedFromModal(barang: BarangEntity) {
        closeFindBarang()
        addBarang(barang)
    }

    // The same code again raises the qty of its line; a new code adds a line with the product's unit, price and discount.
    private fun addBarang(b: BarangEntity) {
        val index = state.cartItems.indexOfFirst { it.kode == b.kode }
        val items = if (index >= 0) state.cartItems.toMutableList().apply { this[index] = this[index].let { it.copy(qty = it.qty + 1) } }
        else state.cartItems + CartItem(b.kode, b.nama, 1.0, b.harga, b.disc, b.satuan, state.selectedLokasi.ifBlank { null })
        update { copy(cartItems = items, kodeInput = "", focusRequesterTarget = FocusTarget.Kode) }
        loadEditInputs(if (index >= 0) index else items.lastIndex)
    }

    private fun addLine(item: CartItem) {
        update { copy(cartItems = cartItems + item) }
        loadEditInputs(state.cartItems.lastIndex)
    }

    private fun loadEditInputs(index: Int) {
        val item = state.cartItems[index]
        update {
            copy(
                editItemIndex = index, editQtyInput = formatQty(item.qty), editHargaInput = formatInputNumber(item.harga),
                editDiscountInput = formatQty(item.disc), editSatuanInput = item.satuan ?: "", editLokasiInput = item.lokasi ?: "",
                autoDisc = item.autoDisc, availableSatuan = barangRepo.getSatuan(item.kode)
            )
        }
    }

    fun openEditItem(index: Int) {
        loadEditInputs(index)
        update { copy(isEditItemVisible = true) }
    }

    fun closeEditItem() = update { copy(isEditItemVisible = false) }

    fun removeItem(index: Int) {
        update { copy(cartItems = cartItems.filterIndexed { i, _ -> i != index }, editItemIndex = -1, isEditItemVisible = false) }
    }

    fun onEditQtyChange(value: String) = update { copy(editQtyInput = value) }
    fun onEditHargaChange(value: String) = update { copy(editHargaInput = value) }
    fun onEditDiscountChange(value: String) = update { copy(editDiscountInput = value) }
    fun onEditLokasiChange(value: String) = update { copy(editLokasiInput = value) }

    // A unit switch takes that unit's price.
    fun onEditSatuanChange(value: String) = update {
        val unit = availableSatuan.firstOrNull { it.satuan == value }
        copy(editSatuanInput = value, editHargaInput = unit?.let { formatInputNumber(it.harga) } ?: editHargaInput)
    }

    // Refuses an empty or 0 qty; a price below the unit's price or a discount above the automatic one first asks for authorization.
    fun saveEditItem() {
        val index = state.editItemIndex
        val item = state.cartItems.getOrNull(index) ?: return
        val qty = parseNumber(state.editQtyInput)
        if (qty <= 0) return toast("Qty tidak boleh kosong atau 0", ToastLevel.Danger)
        val unitPrice = state.availableSatuan.firstOrNull { it.satuan == state.editSatuanInput }?.harga ?: item.hargaAsli
        val harga = parseNumber(state.editHargaInput)
        val disc = parseNumber(state.editDiscountInput)
        val edited = item.copy(
            qty = qty, harga = harga, disc = disc, satuan = state.editSatuanInput.ifBlank { item.satuan },
            lokasi = state.editLokasiInput.ifBlank { item.lokasi }, hargaAsli = unitPrice
        )
        val permissions = listOfNotNull("Harga".takeIf { harga < unitPrice }, "Diskon".takeIf { disc > item.autoDisc })
        val apply = {
            update { copy(cartItems = cartItems.toMutableList().apply { set(index, edited) }, isEditItemVisible = false, focusRequesterTarget = FocusTarget.Kode) }
        }
        if (permissions.isEmpty()) apply() else requestAuth(permissions, "Otorisasi ${permissions.joinToString(" & ")}", apply)
    }

    // ── Authorization ──
    private fun usersWith(permissions: List<String>): List<UserEntity> {
        val levels = repositorySwitcher.hakAksesRepository.getAllHakAkses().filter { h -> permissions.all { h.hasPermission(it) } }.map { it.level }
        return repositorySwitcher.userRepository.getAllUsers().filter { it.level in levels }
    }

    private fun requestAuth(permissions: List<String>, title: String, action: () -> Unit) {
        val users = usersWith(permissions)
        authAction = action
        update { copy(authState = AuthState(true, title, users, users.firstOrNull())) }
    }

    fun onAuthUserSelected(user: UserEntity) = update { copy(authState = authState.copy(selectedUser = user, error = null)) }
    fun onAuthPasswordChange(value: String) = update { copy(authState = authState.copy(password = value, error = null)) }

    fun confirmAuth() {
        val auth = state.authState
        if (auth.selectedUser == null || auth.selectedUser.password != auth.password) {
            return update { copy(authState = authState.copy(error = "Password salah")) }
        }
        val action = authAction
        closeAuth()
        action?.invoke()
    }

    fun closeAuth() {
        authAction = null
        update { copy(authState = AuthState()) }
    }

    // ── Customer ──
    fun onCustomerKodeChange(value: String) = update { copy(customerKodeInput = value) }
    fun openFindCustomer() = update { copy(isFindCustomerVisible = true) }
    fun closeFindCustomer() = update { copy(isFindCustomerVisible = false) }
    fun openAddCustomer() = update { copy(isAddCustomerVisible = true) }
    fun dismissCustomerSheet() = update { copy(isAddCustomerVisible = false) }
    fun clearCustomer() = update { copy(selectedCustomer = null, customerKodeInput = "") }

    fun addCustomerFromKodeInput() {
        val kode = state.customerKodeInput.trim()
        val customer = repositorySwitcher.customerRepository.findByKode(kode)
            ?: return toast("Customer ${kode.ifEmpty { "(kosong)" }} tidak ditemukan", ToastLevel.Danger)
        addSelectedCustomer(customer)
    }

    fun addSelectedCustomer(customer: CustomerEntity) =
        update { copy(selectedCustomer = customer, customerKodeInput = customer.kode, isFindCustomerVisible = false, focusRequesterTarget = FocusTarget.Kode) }

    // ── Payment ──
    fun onDiscAkhirChange(value: String) = update { copy(discAkhirInput = value) }
    fun onCashInputChange(value: String) = update { copy(cashInput = value) }
    fun onCardInputChange(value: String) = update { copy(cardInput = value) }
    fun onBankInputChange(value: String) = update { copy(bankInput = value) }
    fun onNoKartuInputChange(value: String) = update { copy(noKartuInput = value) }

    // Card mode puts the whole total on the card; cash mode fills the cash with the total.
    fun setCardPayment(card: Boolean) = update {
        if (card) copy(isCardPayment = true, cashInput = "", cardInput = formatInputNumber(totalBayar), focusRequesterTarget = FocusTarget.Bank)
        else copy(isCardPayment = false, cardInput = "", bankInput = "", noKartuInput = "", cashInput = formatInputNumber(totalBayar))
    }

    private val paid get() = parseNumber(state.cashInput) + if (state.isCardPayment) parseNumber(state.cardInput) else 0.0

    fun saveTransaction(print: Boolean) {
        if (state.cartItems.isEmpty()) return toast("Keranjang kosong", ToastLevel.Danger)
        if (paid < state.totalBayar) return update { copy(showUnderpaidConfirmation = true, pendingPrint = print) }
        save(print)
    }

    fun handleUnderpaidYes() = update {
        val rest = totalBayar - parseNumber(cashInput)
        copy(showUnderpaidConfirmation = false, isCardPayment = true, cardInput = formatInputNumber(rest), focusRequesterTarget = FocusTarget.Bank)
    }

    fun handleUnderpaidNo() {
        update { copy(showUnderpaidConfirmation = false) }
        save(state.pendingPrint)
    }

    fun handleUnderpaidCancel() = update { copy(showUnderpaidConfirmation = false) }
    fun clearUpgradeDialog() = update { copy(showUpgradeDialog = false, upgradeMessage = null) }
    fun closeChangeModal() = update { copy(showChangeModal = false, focusRequesterTarget = FocusTarget.Kode) }

    private fun header(status: String): PenjualanEntity = with(state) {
        val cash = parseNumber(cashInput)
        val card = if (isCardPayment) parseNumber(cardInput) else 0.0
        PenjualanEntity(
            noTrx = penjualanRepo.nextNoTrx(), tanggal = now(), kodeCustomer = selectedCustomer?.kode, namaCustomer = selectedCustomer?.nama,
            total = subTotal, disc = discAkhir, grandTotal = totalBayar, cash = cash, card = card,
            bank = bankInput.ifBlank { null }, noKartu = noKartuInput.ifBlank { null },
            kembali = (cash + card - totalBayar).coerceAtLeast(0.0), status = status
        )
    }

    private fun lines() = state.cartItems.map { PenjualanDetailEntity(it.kode, it.nama, it.satuan, it.lokasi, it.qty, it.harga, it.disc, it.subTotal ?: 0.0) }

    private fun save(print: Boolean) {
        if (!Billing.isPaid && penjualanRepo.countSalesToday() >= Billing.FREE_PLAN_DAILY_SALES) {
            return update { copy(showUpgradeDialog = true, upgradeMessage = "Paket gratis dibatasi ${Billing.FREE_PLAN_DAILY_SALES} penjualan per hari. Upgrade paket untuk melanjutkan.") }
        }
        val header = header(STATUS_LUNAS)
        val id = penjualanRepo.save(header, lines(), state.sourceId)
        resetTransaction()
        update { copy(showChangeModal = true, lastChange = header.kembali) }
        if (print) reprintOffline(id)
        loadHistory()
    }

    // ── Pending ──
    fun openPendingSave() {
        if (state.cartItems.isEmpty()) return toast("Keranjang kosong", ToastLevel.Danger)
        update { copy(isPendingSaveVisible = true) }
    }

    fun closePendingSave() = update { copy(isPendingSaveVisible = false) }

    fun confirmPendingSave() {
        update { copy(isSaving = true) }
        val header = header(STATUS_PENDING)
        val lines = lines()
        val replace = state.sourceId
        scope.launch {
            withContext(Dispatchers.IO) { penjualanRepo.save(header, lines, replace) }
            resetTransaction()
            update { copy(isSaving = false, isPendingSaveVisible = false) }
            toast("Transaksi ${header.noTrx} disimpan sebagai pending", ToastLevel.Success)
            loadHistory()
        }
    }

    fun openPendingList() {
        update { copy(isPendingVisible = true) }
        loadHistory()
    }

    fun closePendingList() = update { copy(isPendingVisible = false) }

    fun applyPending(id: Int) {
        loadIntoCart(id, replace = true)
        closePendingList()
    }

    // Puts a saved sale or draft into the cart; with replace, saving the cart replaces it.
    private fun loadIntoCart(id: Int, replace: Boolean) {
        val p = penjualanRepo.get(id) ?: return
        val items = penjualanRepo.getDetails(id).map { d ->
            val b = barangRepo.findByKode(d.kode)
            CartItem(d.kode, d.nama, d.qty, d.harga, d.disc, d.satuan, d.lokasi, b?.harga ?: d.harga, b?.disc ?: d.disc)
        }
        val customer = p.kodeCustomer?.let { repositorySwitcher.customerRepository.findByKode(it) ?: CustomerEntity(it, p.namaCustomer ?: it) }
        resetTransaction()
        update {
            copy(cartItems = items, selectedCustomer = customer, customerKodeInput = customer?.kode ?: "", sourceId = id.takeIf { replace },
                discAkhirInput = if (p.disc > 0) formatInputNumber(p.disc) else "")
        }
    }

    // ── History ──
    fun toggleHistory() {
        update { copy(showHistory = !showHistory, focusRequesterTarget = if (!showHistory) FocusTarget.History else FocusTarget.Kode) }
        if (state.showHistory) loadHistory()
    }

    private fun dateRange(): Pair<String, String> {
        val today = LocalDate.now()
        return when (state.historyDateFilter) {
            "Kemarin" -> today.minusDays(1).let { "$it" to "$it" }
            "7 Hari" -> "${today.minusDays(6)}" to "$today"
            "30 Hari" -> "${today.minusDays(29)}" to "$today"
            "Custom" -> state.historyStartDate to state.historyEndDate
            else -> "$today" to "$today"
        }
    }

    // Reloads the history and the pending list with the filters; "Toko" (historySourceIsServer) adds the drafts to the history.
    fun loadHistory() {
        val (from, to) = dateRange()
        val sales = listOf(STATUS_LUNAS, STATUS_VOID) + if (state.historySourceIsServer) listOf(STATUS_PENDING) else emptyList()
        update {
            copy(
                historyList = penjualanRepo.list(sales, from, to, historySearchQuery, historySearchCategory),
                pendingList = penjualanRepo.list(listOf(STATUS_PENDING), from, to, historySearchQuery, historySearchCategory)
            )
        }
    }

    fun onHistoryDateFilterChange(value: String) { update { copy(historyDateFilter = value) }; loadHistory() }
    fun onHistoryStartDateChange(value: String) { update { copy(historyStartDate = value) }; loadHistory() }
    fun onHistoryEndDateChange(value: String) { update { copy(historyEndDate = value) }; loadHistory() }
    fun onHistorySearchQueryChange(value: String) { update { copy(historySearchQuery = value) }; loadHistory() }
    fun onHistorySearchCategoryChange(value: String) { update { copy(historySearchCategory = value) }; loadHistory() }
    fun toggleShowToko(show: Boolean) { update { copy(historySourceIsServer = show) }; loadHistory() }

    fun toggleHistoryDetail(id: Int) = update {
        copy(historyDetails = if (id in historyDetails) historyDetails - id else historyDetails + (id to penjualanRepo.getDetails(id)))
    }

    fun applyHistory(id: Int) = loadIntoCart(id, replace = false)
    fun editHistory(id: Int) = loadIntoCart(id, replace = true)

    private fun receipt(id: Int): String? = penjualanRepo.get(id)?.let { receiptService.buildReceipt(it, penjualanRepo.getDetails(id)) }

    fun reprintOffline(id: Int) {
        val text = receipt(id) ?: return
        runCatching { receiptService.print(text, sessionManager.printerName) }
            .onSuccess { toast("Struk dicetak", ToastLevel.Success) }
            .onFailure { toast("Gagal cetak: ${it.message}", ToastLevel.Danger) }
    }

    fun previewReceipt(id: Int) = update { copy(receiptPreview = receipt(id)) }
    fun closeReceiptPreview() = update { copy(receiptPreview = null) }

    fun exportHistory() {
        val file = File(dataDir(), "export-penjualan-${now("yyyyMMdd-HHmmss")}.csv")
        file.writeText("no_trx;tanggal;customer;item;grand_total;status\n" +
            state.historyList.joinToString("") { "${it.noTrx};${it.tanggal};${it.namaCustomer ?: ""};${it.totalItem};${it.grandTotal};${it.status}\n" })
        toast("Export: ${file.path}", ToastLevel.Success)
    }

    fun deleteHistory(id: Int) {
        penjualanRepo.delete(id)
        loadHistory()
        toast("Transaksi dihapus", ToastLevel.Success)
    }

    fun cancelHistoryTransaction(id: Int) {
        val p = penjualanRepo.get(id) ?: return
        val type = if (p.status == STATUS_PENDING) "DRAFT" else "VOID"
        update { copy(historyVoidPreview = VoidPreviewData(p.noTrx, p.grandTotal, penjualanRepo.getDetails(id).size, type, p.namaCustomer, id), voidReason = "") }
    }

    // ── Void ──
    fun confirmCancel(close: Boolean) = update { copy(isConfirmCancelVisible = true, confirmCancelShouldClose = close) }
    fun closeConfirmCancel() = update { copy(isConfirmCancelVisible = false) }

    fun resetTransaction() = update {
        PenjualanState(
            availableLokasi = availableLokasi, selectedLokasi = selectedLokasi, voidReasons = voidReasons, noHp = noHp, selectedService = selectedService,
            showHistory = showHistory, historyList = historyList, pendingList = pendingList, historySourceIsServer = historySourceIsServer,
            historyDateFilter = historyDateFilter, historyStartDate = historyStartDate, historyEndDate = historyEndDate,
            historySearchQuery = historySearchQuery, historySearchCategory = historySearchCategory, focusRequesterTarget = FocusTarget.Kode
        )
    }

    // The cart's void preview; a cart loaded from a draft voids that draft.
    fun showVoidReason() {
        val draft = state.sourceId?.let { penjualanRepo.get(it) }?.takeIf { it.status == STATUS_PENDING }
        val preview = VoidPreviewData(
            draft?.noTrx ?: "BATAL-${now("yyyyMMddHHmmss")}", state.totalBayar, state.cartItems.size,
            if (draft != null) "DRAFT" else "VOID", state.selectedCustomer?.nama, draft?.id ?: 0
        )
        update { copy(showVoidReasonDialog = true, voidPreview = preview, voidReason = "", voidError = null) }
    }

    fun closeVoidReason() = update { copy(showVoidReasonDialog = false, voidPreview = null, voidError = null) }
    fun onVoidReasonChange(value: String) = update { copy(voidReason = value, voidError = null) }

    fun confirmVoidWithReason() {
        val preview = state.voidPreview ?: return
        if (state.voidReason.isBlank()) return update { copy(voidError = "Pilih alasan void") }
        update { copy(showVoidReasonDialog = false) }
        voidOrAskSupervisor(preview)
    }

    // The history or draft void: a reason of at least 3 characters.
    fun confirmVoid() {
        val preview = state.historyVoidPreview ?: return
        if (state.voidReason.trim().length < 3) return toast("Alasan minimal 3 karakter", ToastLevel.Danger)
        voidOrAskSupervisor(preview)
    }

    fun cancelVoid() = update { copy(historyVoidPreview = null, voidReason = "") }

    // Up to Rp 200.000 the void is done at once; above it a supervisor's PIN is asked.
    private fun voidOrAskSupervisor(preview: VoidPreviewData) {
        if (preview.total <= VOID_SUPERVISOR_LIMIT) return doVoid(preview, state.voidReason, null)
        update {
            copy(supervisorVoidOriginal = preview, supervisorVoidReason = voidReason, supervisorPinInput = "", supervisorPinError = "",
                showSupervisorPinDialog = historyVoidPreview == null)
        }
    }

    fun onSupervisorPinChange(value: String) = update { copy(supervisorPinInput = value, supervisorPinError = "") }

    // The PIN is the password of a user whose level may void.
    fun confirmSupervisorPin() {
        val original = state.supervisorVoidOriginal ?: return
        val supervisor = usersWith(listOf("Void")).firstOrNull { it.password == state.supervisorPinInput }
            ?: return update { copy(supervisorPinError = "PIN salah atau tidak berhak void") }
        doVoid(original, state.supervisorVoidReason, supervisor.userName ?: supervisor.userId)
    }

    fun closeSupervisorPin() = update {
        copy(showSupervisorPinDialog = false, supervisorVoidOriginal = null, supervisorPinInput = "", supervisorPinError = "", historyVoidPreview = null)
    }

    private fun doVoid(preview: VoidPreviewData, reason: String, supervisor: String?) {
        repositorySwitcher.voidRepository.log(VoidLogEntity(preview.noTrx, reason, preview.total, supervisor, now(), preview.voidType))
        if (preview.id != 0) penjualanRepo.setStatus(preview.id, STATUS_VOID)
        if (state.historyVoidPreview == null) resetTransaction()
        closeSupervisorPin()
        closeVoidReason()
        loadHistory()
        toast("Transaksi ${preview.noTrx} di-void", ToastLevel.Success)
    }

    // ── PPOB ──
    fun onNoHpChange(value: String) = update { copy(noHp = value) }
    fun onServiceSelect(service: String) = update { copy(selectedService = service) }
    fun openFindMopul() = update { copy(isFindMopulVisible = true) }
    fun closeFindMopul() = update { copy(isFindMopulVisible = false) }
    fun closePrepaidList() = update { copy(isPrepaidListVisible = false) }
    fun closePostpaidList() = update { copy(isPostpaidListVisible = false) }
    fun closePostpaidDetail() = update { copy(isPostpaidDetailVisible = false, selectedPostpaidItem = null) }

    // Runs a provider call; its error becomes a Danger toast.
    private fun provider(block: suspend () -> Unit) = scope.launch {
        try { block() } catch (e: Exception) { toast("PPOB: ${e.message}", ToastLevel.Danger) }
    }

    fun openPpobPrices() {
        val service = state.selectedService.trim()
        if (service.isEmpty()) return toast("Pilih layanan PPOB", ToastLevel.Danger)
        if (service in PenjualanState.postpaidServices) {
            update { copy(isPostpaidListVisible = true, isFetchingPostpaidList = true, postpaidList = emptyList()) }
            provider {
                try { update { copy(postpaidList = ppob.getPostpaidProducts(service)) } } finally { update { copy(isFetchingPostpaidList = false) } }
            }
        } else {
            update { copy(isPrepaidListVisible = true, isFetchingPrepaidList = true, prepaidList = emptyList()) }
            provider {
                try { update { copy(prepaidList = ppob.getPrepaidPrices(service)) } } finally { update { copy(isFetchingPrepaidList = false) } }
            }
        }
    }

    // Tops up the phone; the bought item joins the cart.
    fun selectPrepaidItem(item: MopulPrepaidItem) {
        val phone = state.noHp.trim()
        if (phone.isEmpty()) return toast("Isi nomor HP tujuan", ToastLevel.Danger)
        update { copy(isMopulProcessing = true) }
        provider {
            try {
                val message = ppob.topUp(item.code, phone)
                addLine(CartItem(item.code, "${item.description} $phone", 1.0, item.price, 0.0, "TRX", null))
                update { copy(isPrepaidListVisible = false, isFindMopulVisible = false) }
                toast(message, ToastLevel.Success)
            } finally { update { copy(isMopulProcessing = false) } }
        }
    }

    fun onPostpaidSelected(item: MopulPostpaidItem) {
        val customerNo = state.noHp.trim()
        if (customerNo.isEmpty()) return toast("Isi ID pelanggan", ToastLevel.Danger)
        update { copy(isMopulProcessing = true) }
        provider {
            try {
                val bill = ppob.inquiry(item.code, customerNo)
                update { copy(selectedPostpaidItem = bill, isPostpaidListVisible = false, isPostpaidDetailVisible = true) }
            } finally { update { copy(isMopulProcessing = false) } }
        }
    }

    private fun postpaidCall(block: suspend (String) -> Unit) {
        val trId = state.selectedPostpaidItem?.trId ?: return
        update { copy(isMopulProcessing = true) }
        provider { try { block(trId) } finally { update { copy(isMopulProcessing = false) } } }
    }

    fun checkPostpaidStatus() = postpaidCall { trId ->
        val bill = ppob.status(trId)
        update { copy(selectedPostpaidItem = bill) }
        toast("Status: ${bill.status}")
    }

    // A paid bill becomes a cart line.
    fun payPostpaid() = postpaidCall { trId ->
        val bill = ppob.pay(trId)
        addLine(CartItem(bill.code, "${bill.name} ${bill.customerNo} ${bill.period}", 1.0, bill.price, 0.0, "TRX", null))
        closePostpaidDetail()
        toast("Pembayaran ${bill.name} ${bill.status}", ToastLevel.Success)
    }
}

private fun formatQty(value: Double): String = value.toBigDecimal().stripTrailingZeros().toPlainString().replace(".", ",")
