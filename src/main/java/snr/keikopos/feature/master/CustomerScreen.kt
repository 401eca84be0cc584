package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.global.ButtonVariant
import snr.keikopos.global.CommonButton
import snr.keikopos.global.CommonInputField

// Adds a new customer; showTitle puts a heading above the form when it stands alone.
@Composable
fun CustomerScreen(onClose: () -> Unit, showTitle: Boolean) {
    val repository = LocalRepositorySwitcher.current.customerRepository
    var kode by remember { mutableStateOf("") }
    var nama by remember { mutableStateOf("") }
    var alamat by remember { mutableStateOf("") }
    var telp by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val save = {
        error = when {
            kode.isBlank() || nama.isBlank() -> "Kode dan nama wajib diisi"
            repository.findByKode(kode.trim()) != null -> "Kode ${kode.trim()} sudah dipakai"
            else -> null
        }
        if (error == null) {
            repository.insert(CustomerEntity(kode.trim(), nama.trim(), alamat.ifBlank { null }, telp.ifBlank { null }))
            onClose()
        }
    }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Tambah Customer", style = if (showTitle) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium)
        CommonInputField(value = kode, onValueChange = { kode = it }, label = "Kode Customer*")
        CommonInputField(value = nama, onValueChange = { nama = it }, label = "Nama*")
        CommonInputField(value = alamat, onValueChange = { alamat = it }, label = "Alamat")
        CommonInputField(value = telp, onValueChange = { telp = it }, label = "Telepon", onEnter = save)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CommonButton(text = "Simpan Customer", onClick = save)
            CommonButton(text = "Batal", onClick = onClose, variant = ButtonVariant.Outline)
        }
    }
}
