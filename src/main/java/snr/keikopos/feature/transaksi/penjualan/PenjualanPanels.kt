/*
 * Builds the sales screen's panels from one PenjualanState snapshot and sends every edit and
 * button press to PenjualanViewModel, so these composables hold almost no state of their own.
 * Landscape puts SalesPane beside a 360 dp column with an optional PPOB card and the payment card.
 * Portrait shows SalesPane alone, and StickySummary's Bayar opens the payment sheet elsewhere. The
 * caller creates the FocusRequesters and threads the same ones into both the fields and
 * penjualanKeyHandler, so F-keys can jump between fields.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.focus.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.*
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import snr.keikopos.global.*
import snr.keikopos.models.CartItem

/**
 * One 8 dp spacing shared by every column and row here.
 */
private val Gap = Arrangement.spacedBy(8.dp)

/**
 * requestFocus throws when the requester is not attached, for example on the card fields while
 * cash payment is chosen; runCatching turns such a key press into a no-op.
 */
private fun FocusRequester.tryFocus() = runCatching { requestFocus() }

@Composable
private fun FieldRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // Tighter 4 dp spacing, with children centred vertically so icons line up with the text
    // fields.
    Row(modifier, Arrangement.spacedBy(4.dp), Alignment.CenterVertically, content)
}

@Composable
private fun Input(
    value: String, onChange: (String) -> Unit, label: String, focus: FocusRequester,
    modifier: Modifier = Modifier.fillMaxWidth(), onEnter: (() -> Unit)? = null, enabled: Boolean = true
) {
    // focusRequester is appended after the caller's modifier, so weight and width from the caller
    // still apply.
    CommonCompactOutlinedInput(value, onChange, label, modifier.focusRequester(focus), enabled, onEnter)
}

@Composable
private fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
fun PenjualanLandscapeContent(
    state: PenjualanState, viewModel: PenjualanViewModel, isDesktop: Boolean, showPpobPanel: Boolean, serviceTfv: TextFieldValue,
    onServiceTfvChange: (TextFieldValue) -> Unit, kodeFr: FocusRequester, qtyFr: FocusRequester, hargaFr: FocusRequester,
    discFr: FocusRequester, satuanFr: FocusRequester, customerFr: FocusRequester, discAkhirFr: FocusRequester,
    noHpFr: FocusRequester, cardFr: FocusRequester, bankFr: FocusRequester, noKartuFr: FocusRequester,
    cashFr: FocusRequester, simpanFr: FocusRequester, cetakFr: FocusRequester, pendingFr: FocusRequester,
    onOpenScanner: () -> Unit, onOpenCustomerScanner: () -> Unit
) {
    Row(Modifier.fillMaxSize().padding(8.dp), Gap) {
        // weight(1f) gives the sales pane all the width left after the fixed 360 dp column.
        SalesPane(state, viewModel, Modifier.weight(1f), false, customerFr, kodeFr, qtyFr, hargaFr, discFr,
            satuanFr, onOpenScanner, onOpenCustomerScanner)
        Column(Modifier.width(360.dp), Gap) {
            // The PPOB card is left out entirely when showPpobPanel is false, so noHpFr has no
            // field in this layout then.
            if (showPpobPanel) Card {
                Column(Modifier.padding(12.dp), Gap) {
                    FieldRow {
                        PenjualanIcons.electricalServicesIcon()
                        Title("PPOB")
                    }
                    PpobContent(state, viewModel, serviceTfv, onServiceTfvChange, noHpFr)
                }
            }
            // fill = false lets the payment card shrink to its content yet never grow past the
            // remaining height; the sheet scrolls inside it.
            Card(Modifier.weight(1f, fill = false)) {
                // this is the Card's ColumnScope, passed on as columnScope.
                PaymentSheetContent(state, viewModel, isDesktop, discAkhirFr, bankFr, noKartuFr, cardFr,
                    cashFr, simpanFr, cetakFr, pendingFr, this)
            }
        }
    }
}

@Composable
fun PenjualanPortraitContent(
    state: PenjualanState, viewModel: PenjualanViewModel,
    kodeFocusRequester: FocusRequester, qtyFocusRequester: FocusRequester, hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester, satuanFocusRequester: FocusRequester, customerFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester, onOpenScanner: () -> Unit, onOpenCustomerScanner: () -> Unit
) {
    // portrait = true only switches the customer-row buttons to their portrait icon variants.
    SalesPane(state, viewModel, Modifier.fillMaxSize().padding(8.dp), true, customerFocusRequester, kodeFocusRequester,
        qtyFocusRequester, hargaFocusRequester, discFocusRequester, satuanFocusRequester, onOpenScanner, onOpenCustomerScanner)
}

@Composable
private fun SalesPane(
    state: PenjualanState, viewModel: PenjualanViewModel, modifier: Modifier, portrait: Boolean,
    customerFr: FocusRequester, kodeFr: FocusRequester, qtyFr: FocusRequester, hargaFr: FocusRequester,
    discFr: FocusRequester, satuanFr: FocusRequester, onOpenScanner: () -> Unit, onOpenCustomerScanner: () -> Unit
) {
    Column(modifier, Gap) {
        FieldRow {
            PenjualanIcons.personIcon()
            // Enter runs addCustomerFromKodeInput on the typed kode; the label beside it reads
            // Umum until a customer is selected.
            Input(state.customerKodeInput, viewModel::onCustomerKodeChange, "Kode Customer", customerFr, Modifier.weight(1f),
                viewModel::addCustomerFromKodeInput)
            Text(state.selectedCustomer?.nama ?: "Umum", Modifier.weight(1f), maxLines = 1)
            IconButton(onOpenCustomerScanner, content = if (portrait) PenjualanIcons.portraitQrCodeIcon else PenjualanIcons.qrCodeIcon)
            IconButton(viewModel::openFindCustomer, content = if (portrait) PenjualanIcons.portraitSearchIcon else PenjualanIcons.searchIcon)
            IconButton(viewModel::openAddCustomer, content = if (portrait) PenjualanIcons.portraitAddCustomerIcon else PenjualanIcons.addCustomerIcon)
        }
        FieldRow {
            CommonDropdown("Lokasi", state.selectedLokasi, state.availableLokasi, viewModel::onLokasiChange, Modifier.weight(0.7f))
            // Enter runs addFromKodeInput on the typed item code.
            Input(state.kodeInput, viewModel::onKodeInputChange, "Kode", kodeFr, Modifier.weight(1f), viewModel::addFromKodeInput)
            TextButton(onOpenScanner) {
                PenjualanIcons.qrCodeIcon()
                Text("Scan")
            }
            TextButton(viewModel::openFindBarang) {
                PenjualanIcons.findBarangIcon()
                Text("Cari")
            }
        }
        // A negative editItemIndex means no line is selected; with -1 the three edit inputs are
        // disabled and unit choices are dropped.
        val editing = state.editItemIndex >= 0
        val save = viewModel::saveEditItem
        FieldRow {
            // Enter in any of the three edit fields calls saveEditItem, the same save for all of
            // them.
            Input(state.editQtyInput, viewModel::onEditQtyChange, "Qty", qtyFr, Modifier.weight(0.8f), save, editing)
            Input(state.editHargaInput, viewModel::onEditHargaChange, "Harga", hargaFr, Modifier.weight(1.3f), save, editing)
            Input(state.editDiscountInput, viewModel::onEditDiscountChange, "Disc %", discFr, Modifier.weight(0.8f), save, editing)
            // The dropdown stays clickable but ignores the choice when not editing; units with a
            // null name are left out of the list.
            CommonDropdown("Satuan", state.editSatuanInput, state.availableSatuan.mapNotNull { it.satuan },
                { if (editing) viewModel.onEditSatuanChange(it) }, Modifier.weight(1f).focusRequester(satuanFr))
        }
        Card(Modifier.weight(1f).fillMaxWidth()) {
            // The empty notice is drawn above the LazyColumn, which then has no rows.
            if (state.cartItems.isEmpty()) Text("Keranjang kosong", Modifier.padding(16.dp), MaterialTheme.colorScheme.onSurfaceVariant)
            LazyColumn {
                // The row index goes to openEditItem, and the row at editItemIndex is highlighted,
                // so a tap selects that line for the edit fields.
                itemsIndexed(state.cartItems) { i, item ->
                    CartLine(item, i == state.editItemIndex) { viewModel.openEditItem(i) }
                }
            }
        }
    }
}

@Composable
private fun CartLine(item: CartItem, selected: Boolean, onClick: () -> Unit) {
    val bg = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
    FieldRow(Modifier.background(bg).clickable(onClick = onClick).padding(12.dp)) {
        Column(Modifier.weight(1f)) {
            Text(item.nama, fontWeight = FontWeight.SemiBold)
            // Whole quantities drop the decimal: 2.0 shows as 2, while 2.5 stays 2.5.
            val qty = "${item.qty}".removeSuffix(".0")
            // A zero discount is left out; 10.0 appends " · Disc 10%".
            val disc = if (item.disc != 0.0) " · Disc ${"${item.disc}".removeSuffix(".0")}%" else ""
            Text("${item.kode} · $qty ${item.satuan.orEmpty()} x ${formatInputNumber(item.harga)}$disc",
                style = MaterialTheme.typography.bodySmall)
        }
        // A missing subtotal shows as 0 rather than leaving the column blank.
        Text(formatCurrency(item.subTotal ?: 0.0))
    }
    HorizontalDivider()
}

@Composable
private fun AmountLine(label: String, value: Double, weight: FontWeight? = null) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
        Text(label, fontWeight = weight)
        Text(formatCurrency(value), fontWeight = weight)
    }
}

@Composable
fun PaymentSheetContent(
    state: PenjualanState, viewModel: PenjualanViewModel, isDesktop: Boolean,
    discAkhirFocusRequester: FocusRequester, bankFocusRequester: FocusRequester, noKartuFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester, cashFocusRequester: FocusRequester, simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester, pendingFocusRequester: FocusRequester, columnScope: ColumnScope
) {
    // fillMaxWidth then wrapContentWidth lets the content measure narrower and centres it, and
    // widthIn caps it at 520 dp.
    val centered = Modifier.fillMaxWidth().wrapContentWidth().widthIn(max = 520.dp)
    // Padding comes after verticalScroll, so it scrolls with the content instead of framing the
    // viewport.
    Column(centered.verticalScroll(rememberScrollState()).padding(16.dp), Gap) {
        FieldRow {
            Title("Pembayaran")
            PenjualanIcons.paymentsIcon()
        }
        AmountLine("Subtotal", state.subTotal)
        // Both amounts come from state; this panel does no arithmetic.
        Input(state.discAkhirInput, viewModel::onDiscAkhirChange, "Diskon", discAkhirFocusRequester)
        AmountLine("Total Bayar", state.totalBayar, FontWeight.Bold)
        FieldRow {
            // The two chips act as one switch on isCardPayment; the cash field shows in both
            // modes.
            FilterChip(!state.isCardPayment, { viewModel.setCardPayment(false) }, { Text("Bayar Tunai") })
            FilterChip(state.isCardPayment, { viewModel.setCardPayment(true) }, { Text("Bayar Kartu") })
        }
        FieldRow {
            Input(state.cashInput, viewModel::onCashInputChange, "Tunai", cashFocusRequester, Modifier.weight(1f))
            // Copy fills cash with totalBayar in input format, for an exact payment.
            TextButton({ viewModel.onCashInputChange(formatInputNumber(state.totalBayar)) }, content = PenjualanIcons.copyButtonContent)
            // Reset clears the cash field through the same change handler as typing.
            TextButton({ viewModel.onCashInputChange("") }, content = PenjualanIcons.resetButtonContent)
        }
        // Card fields exist only in card mode, so their focus requesters are detached otherwise.
        if (state.isCardPayment) {
            Input(state.cardInput, viewModel::onCardInputChange, "Kartu", cardFocusRequester)
            Input(state.bankInput, viewModel::onBankInputChange, "Bank", bankFocusRequester)
            Input(state.noKartuInput, viewModel::onNoKartuInputChange, "No Kartu", noKartuFocusRequester)
        }
        FieldRow {
            // Simpan and Cetak both call saveTransaction and differ only in the flag they pass;
            // both are disabled while isSaving.
            CommonButton("Simpan", { viewModel.saveTransaction(false) }, Modifier.weight(1f).focusRequester(simpanFocusRequester),
                enabled = !state.isSaving)
            CommonButton("Cetak", { viewModel.saveTransaction(true) }, Modifier.weight(1f).focusRequester(cetakFocusRequester),
                ButtonVariant.Outline, enabled = !state.isSaving)
        }
        // Pending opens the pending-save step and is also disabled while saving; F8 does the same.
        OutlinedButton(viewModel::openPendingSave, Modifier.fillMaxWidth().focusRequester(pendingFocusRequester), !state.isSaving) {
            PenjualanIcons.hourglassIcon()
            Spacer(Modifier.width(6.dp))
            Text("Pending")
        }
    }
}

@Composable
fun PpobContent(
    state: PenjualanState, viewModel: PenjualanViewModel, serviceTFV: TextFieldValue,
    onServiceTFVChange: (TextFieldValue) -> Unit, noHpFocusRequester: FocusRequester
) {
    // open controls only the service menu, so it resets when PpobContent leaves composition.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Gap) {
        Input(state.noHp, viewModel::onNoHpChange, "No HP / ID Pelanggan", noHpFocusRequester)
        Box {
            // The service field also takes free text; its TextFieldValue is owned by the caller.
            OutlinedTextField(serviceTFV, onServiceTFVChange, Modifier.fillMaxWidth(), label = { Text("Layanan") },
                trailingIcon = { IconButton({ open = true }) { Icon(Icons.Default.ArrowDropDown, "Pilih Layanan") } })
            DropdownMenu(open, { open = false }) {
                // Picking a service writes its name with the cursor at the end, for example
                // TextRange(5) for a five-letter name, and closes the menu.
                PenjualanState.ppobServices.forEach { s ->
                    DropdownMenuItem({ Text(s) }, { open = false; onServiceTFVChange(TextFieldValue(s, TextRange(s.length))) })
                }
            }
        }
        FieldRow {
            CommonButton("Daftar Harga", viewModel::openPpobPrices, Modifier.weight(1f))
            CommonButton("Cari Harga", viewModel::openFindMopul, Modifier.weight(1f), ButtonVariant.Outline)
        }
    }
}

@Composable
private fun BarButton(text: String, onClick: () -> Unit) {
    TextButton(onClick, contentPadding = PaddingValues(horizontal = 8.dp)) { Text(text) }
}

@Composable
fun PenjualanLandscapeActions(
    state: PenjualanState, viewModel: PenjualanViewModel, discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester, noHpFocusRequester: FocusRequester
) {
    // Reuses the portrait actions with showPpobPanel false, so no PPOB button appears and the
    // empty lambda is never called.
    PenjualanPortraitActions(false, {}, viewModel::openPendingList, viewModel::toggleHistory, state.showHistory)
    // Batal passes false to confirmCancel, while the back arrow and Escape pass true.
    BarButton("Batal") { viewModel.confirmCancel(false) }
}

@Composable
fun PenjualanPortraitActions(
    showPpobPanel: Boolean, showPpobSheet: () -> Unit, openPendingList: () -> Unit, toggleHistory: () -> Unit, showHistory: Boolean
) {
    // The PPOB button appears only when showPpobPanel is true.
    if (showPpobPanel) BarButton("PPOB", showPpobSheet)
    BarButton("Pending List", openPendingList)
    BarButton(if (showHistory) "Tutup Riwayat" else "Riwayat", toggleHistory)
}

@Composable
fun StickySummary(state: PenjualanState, showPaymentSheet: () -> Unit) {
    Surface(tonalElevation = 3.dp, shadowElevation = 4.dp) {
        FieldRow(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Column(Modifier.weight(1f)) {
                Text("${state.cartItems.size} item")
                Title(formatCurrency(state.totalBayar))
            }
            // Bayar is disabled on an empty cart, so the payment sheet cannot open with nothing to
            // pay.
            CommonButton("Bayar", showPaymentSheet, enabled = state.cartItems.isNotEmpty())
        }
    }
}

@Composable
fun penjualanTopBarTitle(state: PenjualanState) {
    Column {
        Text("Penjualan", fontWeight = FontWeight.Bold)
        Text(formatCurrency(state.totalBayar), style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun penjualanTopBarNavigation(state: PenjualanState, viewModel: PenjualanViewModel) {
    // Back goes through confirmCancel(true) instead of popping directly, so the view model decides
    // whether the screen is left.
    IconButton({ viewModel.confirmCancel(true) }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") }
}

/**
 * Returns a key listener for the sales screen. Only KeyDown is handled, so each press acts once
 * and key releases pass through, and every listed key returns true so it is consumed there.
 */
fun penjualanKeyHandler(
    state: PenjualanState, viewModel: PenjualanViewModel, noHpFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester, discAkhirFocusRequester: FocusRequester, cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester, cetakFocusRequester: FocusRequester, pendingFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester, discFocusRequester: FocusRequester, onBack: () -> Unit
): (KeyEvent) -> Boolean = handler@{ e ->
    if (e.type != KeyEventType.KeyDown) return@handler false
    when (e.key) {
        // F1 focuses the item code through the view model's focus target instead of through a
        // requester.
        Key.F1 -> viewModel.updateFocusTarget(PenjualanState.FocusTarget.Kode)
        Key.F2 -> customerFocusRequester.tryFocus()
        Key.F3 -> viewModel.openFindBarang()
        Key.F4 -> discAkhirFocusRequester.tryFocus()
        Key.F5 -> cashFocusRequester.tryFocus()
        Key.F6 -> hargaFocusRequester.tryFocus()
        Key.F7 -> discFocusRequester.tryFocus()
        // F8 to F10 first move focus to the matching button and then run its action, so focus
        // rests there afterwards.
        Key.F8 -> { pendingFocusRequester.tryFocus(); viewModel.openPendingSave() }
        Key.F9 -> { simpanFocusRequester.tryFocus(); viewModel.saveTransaction(false) }
        Key.F10 -> { cetakFocusRequester.tryFocus(); viewModel.saveTransaction(true) }
        Key.F11 -> noHpFocusRequester.tryFocus()
        Key.F12 -> viewModel.openPendingList()
        // Escape with items in the cart goes to confirmCancel(true); with an empty cart it leaves
        // at once through onBack.
        Key.Escape -> if (state.cartItems.isNotEmpty()) viewModel.confirmCancel(true) else onBack()
        else -> return@handler false
    }
    true
}

/**
 * Plain setters and forwarders that let callers change a hoisted MutableState or reach the view
 * model through a top-level function.
 */
fun setShowPpobSheet(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun setShowPaymentSheet(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun setServiceTFV(s: MutableState<TextFieldValue>, v: TextFieldValue) { s.value = v }
fun onServiceSelect(viewModel: PenjualanViewModel, serviceName: String) = viewModel.onServiceSelect(serviceName)
fun openPendingList(viewModel: PenjualanViewModel) = viewModel.openPendingList()
fun toggleHistory(viewModel: PenjualanViewModel) = viewModel.toggleHistory()
fun resetTransaction(viewModel: PenjualanViewModel) = viewModel.resetTransaction()
fun confirmVoid(viewModel: PenjualanViewModel) = viewModel.confirmVoid()
/**
 * Reads the current wide-screen flag from a State, so a composable caller recomposes when it
 * changes.
 */
fun isWideScreenLayout(isWideScreen: State<Boolean>) = isWideScreen.value
