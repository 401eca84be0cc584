/*
 * UI and view-model tests of the sale screen on one seeded database: products A1 (5000 with 10%
 * off and a DUS unit at 100000) and B2 (150000), and customer C1, Budi. Tests drive
 * PenjualanScreen by label and key presses, or call PenjualanViewModel directly, and check the
 * cart, the toasts and the saved rows. The PPOB test talks to a local IAK stub on the Swing event
 * thread and polls for the asynchronous results.
 */
package snr.keikopos

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import java.time.LocalDate
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import snr.keikopos.data.Billing
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper.query
import snr.keikopos.db.RepositoryHelper.update
import snr.keikopos.db.entities.PenjualanEntity
import snr.keikopos.feature.transaksi.penjualan.*
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.shared.repository.RepositorySwitcher
import stubs.startIakStub

@OptIn(ExperimentalTestApi::class)
class PenjualanTest {
    /**
     * Init blocks and property initializers run in the order they are declared, so the data folder
     * and seed rows exist before repos and vm are created.
     */
    init {
        freshData()
        update("INSERT INTO barang VALUES ('A1', 'Teh', 'PCS', 5000, 10), ('B2', 'Beras', 'SAK', 150000, 0)")
        update("INSERT INTO barang_satuan VALUES ('A1', 'DUS', 100000)")
        update("INSERT INTO customer (kode, nama) VALUES ('C1', 'Budi')")
    }

    private val repos = RepositorySwitcher()
    /**
     * The same view model is shown on screen and called directly, so both paths act on one state.
     */
    private val vm = PenjualanViewModel(repos, SessionManager.getInstance(), ReceiptService())
    private val state get() = vm.state
    /**
     * Counts how often the screen asks to go back.
     */
    private var left = 0

    private fun onScreen(block: ComposeUiTest.() -> Unit) = runComposeUiTest {
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides repos, LocalSessionManager provides SessionManager.getInstance()) {
                PenjualanScreen({ left++ }, vm)
            }
        }
        block()
    }

    /**
     * Matches only editable nodes, so a label finds its text field and not some other text that
     * happens to be equal.
     */
    private fun ComposeUiTest.field(label: String) = onNode(hasText(label) and hasSetTextAction())
    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performClick()
    private fun ComposeUiTest.enter(label: String, text: String) {
        field(label).performTextReplacement(text)
        // Enter is what the fields' onEnter hook acts on, so replacing the text alone would not
        // submit it.
        field(label).performKeyInput { pressKey(Key.Enter) }
    }

    private fun add(kode: String) = vm.run { onKodeInputChange(kode); addFromKodeInput() }
    /**
     * Counts saved sales with the given status, LUNAS by default.
     */
    private fun sales(status: String = "LUNAS") = query("SELECT COUNT(*) FROM penjualan WHERE status = ?", status) { it.getInt(1) }[0]
    private fun voidLog() = query("SELECT alasan, total, supervisor FROM void_log") { "${it.getString(1)} ${it.getDouble(2)} ${it.getString(3)}" }
    private fun await(condition: () -> Boolean) {
        // Polls up to 500 times, 20 ms apart, so it waits about 10 seconds at most.
        repeat(500) { if (condition()) return else Thread.sleep(20) }
        error("timed out")
    }

    @Test
    fun codeAddsALineAgainRaisesItsQtyUnknownIsRefused() = onScreen {
        enter("Kode", "A1"); enter("Kode", "A1"); enter("Kode", "ZZ")
        onNodeWithText("Barang ZZ tidak ditemukan").assertExists()
        // Two A1 lines merge into qty 2: 2 × 5000 × 0.9 = 9000. The unknown code adds nothing.
        assertEquals(listOf(2.0, 9000.0), listOf(state.cartItems.single().qty, state.totalBayar))
    }

    @Test
    fun editRefusesZeroQtyTakesUnitPriceAndAsksAuthorization() = onScreen {
        enter("Kode", "A1")
        click("Teh")
        // A qty of 0 is refused, and the line keeps qty 1.
        vm.onEditQtyChange("0"); vm.saveEditItem()
        assertEquals(1.0, state.cartItems[0].qty)
        // Picking the DUS unit takes that unit's price, 100000.
        vm.onEditQtyChange("3"); vm.onEditSatuanChange("DUS"); vm.saveEditItem()
        assertEquals(listOf(3.0, 100000.0), state.cartItems[0].run { listOf(qty, harga) })
        // Lowering the price to 90.000 needs a password: a wrong one shows "Password salah", and
        // admin123 lets the change through.
        vm.openEditItem(0); vm.onEditHargaChange("90.000"); vm.saveEditItem()
        vm.onAuthPasswordChange("salah"); vm.confirmAuth()
        onNodeWithText("Password salah").assertExists()
        vm.onAuthPasswordChange("admin123"); vm.confirmAuth()
        assertEquals(90000.0, state.cartItems[0].harga)
        // Raising the discount to 11% asks for authorization again, even with the price back at
        // 100000.
        vm.openEditItem(0); vm.onEditHargaChange("100.000"); vm.onEditDiscountChange("11"); vm.saveEditItem()
        assertEquals(true, state.authState.visible)
    }

    @Test
    fun customerByCodeAndAddedCustomerIsSaved() = onScreen {
        enter("Kode Customer", "C1")
        assertEquals("Budi", state.selectedCustomer?.nama)
        enter("Kode Customer", "C9")
        onNodeWithText("Customer C9 tidak ditemukan").assertExists()
        vm.openAddCustomer()
        // Typing into the add-customer fields and saving writes C2 to the table and closes the
        // form.
        field("Kode Customer*").performTextInput("C2")
        field("Nama*").performTextInput("Sari")
        click("Simpan Customer")
        assertEquals(listOf("Sari", false), listOf(repos.customerRepository.findByKode("C2")?.nama, state.isAddCustomerVisible))
    }

    @Test
    fun cashSaleIsSavedWithItsLinesAndChange() = onScreen {
        enter("Kode", "A1")
        field("Tunai").performTextReplacement("10.000")
        click("Simpan")
        // A1 costs 4500 after its discount, so 10.000 cash leaves 5.500 in change. The sale gets
        // id 1 and the cart is emptied.
        onNodeWithText("Rp 5.500").assertExists()
        assertEquals(listOf(1, "A1", 0), listOf(sales(), repos.penjualanRepository.getDetails(1)[0].kode, state.cartItems.size))
    }

    @Test
    fun underpaidPrintAndPlanLimit() {
        // 1.000 cash against 4500 is underpaid. Answering yes moves the remaining 3.500 to card
        // payment.
        add("A1"); vm.onCashInputChange("1.000"); vm.saveTransaction(true)
        vm.handleUnderpaidYes()
        assertEquals(listOf(true, "3.500"), listOf(state.isCardPayment, state.cardInput))
        vm.saveTransaction(true)
        // The sale is saved even though printing fails, because no printer has been chosen.
        assertEquals(listOf(1, "Gagal cetak: Printer belum dipilih di Setting"), listOf(sales(), state.toastMessage))
        add("A1"); vm.saveTransaction(false); vm.handleUnderpaidNo()
        // The inserted rows are LUNAS sales dated today, so they count toward the free plan's
        // daily limit.
        repeat(Billing.FREE_PLAN_DAILY_SALES - 2) { update("INSERT INTO penjualan (no_trx, tanggal, status) VALUES ('X', datetime('now', 'localtime'), 'LUNAS')") }
        add("A1"); vm.onCashInputChange("5.000"); vm.saveTransaction(false)
        // The next cash sale leaves the count at exactly the limit, and the upgrade dialog is
        // shown.
        assertEquals(listOf(true, Billing.FREE_PLAN_DAILY_SALES), listOf(state.showUpgradeDialog, sales()))
        Billing.isPaid = true
        // A paid plan lets the same save through, one past the limit. The flag is reset in finally
        // so other tests see the free plan.
        try { vm.saveTransaction(false) } finally { Billing.isPaid = false }
        assertEquals(Billing.FREE_PLAN_DAILY_SALES + 1, sales())
    }

    @Test
    fun draftGoesOutAndComesBack() = onScreen {
        enter("Kode", "A1"); enter("Kode Customer", "C1")
        click("Pending"); click("Ya, Pending")
        // Waits until the pending save has cleared the cart before the draft list is opened.
        waitUntil { state.cartItems.isEmpty() }
        vm.openPendingList()
        click(state.pendingList.single().noTrx)
        assertEquals(listOf("A1", "Budi"), listOf(state.cartItems.single().kode, state.selectedCustomer?.nama))
        click("Simpan")
        // Saving the reloaded draft replaces it, so no PENDING row is left and one LUNAS sale
        // exists.
        assertEquals(listOf(0, 1), listOf(sales("PENDING"), sales()))
    }

    @Test
    fun historyFiltersByDateAndSearchAndVoidsASaleWithReasonAndPin() = onScreen {
        val yesterday = LocalDate.now().minusDays(1)
        // A sale saved directly, dated yesterday, so the date filters have something to separate.
        repos.penjualanRepository.save(PenjualanEntity(noTrx = "PJ-KEMARIN", tanggal = "$yesterday 10:00:00"), emptyList(), null)
        enter("Kode", "B2"); enter("Kode", "B2"); enter("Kode Customer", "C1")
        click("Simpan"); vm.closeChangeModal()
        click("Riwayat")
        // By default the history lists only today's sale, B2 × 2 for 300000.
        val today = state.historyList.single().noTrx
        vm.onHistoryDateFilterChange("Kemarin")
        onNodeWithText("PJ-KEMARIN").assertExists()
        onNodeWithText(today).assertDoesNotExist()
        // A custom range from yesterday to today includes both sales.
        vm.onHistoryDateFilterChange("Custom"); vm.onHistoryStartDateChange("$yesterday"); vm.onHistoryEndDateChange("${LocalDate.now()}")
        assertEquals(2, state.historyList.size)
        vm.onHistorySearchCategoryChange("Customer"); vm.onHistorySearchQueryChange("bud")
        assertEquals(listOf(today), state.historyList.map { it.noTrx })
        click("Void")
        // "ab" is shorter than the 3-character minimum, so no supervisor step opens.
        field("Alasan* (min 3 karakter)").performTextInput("ab"); click("Lanjut Verifikasi")
        assertEquals(null, state.supervisorVoidOriginal)
        // performTextInput appends, so the reason becomes "abc rusak". Supervisor admin123 is
        // logged as Administrator.
        field("Alasan* (min 3 karakter)").performTextInput("c rusak"); click("Lanjut Verifikasi")
        field("Username Supervisor").performTextInput("admin123"); click("Konfirmasi")
        assertEquals(listOf("VOID", listOf("abc rusak 300000.0 Administrator")), listOf(state.historyList[0].status, voidLog()))
    }

    @Test
    fun cartVoidUnderAndOverTheLimitWritesTheLog() = onScreen {
        enter("Kode", "A1")
        onNodeWithContentDescription("Kembali").performClick()
        // Voiding the 4500 cart from the back arrow is logged with no supervisor.
        click("Ya, Catat Void"); vm.onVoidReasonChange("Salah input"); click("[Ya, Void]")
        enter("Kode", "B2"); enter("Kode", "B2")
        // The 300000 cart needs a supervisor PIN, and a wrong PIN shows an error message.
        vm.confirmCancel(false)
        click("Ya, Catat Void"); vm.onVoidReasonChange("Customer batal"); click("[Ya, Void]")
        field("PIN Supervisor*").performTextInput("salah"); click("[Verifikasi]")
        onNodeWithText("PIN salah atau tidak berhak void").assertExists()
        field("PIN Supervisor*").performTextReplacement("admin123"); click("[Verifikasi]")
        assertEquals(listOf("Salah input 4500.0 null", "Customer batal 300000.0 Administrator"), voidLog())
        assertEquals(0, state.cartItems.size)
    }

    @Test
    fun keysMoveFocusAndStartTheirActions() = onScreen {
        // Escape on an empty cart leaves the screen, which counts one call to left.
        field("Kode").performKeyInput { pressKey(Key.Escape) }
        enter("Kode", "A1")
        field("Kode").performKeyInput { pressKey(Key.F2) }
        // F2 moves focus to the customer field. With items in the cart, Escape there asks to
        // cancel instead of leaving.
        field("Kode Customer").assertIsFocused().performKeyInput { pressKey(Key.Escape) }
        assertEquals(listOf(1, true), listOf(left, state.isConfirmCancelVisible))
        vm.closeConfirmCancel()
        // F9 saves the sale from the keyboard.
        field("Kode").performKeyInput { pressKey(Key.F9) }
        assertEquals(1, sales())
    }

    @Test
    fun ppobPrepaidAndPostpaidJoinTheCartErrorsAddNothing() {
        // Runs each step on the Swing event thread and waits for that step to finish.
        fun onUi(block: PenjualanViewModel.() -> Unit) = SwingUtilities.invokeAndWait { vm.block() }
        val iak = startIakStub(0)
        SessionManager.getInstance().apply { iakUrl = "http://localhost:${iak.address.port}"; iakApiKey = "kunci" }
        try {
            onUi { onNoHpChange("08123456789"); onServiceSelect("PULSA"); openPpobPrices() }
            await { !state.isFetchingPrepaidList }
            onUi { selectPrepaidItem(state.prepaidList[0]) }
            await { state.cartItems.size == 1 && !state.isMopulProcessing }
            // Customer number 000 makes the stub answer not found. The test waits for that toast,
            // and nothing is added to the cart.
            onUi { onNoHpChange("000"); onServiceSelect("PLN PASCABAYAR"); openPpobPrices() }
            await { !state.isFetchingPostpaidList }
            onUi { onPostpaidSelected(state.postpaidList[0]) }
            await { state.toastMessage == "PPOB: Nomor pelanggan tidak ditemukan" }
            onUi { onNoHpChange("512345678901"); onPostpaidSelected(state.postpaidList[0]) }
            await { state.isPostpaidDetailVisible }
            onUi { payPostpaid() }
            await { state.cartItems.size == 2 }
            // The postpaid line is priced at the price of the paid bill, 152500.
            assertEquals(152500.0, state.cartItems[1].harga)
        } finally {
            iak.stop(0)
        }
        // With the stub stopped, loading prices gives a PPOB error toast. Clearing the old toast
        // first makes sure the await sees the new one.
        onUi { consumeToast(); openPpobPrices() }
        await { state.toastMessage?.startsWith("PPOB") == true }
        // The failed call leaves the two earlier lines as they were.
        assertEquals(2, state.cartItems.size)
    }
}
