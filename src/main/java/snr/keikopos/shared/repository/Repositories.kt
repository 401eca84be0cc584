/*
 * Data access for the desktop POS, with SQL through RepositoryHelper and HTTP through one shared
 * java.net.http client. Each table repository maps ResultSet rows to entities with a private
 * extension and binds every value as a ? parameter. send turns a non-2xx answer into an
 * IOException that carries the server's message, and PpobRepository builds all its provider calls
 * on it. RepositorySwitcher creates one instance of each repository, and only the PPOB one needs
 * the SessionManager.
 */
package snr.keikopos.shared.repository

import java.io.IOException
import java.net.*
import java.net.http.*
import java.sql.ResultSet
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.*
import org.json.*
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper.query
import snr.keikopos.db.RepositoryHelper.transaction
import snr.keikopos.db.RepositoryHelper.update
import snr.keikopos.db.entities.*
import snr.keikopos.models.*

fun now(pattern: String = "yyyy-MM-dd HH:mm:ss"): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern))

class UserRepository {
    // Rows with is_deleted set are left out.
    fun getAllUsers() = query("SELECT * FROM users WHERE is_deleted = 0") {
        UserEntity(it.getInt("id"), it.getString("user_id"), it.getString("user_name"), it.getString("password"),
            it.getString("level"), it.getInt("row_version"), it.getInt("is_deleted"), it.getInt("is_sync"))
    }
}

class HakAksesRepository {
    fun getAllHakAkses() = query("SELECT * FROM hak_akses") { HakAksesEntity(it.getString("level"), it.getString("permissions")) }
}

class BarangRepository {
    private fun ResultSet.barang() = BarangEntity(getString("kode"), getString("nama"), getString("satuan"), getDouble("harga"), getDouble("disc"))

    fun findByKode(kode: String) = query("SELECT * FROM barang WHERE kode = ?", kode) { it.barang() }.firstOrNull()

    // Name or code holds the query; a blank lokasi means any location.
    fun search(query: String, lokasi: String) = query(
        "SELECT * FROM barang WHERE (nama LIKE ? OR kode LIKE ?) AND (? = '' OR kode IN (SELECT kode FROM barang_lokasi WHERE lokasi = ?)) ORDER BY nama LIMIT 200",
        "%$query%", "%$query%", lokasi, lokasi
    ) { it.barang() }

    // The product's own unit first, then its other units.
    fun getSatuan(kode: String) = query(
        "SELECT satuan, harga, 0 AS o FROM barang WHERE kode = ? UNION SELECT satuan, harga, 1 FROM barang_satuan WHERE kode = ? ORDER BY o",
        kode, kode
    ) { SatuanEntity(it.getString("satuan"), it.getDouble("harga")) }

    fun getLokasi(): List<String> = query("SELECT DISTINCT lokasi FROM barang_lokasi ORDER BY lokasi") { it.getString(1) }
}

class CustomerRepository {
    private fun ResultSet.customer() = CustomerEntity(getString("kode"), getString("nama"), getString("alamat"), getString("telp"))

    fun findByKode(kode: String) = query("SELECT * FROM customer WHERE kode = ?", kode) { it.customer() }.firstOrNull()

    fun search(query: String) =
        query("SELECT * FROM customer WHERE nama LIKE ? OR kode LIKE ? ORDER BY nama LIMIT 200", "%$query%", "%$query%") { it.customer() }

    fun insert(customer: CustomerEntity) {
        // The values are positional, so their order must follow the table's columns: kode, nama,
        // alamat, telp.
        update("INSERT INTO customer VALUES (?,?,?,?)", customer.kode, customer.nama, customer.alamat, customer.telp)
    }
}

class PenjualanRepository {
    private fun ResultSet.penjualan() = PenjualanEntity(getInt("id"), getString("no_trx"), getString("tanggal"), getString("kode_customer"),
        getString("nama_customer"), getDouble("total"), getDouble("disc"), getDouble("grand_total"), getDouble("cash"), getDouble("card"),
        getString("bank"), getString("no_kartu"), getDouble("kembali"), getString("status"))

    // The sale or draft it was loaded from (replaceId) is replaced.
    fun save(p: PenjualanEntity, lines: List<PenjualanDetailEntity>, replaceId: Int?) = transaction {
        // Runs in the same transaction as the inserts, so the replaced sale is removed only if the
        // new one is written. This is how a reloaded draft disappears when it is saved.
        replaceId?.let { delete(it) }
        // The value that update returns is used as the new sale's id and as the penjualan_id of
        // every detail row.
        val id = update(
            "INSERT INTO penjualan VALUES (NULL,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            p.noTrx, p.tanggal, p.kodeCustomer, p.namaCustomer, p.total, p.disc, p.grandTotal, p.cash, p.card, p.bank, p.noKartu, p.kembali, p.status
        )
        lines.forEach {
            update("INSERT INTO penjualan_detail VALUES (NULL,?,?,?,?,?,?,?,?,?)",
                id, it.kode, it.nama, it.satuan, it.lokasi, it.qty, it.harga, it.disc, it.subTotal)
        }
        id
    }

    fun nextNoTrx(): String {
        val day = now("yyyyMMdd")
        // The zero-padded sequence makes string MAX pick the latest number. When the day has no
        // number yet, MAX is null.
        val last = query("SELECT MAX(no_trx) FROM penjualan WHERE no_trx LIKE ?", "PJ$day-%") { it.getString(1) }.first()
        // For a last number of "PJ<day>-0007", the part after '-' is "0007", giving 7 + 1 and
        // "PJ<day>-0008". A null last number gives "-0001".
        return "PJ$day-%04d".format((last?.substringAfter('-')?.toInt() ?: 0) + 1)
    }

    fun countSalesToday() =
        query("SELECT COUNT(*) FROM penjualan WHERE status = ? AND tanggal LIKE ?", PenjualanEntity.STATUS_LUNAS, now("yyyy-MM-dd") + "%") { it.getInt(1) }.first()

    fun get(id: Int) = query("SELECT * FROM penjualan WHERE id = ?", id) { it.penjualan() }.firstOrNull()

    fun getDetails(id: Int) = query("SELECT * FROM penjualan_detail WHERE penjualan_id = ? ORDER BY id", id) {
        PenjualanDetailEntity(it.getString("kode"), it.getString("nama"), it.getString("satuan"), it.getString("lokasi"),
            it.getDouble("qty"), it.getDouble("harga"), it.getDouble("disc"), it.getDouble("sub_total"))
    }

    // Dates are yyyy-MM-dd, blank = open.
    fun list(statuses: List<String>, from: String, to: String, search: String, category: String): List<PenjualanEntity> {
        // The column comes from a fixed set of three names and is never taken from the text, so it
        // can be spliced into the SQL. Any other category searches no_trx.
        val column = when (category) { "Customer" -> "nama_customer"; "Status" -> "status"; else -> "no_trx" }
        return query(
            "SELECT * FROM penjualan WHERE status IN (${statuses.joinToString { "?" }}) AND (? = '' OR substr(tanggal, 1, 10) >= ?) AND (? = '' OR substr(tanggal, 1, 10) <= ?) " +
                "AND IFNULL($column, '') LIKE ? ORDER BY tanggal DESC, id DESC",
            *statuses.toTypedArray(), from, from, to, to, "%$search%"
        ) { it.penjualan() }
    }

    fun setStatus(id: Int, status: String) { update("UPDATE penjualan SET status = ? WHERE id = ?", status, id) }

    fun delete(id: Int) {
        // The detail rows go first, then the header they point to.
        update("DELETE FROM penjualan_detail WHERE penjualan_id = ?", id)
        update("DELETE FROM penjualan WHERE id = ?", id)
    }
}

class VoidRepository {
    fun getReasons() = query("SELECT * FROM void_reason ORDER BY id") { VoidReasonEntity(it.getInt("id"), it.getString("nama")) }

    fun log(v: VoidLogEntity) {
        // The values are positional: noTrx, alasan, total, supervisor, waktu, jenis, after the
        // generated id.
        update("INSERT INTO void_log VALUES (NULL,?,?,?,?,?,?)", v.noTrx, v.alasan, v.total, v.supervisor, v.waktu, v.jenis)
    }
}

private val http = HttpClient.newHttpClient()

// An answer other than 2xx throws with the server's message.
private suspend fun send(request: HttpRequest): String = withContext(Dispatchers.IO) {
    // The blocking send runs on the IO dispatcher, so the caller's thread is not held.
    val response = http.send(request, HttpResponse.BodyHandlers.ofString())
    if (response.statusCode() !in 200..299) {
        // If the error body is not JSON or has no message, the text falls back to "HTTP" plus the
        // status code.
        throw IOException(runCatching { JSONObject(response.body()).getString("message") }.getOrElse { "HTTP ${response.statusCode()}" })
    }
    response.body()
}

data class UploadResponse(val success: Boolean, val message: String)

class AuthRepository(private val sessionManager: SessionManager) {
    // A refusal comes back as success = false.
    suspend fun uploadDatabase(mu: String, dbBytes: ByteArray) = withContext(Dispatchers.IO) {
        // The email is URL-encoded into the query string, and the body is the raw database bytes.
        val request = HttpRequest.newBuilder(URI("${sessionManager.cloudUrl}/upload?email=${URLEncoder.encode(mu, Charsets.UTF_8)}"))
            .header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(dbBytes)).build()
        // This call does not go through send, so the body is parsed as JSON whatever the status
        // code is.
        val json = JSONObject(http.send(request, HttpResponse.BodyHandlers.ofString()).body())
        UploadResponse(json.getBoolean("success"), json.getString("message"))
    }
}

class PpobRepository(private val sessionManager: SessionManager) {
    private fun request(path: String) =
        HttpRequest.newBuilder(URI(sessionManager.iakUrl + path)).header("X-Api-Key", sessionManager.iakApiKey ?: "").header("Content-Type", "application/json")

    private suspend fun get(path: String, service: String?) =
        JSONArray(send(request(path + (service?.let { "?service=" + URLEncoder.encode(it, Charsets.UTF_8) } ?: "")).GET().build()))

    private suspend fun post(path: String, vararg body: Pair<String, String>) =
        JSONObject(send(request(path).POST(HttpRequest.BodyPublishers.ofString(JSONObject(body.toMap()).toString())).build()))

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun JSONObject.bill() = MopulPostpaidBill(getString("trId"), getString("code"), getString("customerNo"), getString("name"),
        getString("period"), getDouble("nominal"), getDouble("admin"), getDouble("price"), getString("status"))

    suspend fun getPrepaidPrices(service: String?) = get("/prepaid/pricelist", service).objects()
        .map { MopulPrepaidItem(it.getString("code"), it.getString("description"), it.getString("operator"), it.getDouble("price")) }

    suspend fun topUp(code: String, phone: String): String =
        post("/prepaid/topup", "code" to code, "phone" to phone, "refId" to now("yyyyMMddHHmmssSSS")).getString("message")

    suspend fun getPostpaidProducts(service: String) = get("/postpaid/pricelist", service).objects()
        .map { MopulPostpaidItem(it.getString("code"), it.getString("name"), it.getDouble("fee")) }

    suspend fun inquiry(code: String, customerNo: String) =
        post("/postpaid/inquiry", "code" to code, "customerNo" to customerNo, "refId" to now("yyyyMMddHHmmssSSS")).bill()

    suspend fun pay(trId: String) = post("/postpaid/pay", "trId" to trId).bill()

    suspend fun status(trId: String) = post("/postpaid/status", "trId" to trId).bill()
}

/**
 * Each repository is created once per switcher. The session manager defaults to the shared
 * instance and is handed only to PpobRepository.
 */
class RepositorySwitcher(sessionManager: SessionManager = SessionManager.getInstance()) {
    val barangRepository = BarangRepository()
    val customerRepository = CustomerRepository()
    val penjualanRepository = PenjualanRepository()
    val userRepository = UserRepository()
    val hakAksesRepository = HakAksesRepository()
    val voidRepository = VoidRepository()
    val ppobRepository = PpobRepository(sessionManager)
}
