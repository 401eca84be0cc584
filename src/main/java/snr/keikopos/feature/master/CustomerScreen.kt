/*
 * Keeps the new customer's kode and nama as local state, checks them against the customer
 * repository on save, inserts, and then hands control back through onClose.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.*
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.global.*

// Adds a new customer; showTitle puts a heading above the form when it stands alone.
@Composable
fun CustomerScreen(onClose: () -> Unit, showTitle: Boolean) {
    val repository = LocalRepositorySwitcher.current.customerRepository
    var kode by remember { mutableStateOf("") }
    var nama by remember { mutableStateOf("") }
    // Cleared by any save that passes both checks.
    var error by remember { mutableStateOf<String?>(null) }
    // Checks in order: both fields filled, then no existing customer with the trimmed kode; for
    // example, " C01 " when C01 exists sets "Kode C01 sudah dipakai" and nothing is inserted.
    val save = {
        error = when {
            kode.isBlank() || nama.isBlank() -> "Kode dan nama wajib diisi"
            repository.findByKode(kode.trim()) != null -> "Kode ${kode.trim()} sudah dipakai"
            else -> null
        }
        if (error == null) {
            // Values are stored trimmed, and onClose runs only after a successful insert.
            repository.insert(CustomerEntity(kode.trim(), nama.trim()))
            onClose()
        }
    }
    Column(Modifier.fillMaxWidth().padding(16.dp), Arrangement.spacedBy(8.dp)) {
        Text("Tambah Customer", style = if (showTitle) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium)
        CommonInputField(kode, { kode = it }, "Kode Customer*")
        // Enter in the name field saves, the same as the button.
        CommonInputField(nama, { nama = it }, "Nama*", onEnter = save)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CommonButton("Simpan Customer", save)
            CommonButton("Batal", onClose, variant = ButtonVariant.Outline)
        }
    }
}
