package snr.keikopos

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import snr.keikopos.data.Billing
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.PenjualanEntity
import snr.keikopos.feature.transaksi.penjualan.PenjualanScreen
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.shared.repository.RepositorySwitcher
import stubs.startIakStub

@OptIn(ExperimentalTestApi::class)
class PenjualanTest {
    init {
        freshData()
        RepositoryHelper.update("INSERT INTO barang VALUES ('A1', 'Teh', 'PCS', 5000, 10), ('B2', 'Beras', 'SAK', 150000, 0)")
        RepositoryHelper.update("INSERT INTO barang_satuan VALUES ('A1', 'DUS', 100000)")
        RepositoryHelper.update("INSERT INTO customer (kode, nama) VALUES ('C1', 'Budi')")
    }

    private val repos = RepositorySwitcher()
    private val vm = PenjualanViewModel(repos, SessionManager.getInstance(), ReceiptService())
    private var left = 0

    private fun onScreen(block: ComposeUiTest.() -> Unit) = runComposeUiTest {
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides repos, LocalSessionManager provides SessionManager.getInstance()) {
                PenjualanScreen(onBack = { left++ }, viewModel = vm)
            }
        }
        block()
    }

    private fun ComposeUiTest.field(label: String) = onNode(hasText(label) and hasSetTextAction())

    private fun ComposeUiTest.enter(label: String, text: String) {
        field(label).performTextClearance()
        field(label).performTextInput(text)
        field(label).performKeyInput { pressKey(Key.Enter) }
    }

    private fun add(kode: String) = vm.run { onKodeInputChange(kode); addFromKodeInput() }
    private fun count(status: String) = RepositoryHelper.query("SELECT COUNT(*) FROM penjualan WHERE status = ?", status) { it.getInt(1) }.first()
    private fun voidLog() = RepositoryHelper.query("SELECT no_trx, alasan, total, supervisor FROM void_log") { "${it.getString(2)} ${it.getDouble(3)} ${it.getString(4)}" }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "timed out: ${vm.state.toastMessage}" }; Thread.sleep(20) }
    }

    @Test
    fun codeAddsALineAgainRaisesItsQtyUnknownIsRefused() = onScreen {
        enter("Kode", "A1")
        enter("Kode", "A1")
        enter("Kode", "ZZ")
        onNodeWithText("Barang ZZ tidak ditemukan").assertExists()
        assertEquals(listOf(2.0), vm.state.cartItems.map { it.qty })
        assertEquals(9000.0, vm.state.totalBayar)
    }

    @Test
    fun editRefusesZeroQtyTakesUnitPriceAndAsksAuthorization() = onScreen {
        enter("Kode", "A1")
        onNodeWithText("Teh").performClick()
        assertTrue(vm.state.isEditItemVisible)
        vm.onEditQtyChange("0"); vm.saveEditItem()
        assertEquals(1.0, vm.state.cartItems[0].qty)
        vm.onEditQtyChange("3"); vm.onEditSatuanChange("DUS"); vm.saveEditItem()
        assertEquals(listOf(3.0, 100000.0), vm.state.cartItems[0].run { listOf(qty, harga) })
        vm.openEditItem(0); vm.onEditHargaChange("90.000"); vm.saveEditItem()
        assertEquals(100000.0, vm.state.cartItems[0].harga)
        vm.onAuthPasswordChange("salah"); vm.confirmAuth()
        onNodeWithText("Password salah").assertExists()
        vm.onAuthPasswordChange("admin123"); vm.confirmAuth()
        assertEquals(90000.0, vm.state.cartItems[0].harga)
        vm.openEditItem(0); vm.onEditHargaChange("100.000"); vm.onEditDiscountChange("10"); vm.saveEditItem()
        assertEquals(false, vm.state.authState.visible)
        vm.onEditDiscountChange("11"); vm.saveEditItem()
        assertEquals(true, vm.state.authState.visible)
    }

    @Test
    fun customerByCodeAndAddedCustomerIsSaved() = onScreen {
        enter("Kode Customer", "C1")
        assertEquals("Budi", vm.state.selectedCustomer?.nama)
        enter("Kode Customer", "C9")
        onNodeWithText("Customer C9 tidak ditemukan").assertExists()
        vm.openAddCustomer()
        field("Kode Customer*").performTextInput("C2")
        field("Nama*").performTextInput("Sari")
        onNodeWithText("Simpan Customer").performClick()
        assertEquals("Sari", repos.customerRepository.findByKode("C2")?.nama)
        assertEquals(false, vm.state.isAddCustomerVisible)
    }

    @Test
    fun cashSaleIsSavedWithItsLinesAndChange() = onScreen {
        enter("Kode", "A1")
        field("Tunai").performTextReplacement("10.000")
        onNodeWithText("Simpan").performClick()
        onNodeWithText("Kembalian").assertExists()
        assertEquals(5500.0, vm.state.lastChange)
        assertEquals(1, count("LUNAS"))
        assertEquals(listOf("A1"), repos.penjualanRepository.getDetails(1).map { it.kode })
        assertTrue(vm.state.cartItems.isEmpty())
    }

    @Test
    fun underpaidPrintAndPlanLimit() {
        add("A1"); vm.onCashInputChange("1.000"); vm.saveTransaction(true)
        assertTrue(vm.state.showUnderpaidConfirmation)
        vm.handleUnderpaidYes()
        assertEquals(listOf(true, "3.500"), listOf(vm.state.isCardPayment, vm.state.cardInput))
        vm.saveTransaction(true)
        assertEquals(1, count("LUNAS"))
        assertEquals(ToastLevel.Danger, vm.state.toastLevel)
        add("A1"); vm.saveTransaction(false); vm.handleUnderpaidNo()
        assertEquals(2, count("LUNAS"))
        repeat(Billing.FREE_PLAN_DAILY_SALES - 2) { RepositoryHelper.update("INSERT INTO penjualan (no_trx, tanggal, status) VALUES ('X', datetime('now', 'localtime'), 'LUNAS')") }
        add("A1"); vm.onCashInputChange("5.000"); vm.saveTransaction(false)
        assertTrue(vm.state.showUpgradeDialog)
        assertEquals(Billing.FREE_PLAN_DAILY_SALES, count("LUNAS"))
        Billing.isPaid = true
        try { vm.saveTransaction(false) } finally { Billing.isPaid = false }
        assertEquals(Billing.FREE_PLAN_DAILY_SALES + 1, count("LUNAS"))
    }

    @Test
    fun draftGoesOutAndComesBack() = onScreen {
        enter("Kode", "A1")
        enter("Kode Customer", "C1")
        onNodeWithText("Pending").performClick()
        onNodeWithText("Ya, Pending").performClick()
        waitUntil { vm.state.cartItems.isEmpty() }
        vm.openPendingList()
        onNodeWithText(vm.state.pendingList.single().noTrx).performClick()
        assertEquals(listOf("A1", "Budi"), listOf(vm.state.cartItems.single().kode, vm.state.selectedCustomer?.nama))
        onNodeWithText("Simpan").performClick()
        assertEquals(listOf(0, 1), listOf(count("PENDING"), count("LUNAS")))
    }

    @Test
    fun historyFiltersByDateAndSearch() = onScreen {
        val yesterday = LocalDate.now().minusDays(1)
        repos.penjualanRepository.save(PenjualanEntity(noTrx = "PJ-KEMARIN", tanggal = "$yesterday 10:00:00", namaCustomer = "Ani"), emptyList(), null)
        enter("Kode", "A1")
        enter("Kode Customer", "C1")
        onNodeWithText("Simpan").performClick()
        vm.closeChangeModal()
        onNodeWithText("Riwayat").performClick()
        val today = vm.state.historyList.single().noTrx
        onNodeWithText("PJ-KEMARIN").assertDoesNotExist()
        vm.onHistoryDateFilterChange("Kemarin")
        onNodeWithText("PJ-KEMARIN").assertExists()
        onNodeWithText(today).assertDoesNotExist()
        vm.onHistoryDateFilterChange("Custom"); vm.onHistoryStartDateChange("$yesterday"); vm.onHistoryEndDateChange("${LocalDate.now()}")
        assertEquals(2, vm.state.historyList.size)
        vm.onHistorySearchCategoryChange("Customer"); vm.onHistorySearchQueryChange("bud")
        assertEquals(listOf(today), vm.state.historyList.map { it.noTrx })
    }

    @Test
    fun voidUnderAndOverTheLimitWritesTheLog() = onScreen {
        enter("Kode", "A1")
        onNodeWithContentDescription("Kembali").performClick()
        onNodeWithText("Ya, Catat Void").performClick()
        vm.onVoidReasonChange("Salah input")
        onNodeWithText("[Ya, Void]").performClick()
        enter("Kode", "B2")
        enter("Kode", "B2")
        vm.confirmCancel(false)
        onNodeWithText("Ya, Catat Void").performClick()
        vm.onVoidReasonChange("Customer batal")
        onNodeWithText("[Ya, Void]").performClick()
        field("PIN Supervisor*").performTextInput("salah")
        onNodeWithText("[Verifikasi]").performClick()
        onNodeWithText("PIN salah atau tidak berhak void").assertExists()
        field("PIN Supervisor*").performTextReplacement("admin123")
        onNodeWithText("[Verifikasi]").performClick()
        assertEquals(listOf("Salah input 4500.0 null", "Customer batal 300000.0 Administrator"), voidLog())
        assertTrue(vm.state.cartItems.isEmpty())
    }

    @Test
    fun historySaleVoidNeedsAReasonAndAbove200000APin() {
        add("B2"); add("B2"); vm.onCashInputChange("300.000"); vm.saveTransaction(false)
        vm.cancelHistoryTransaction(1)
        vm.onVoidReasonChange("ab"); vm.confirmVoid()
        assertEquals(null, vm.state.supervisorVoidOriginal)
        vm.onVoidReasonChange("Barang rusak"); vm.confirmVoid()
        vm.onSupervisorPinChange("admin123"); vm.confirmSupervisorPin()
        assertEquals("VOID", repos.penjualanRepository.get(1)?.status)
        assertEquals(listOf("Barang rusak 300000.0 Administrator"), voidLog())
    }

    @Test
    fun keysMoveFocusAndStartTheirActions() = onScreen {
        field("Kode").performKeyInput { pressKey(Key.Escape) }
        assertEquals(1, left)
        enter("Kode", "A1")
        field("Kode").performKeyInput { pressKey(Key.F2) }
        field("Kode Customer").assertIsFocused()
        field("Kode Customer").performKeyInput { pressKey(Key.Escape) }
        assertTrue(vm.state.isConfirmCancelVisible)
        vm.closeConfirmCancel()
        field("Kode").performKeyInput { pressKey(Key.F9) }
        assertEquals(1, count("LUNAS"))
    }

    @Test
    fun ppobPrepaidAndPostpaidJoinTheCartErrorsAddNothing() {
        val iak = startIakStub(0)
        SessionManager.getInstance().apply { iakUrl = "http://localhost:${iak.address.port}"; iakApiKey = "kunci" }
        try {
            vm.onNoHpChange("08123456789"); vm.onServiceSelect("PULSA"); vm.openPpobPrices()
            await { !vm.state.isFetchingPrepaidList }
            vm.selectPrepaidItem(vm.state.prepaidList.first())
            await { vm.state.cartItems.size == 1 }
            vm.onNoHpChange("000"); vm.onServiceSelect("PLN PASCABAYAR"); vm.openPpobPrices()
            await { !vm.state.isFetchingPostpaidList }
            vm.onPostpaidSelected(vm.state.postpaidList.single())
            await { vm.state.toastMessage == "PPOB: Nomor pelanggan tidak ditemukan" }
            vm.onNoHpChange("512345678901"); vm.onPostpaidSelected(vm.state.postpaidList.single())
            await { vm.state.isPostpaidDetailVisible }
            vm.payPostpaid()
            await { vm.state.cartItems.size == 2 }
            assertEquals(152500.0, vm.state.cartItems[1].harga)
        } finally {
            iak.stop(0)
        }
        vm.consumeToast(); vm.openPpobPrices()
        await { vm.state.toastLevel == ToastLevel.Danger && !vm.state.isFetchingPostpaidList }
        assertEquals(2, vm.state.cartItems.size)
    }
}
