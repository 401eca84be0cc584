// Some public parameters are kept only for the callers' signatures.
@file:Suppress("UNUSED_PARAMETER")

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

private val Icons0 = ComposableSingletonsPenjualanContentPanels
private val Gap = Arrangement.spacedBy(8.dp)
private val SmallPad = PaddingValues(horizontal = 8.dp)

// A requester may not be attached in the current layout; ignore that instead of crashing.
private fun FocusRequester.tryFocus() {
    runCatching { requestFocus() }
}

// Quantities and discounts may be fractional, which formatInputNumber would round.
private fun numText(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

@Composable
private fun FieldRow(content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(4.dp), Alignment.CenterVertically, content)
}

@Composable
private fun Input(
    value: String, onChange: (String) -> Unit, label: String, focus: FocusRequester,
    modifier: Modifier = Modifier.fillMaxWidth(), enabled: Boolean = true, onEnter: (() -> Unit)? = null
) {
    CommonCompactOutlinedInput(value, onChange, label, modifier.focusRequester(focus), enabled, onEnter)
}

@Composable
private fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
fun PenjualanLandscapeContent(
    state: PenjualanState, viewModel: PenjualanViewModel, isDesktop: Boolean, showPpobPanel: Boolean,
    serviceTfv: TextFieldValue, onServiceTfvChange: (TextFieldValue) -> Unit,
    wKodeFr: FocusRequester, wQtyFr: FocusRequester, wHargaFr: FocusRequester, wDiskonFr: FocusRequester,
    wSatuanFr: FocusRequester, wCustomerFr: FocusRequester, wDiskonCartFr: FocusRequester, wKerahkanFr: FocusRequester,
    wNoKartuFr: FocusRequester, wKodeBankFr: FocusRequester, wNoKartuNumFr: FocusRequester,
    rBayarFr: FocusRequester, rSimpanFr: FocusRequester, rCetakFr: FocusRequester, rPendingFr: FocusRequester,
    onOpenScanner: () -> Unit, onOpenCustomerScanner: () -> Unit
) {
    Row(Modifier.fillMaxSize().padding(8.dp), Gap) {
        SalesPane(state, viewModel, Modifier.weight(1f), false, wCustomerFr, wKodeFr, wQtyFr, wHargaFr, wDiskonFr, wSatuanFr,
            onOpenScanner, onOpenCustomerScanner)
        Column(Modifier.width(360.dp), Gap) {
            if (showPpobPanel) Card {
                Column(Modifier.padding(12.dp), Gap) {
                    FieldRow {
                        Icons0.electricalServicesIcon()
                        Title("PPOB")
                    }
                    PpobContent(state, viewModel, serviceTfv, onServiceTfvChange, wKerahkanFr)
                }
            }
            // The payment card takes the height left under PPOB and scrolls inside it.
            Card(Modifier.weight(1f, fill = false)) {
                PaymentSheetContent(state, viewModel, isDesktop, wDiskonCartFr, wKodeBankFr, wNoKartuNumFr, wNoKartuFr,
                    rBayarFr, rSimpanFr, rCetakFr, rPendingFr, this)
            }
        }
    }
}

@Composable
fun PenjualanPortraitContent(
    state: PenjualanState, viewModel: PenjualanViewModel,
    kodeFocusRequester: FocusRequester, qtyFocusRequester: FocusRequester, hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester, satuanFocusRequester: FocusRequester, customerFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester, // cash lives in the payment sheet
    onOpenScanner: () -> Unit, onOpenCustomerScanner: () -> Unit
) {
    SalesPane(state, viewModel, Modifier.fillMaxSize().padding(8.dp), true, customerFocusRequester, kodeFocusRequester,
        qtyFocusRequester, hargaFocusRequester, discFocusRequester, satuanFocusRequester, onOpenScanner, onOpenCustomerScanner)
}

// Customer row, entry rows and cart; the portrait layout uses its own customer icon instances.
@Composable
private fun SalesPane(
    state: PenjualanState, viewModel: PenjualanViewModel, modifier: Modifier, portrait: Boolean,
    customerFr: FocusRequester, kodeFr: FocusRequester, qtyFr: FocusRequester, hargaFr: FocusRequester,
    discFr: FocusRequester, satuanFr: FocusRequester, onOpenScanner: () -> Unit, onOpenCustomerScanner: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    Column(modifier, Gap) {
        FieldRow {
            Icons0.personIcon()
            Input(state.customerKodeInput, viewModel::onCustomerKodeChange, "Kode Customer", customerFr, Modifier.weight(1f),
                onEnter = viewModel::addCustomerFromKodeInput)
            Text(state.selectedCustomer?.nama ?: "Umum", Modifier.weight(1f), maxLines = 1)
            IconButton(onOpenCustomerScanner, content = if (portrait) Icons0.qrCodeIcon2 else Icons0.qrCodeIcon)
            IconButton(viewModel::openFindCustomer, content = if (portrait) Icons0.searchIcon2 else Icons0.searchIcon)
            IconButton(viewModel::openAddCustomer, content = if (portrait) Icons0.addCustomerIcon2 else Icons0.addCustomerIcon)
        }
        FieldRow {
            CommonDropdown("Lokasi", state.selectedLokasi, state.availableLokasi, viewModel::onLokasiChange, Modifier.weight(0.7f))
            Input(state.kodeInput, viewModel::onKodeInputChange, "Kode", kodeFr, Modifier.weight(1f), onEnter = viewModel::addFromKodeInput)
            TextButton(onOpenScanner) {
                Icons0.qrCodeIcon()
                Text("Scan")
            }
            TextButton(viewModel::openFindBarang) {
                Icons0.searchIcon3()
                Text("Cari")
            }
        }
        // These fields edit the cart line picked below, so they stay disabled until one is picked.
        val editing = state.editItemIndex >= 0
        val save = viewModel::saveEditItem
        FieldRow {
            Input(state.editQtyInput, viewModel::onEditQtyChange, "Qty", qtyFr, Modifier.weight(0.8f), editing, save)
            Input(state.editHargaInput, viewModel::onEditHargaChange, "Harga", hargaFr, Modifier.weight(1.3f), editing, save)
            Input(state.editDiscountInput, viewModel::onEditDiscountChange, "Disc %", discFr, Modifier.weight(0.8f), editing, save)
            CommonDropdown("Satuan", state.editSatuanInput, state.availableSatuan.mapNotNull { it.satuan },
                { if (editing) viewModel.onEditSatuanChange(it) }, Modifier.weight(1f).focusRequester(satuanFr))
        }
        Card(Modifier.weight(1f).fillMaxWidth()) {
            if (state.cartItems.isEmpty()) Text("Keranjang kosong", Modifier.padding(16.dp), colors.onSurfaceVariant)
            LazyColumn {
                itemsIndexed(state.cartItems) { i, item ->
                    val bg = if (i == state.editItemIndex) colors.primaryContainer else Color.Transparent
                    Row(Modifier.background(bg).clickable { viewModel.openEditItem(i) }.padding(start = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(item.nama, fontWeight = FontWeight.SemiBold)
                            val disc = if (item.disc != 0.0) " · Disc ${numText(item.disc)}%" else ""
                            Text("${item.kode} · ${numText(item.qty)} ${item.satuan.orEmpty()} x ${formatInputNumber(item.harga)}$disc",
                                style = MaterialTheme.typography.bodySmall)
                        }
                        Text(formatCurrency(item.subTotal ?: 0.0))
                        IconButton({ viewModel.removeItem(i) }) {
                            Icon(Icons.Default.Delete, "Hapus", tint = colors.error)
                        }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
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
    discAkhirFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester, noKartuFocusRequester: FocusRequester, cardFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester, simpanFocusRequester: FocusRequester, cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester, columnScope: ColumnScope
) {
    val centered = with(columnScope) { Modifier.align(Alignment.CenterHorizontally) }
    Column(centered.widthIn(max = 520.dp).verticalScroll(rememberScrollState()).padding(16.dp), Gap) {
        FieldRow {
            Title("Pembayaran")
            Icons0.paymentsIcon()
        }
        AmountLine("Subtotal", state.subTotal)
        Input(state.discAkhirInput, viewModel::onDiscAkhirChange, "Diskon", discAkhirFocusRequester)
        AmountLine("Total Bayar", state.totalBayar, FontWeight.Bold)
        FieldRow {
            FilterChip(!state.isCardPayment, { viewModel.setCardPayment(false) }, { Text("Bayar Tunai") })
            FilterChip(state.isCardPayment, { viewModel.setCardPayment(true) }, { Text("Bayar Kartu") })
        }
        if (state.isCardPayment) {
            Input(state.cardInput, viewModel::onCardInputChange, "Kartu", cardFocusRequester)
            Input(state.bankInput, viewModel::onBankInputChange, "Bank", bankFocusRequester)
            Input(state.noKartuInput, viewModel::onNoKartuInputChange, "No Kartu", noKartuFocusRequester)
        } else FieldRow {
            Input(state.cashInput, viewModel::onCashInputChange, "Tunai", cashFocusRequester, Modifier.weight(1f))
            TextButton({ viewModel.onCashInputChange(formatInputNumber(state.totalBayar)) }, content = Icons0.copyButtonContent)
            TextButton({ viewModel.onCashInputChange("") }, content = Icons0.resetButtonContent)
        }
        val enabled = !state.isSaving
        FieldRow {
            CommonButton("Simpan", { viewModel.saveTransaction(false) }, Modifier.weight(1f).focusRequester(simpanFocusRequester),
                enabled = enabled)
            CommonButton("Cetak", { viewModel.saveTransaction(true) }, Modifier.weight(1f).focusRequester(cetakFocusRequester),
                ButtonVariant.Outline, enabled = enabled)
        }
        OutlinedButton(viewModel::openPendingSave, Modifier.fillMaxWidth().focusRequester(pendingFocusRequester), enabled) {
            Icons0.hourglassIcon()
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
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Gap) {
        Input(state.noHp, viewModel::onNoHpChange, "No HP / ID Pelanggan", noHpFocusRequester)
        Box {
            OutlinedTextField(serviceTFV, onServiceTFVChange, Modifier.fillMaxWidth(), label = { Text("Layanan") },
                trailingIcon = { IconButton({ open = true }) { Icon(Icons.Default.ArrowDropDown, "Pilih Layanan") } })
            DropdownMenu(open, { open = false }) {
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
    TextButton(onClick, contentPadding = SmallPad) { Text(text) }
}

@Composable
fun PenjualanLandscapeActions(
    state: PenjualanState, viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester, cashFocusRequester: FocusRequester, noHpFocusRequester: FocusRequester
) {
    BarButton("Pending List", viewModel::openPendingList)
    BarButton(if (state.showHistory) "Tutup Riwayat" else "Riwayat", viewModel::toggleHistory)
    BarButton("Batal") { viewModel.confirmCancel(false) }
}

@Composable
fun PenjualanPortraitActions(
    showPpobPanel: Boolean, showPpobSheet: () -> Unit, openPendingList: () -> Unit, toggleHistory: () -> Unit, showHistory: Boolean
) {
    if (showPpobPanel) BarButton("PPOB", showPpobSheet)
    BarButton("Pending List", openPendingList)
    BarButton(if (showHistory) "Tutup Riwayat" else "Riwayat", toggleHistory)
}

@Composable
fun StickySummary(state: PenjualanState, showPaymentSheet: () -> Unit) {
    Surface(tonalElevation = 3.dp, shadowElevation = 4.dp) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${state.cartItems.size} item")
                Title(formatCurrency(state.totalBayar))
            }
            CommonButton("Bayar", showPaymentSheet, enabled = state.cartItems.isNotEmpty())
        }
    }
}

@Composable
fun penjualanTopBarTitle(state: PenjualanState) {
    Column {
        Text("Penjualan", fontWeight = FontWeight.Bold)
        Text(listOfNotNull(formatCurrency(state.totalBayar), state.selectedCustomer?.nama).joinToString(" · "),
            style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun penjualanTopBarNavigation(state: PenjualanState, viewModel: PenjualanViewModel) {
    // Leaves through the cancel dialog (an empty cart resets and leaves at once).
    IconButton({ viewModel.confirmCancel(true) }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali")
    }
}

fun penjualanKeyHandler(
    state: PenjualanState, viewModel: PenjualanViewModel,
    noHpFocusRequester: FocusRequester, customerFocusRequester: FocusRequester, discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester, simpanFocusRequester: FocusRequester, cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester, hargaFocusRequester: FocusRequester, discFocusRequester: FocusRequester,
    onBack: () -> Unit
): (KeyEvent) -> Boolean = handler@{ e ->
    if (e.type != KeyEventType.KeyDown) return@handler false
    when (e.key) {
        Key.F1 -> viewModel.updateFocusTarget(PenjualanState.FocusTarget.Kode)
        Key.F2 -> customerFocusRequester.tryFocus()
        Key.F3 -> viewModel.openFindBarang()
        Key.F4 -> discAkhirFocusRequester.tryFocus()
        Key.F5 -> cashFocusRequester.tryFocus()
        Key.F6 -> hargaFocusRequester.tryFocus()
        Key.F7 -> discFocusRequester.tryFocus()
        Key.F8 -> { pendingFocusRequester.tryFocus(); viewModel.openPendingSave() }
        Key.F9 -> { simpanFocusRequester.tryFocus(); viewModel.saveTransaction(false) }
        Key.F10 -> { cetakFocusRequester.tryFocus(); viewModel.saveTransaction(true) }
        Key.F11 -> noHpFocusRequester.tryFocus()
        Key.F12 -> viewModel.openPendingList()
        Key.Escape -> if (state.cartItems.isNotEmpty()) viewModel.confirmCancel(true) else onBack()
        else -> return@handler false
    }
    true
}

fun setShowPpobSheet(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun setShowPaymentSheet(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun setServiceTFV(s: MutableState<TextFieldValue>, v: TextFieldValue) { s.value = v }
fun onServiceSelect(viewModel: PenjualanViewModel, serviceName: String) = viewModel.onServiceSelect(serviceName)
fun openPendingList(viewModel: PenjualanViewModel) = viewModel.openPendingList()
fun toggleHistory(viewModel: PenjualanViewModel) = viewModel.toggleHistory()
fun resetTransaction(viewModel: PenjualanViewModel) = viewModel.resetTransaction()
fun confirmVoid(viewModel: PenjualanViewModel) = viewModel.confirmVoid()
fun isWideScreenLayout(isWideScreen: State<Boolean>): Boolean = isWideScreen.value
