/*
 * Prints sale receipts as plain text on the system's printers. ReceiptService.buildReceipt lays
 * out a 32-column text from a sale and its lines, and print sends that text to the printer chosen
 * by name. PrinterManager lists the same printer names that print matches against.
 */
package snr.keikopos.hardware

import javax.print.*
import snr.keikopos.db.entities.*
import snr.keikopos.global.*

// The system's printers through javax.print; the desktop needs no permission to use them.
class PrinterManager {
    fun hasPermissions() = true
    fun requestPermissions() {}
    // A lookup with a null flavor and null attributes returns every print service the system
    // knows, not only those for one document type.
    fun getAvailablePrinters(): List<String> = PrintServiceLookup.lookupPrintServices(null, null).map { it.name }
}

class ReceiptService {
    fun buildReceipt(p: PenjualanEntity, lines: List<PenjualanDetailEntity>): String = buildString {
        // Pads the label to 14 characters and right-aligns the amount in 18, so each row is 32
        // characters wide, the same width as the dashed rules.
        fun row(label: String, value: Double) = appendLine(label.padEnd(14) + formatCurrency(value).padStart(18))
        appendLine("STRUK PENJUALAN")
        appendLine("No  : ${p.noTrx}")
        appendLine("Tgl : ${p.tanggal}")
        p.namaCustomer?.let { appendLine("Cust: $it") }
        appendLine("-".repeat(32))
        lines.forEach { l ->
            appendLine(l.nama)
            // removeSuffix turns a qty of 2.0 into "2" while keeping 1.5 as "1.5". The discount
            // suffix appears only when the line has a discount, for example "  1 PCS x 5.000
            // -10.0%".
            row("  ${l.qty.toString().removeSuffix(".0")} ${l.satuan ?: ""} x ${formatInputNumber(l.harga)}" + if (l.disc > 0) " -${l.disc}%" else "", l.subTotal)
        }
        appendLine("-".repeat(32))
        row("Total", p.total)
        if (p.disc > 0) row("Diskon", p.disc)
        row("Grand Total", p.grandTotal)
        if (p.cash > 0) row("Tunai", p.cash)
        if (p.card > 0) row("Kartu ${p.bank ?: ""}", p.card)
        row("Kembali", p.kembali)
        // Only a sale that is not LUNAS gets its status printed as a banner.
        if (p.status != PenjualanEntity.STATUS_LUNAS) appendLine("** ${p.status} **")
    }

    // Hands the receipt as plain text to the named printer.
    fun print(text: String, printerName: String?) {
        // A printerName that matches no service, including null, ends in IllegalStateException.
        // The null case says that no printer has been chosen in Setting, which the sale shows as
        // "Gagal cetak: ...".
        val service = PrintServiceLookup.lookupPrintServices(null, null).firstOrNull { it.name == printerName }
            ?: throw IllegalStateException(if (printerName == null) "Printer belum dipilih di Setting" else "Printer $printerName tidak ditemukan")
        // Kotlin's toByteArray encodes in UTF-8, and AUTOSENSE leaves it to the service to detect
        // the format of the bytes.
        service.createPrintJob().print(SimpleDoc(text.toByteArray(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null)
    }
}
