/*
 * Plain row holders for users, permission levels, items, units, customers, sales with their lines,
 * and void records, with no behaviour beyond the permission check and the sale status names.
 */
package snr.keikopos.db.entities

data class UserEntity(val id: Int, val userId: String, val userName: String?, val password: String?, val level: String?,
    val rowVersion: Int, val isDeleted: Int, val isSync: Int)

// A level and the comma-separated names of what it may do.
data class HakAksesEntity(val level: String, val permissions: String) {
    /**
     * Matches whole trimmed entries and ignores case: with "Setting, Penjualan",
     * hasPermission("setting") is true but hasPermission("Sett") is false.
     */
    fun hasPermission(name: String) = permissions.split(",").any { it.trim().equals(name, ignoreCase = true) }
}

data class BarangEntity(val kode: String, val nama: String, val satuan: String?, val harga: Double, val disc: Double)

data class SatuanEntity(val satuan: String?, val harga: Double)

data class CustomerEntity(val kode: String, val nama: String, val alamat: String? = null, val telp: String? = null)

/**
 * Every amount defaults to 0.0 and status to STATUS_LUNAS, so only noTrx and tanggal must be
 * given.
 */
data class PenjualanEntity(val id: Int = 0, val noTrx: String, val tanggal: String, val kodeCustomer: String? = null,
    val namaCustomer: String? = null, val total: Double = 0.0, val disc: Double = 0.0, val grandTotal: Double = 0.0,
    val cash: Double = 0.0, val card: Double = 0.0, val bank: String? = null, val noKartu: String? = null,
    val kembali: Double = 0.0, val status: String = STATUS_LUNAS) {
    /**
     * Status values shared with callers; status itself is a plain String field.
     */
    companion object {
        const val STATUS_LUNAS = "LUNAS"
        const val STATUS_PENDING = "PENDING"
        const val STATUS_VOID = "VOID"
    }
}

data class PenjualanDetailEntity(val kode: String, val nama: String, val satuan: String?, val lokasi: String?,
    val qty: Double, val harga: Double, val disc: Double, val subTotal: Double)

data class VoidReasonEntity(val id: Int, val nama: String?)

data class VoidLogEntity(val noTrx: String, val alasan: String, val total: Double, val supervisor: String?, val waktu: String, val jenis: String)
