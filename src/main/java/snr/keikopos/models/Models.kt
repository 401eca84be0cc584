/*
 * Plain value types that the sale screen, its dialogs and the PPOB calls pass between them.
 * CartItem computes its own line subtotal, and the Mopul types mirror the JSON that PpobRepository
 * reads.
 */
package snr.keikopos.models

// What a void dialog shows of the sale or draft to be voided; id is the saved sale's, 0 for the cart.
data class VoidPreviewData(val noTrx: String, val total: Double, val totalItem: Int, val voidType: String,
    val namaCustomer: String? = null, val id: Int = 0)

// One line of the cart; disc is a percent of qty × harga, hargaAsli and autoDisc are the product's.
data class CartItem(val kode: String, val nama: String, val qty: Double, val harga: Double, val disc: Double,
    val satuan: String?, val lokasi: String?, val hargaAsli: Double = harga, val autoDisc: Double = disc) {
    /**
     * The percent comes off the gross amount: qty 2 × harga 5000 with disc 10 gives 10000 × 0.9 =
     * 9000.
     */
    val subTotal: Double? get() = qty * harga * (1 - disc / 100)
}

// A prepaid product of the PPOB provider.
data class MopulPrepaidItem(val code: String, val description: String, val operator: String, val price: Double)

// A postpaid product, and the bill that an inquiry for a customer number returns.
data class MopulPostpaidItem(val code: String, val name: String, val fee: Double)

data class MopulPostpaidBill(val trId: String, val code: String, val customerNo: String, val name: String,
    val period: String, val nominal: Double, val admin: Double, val price: Double, val status: String)
