package snr.keikopos.shared.repository

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper.query
import snr.keikopos.db.RepositoryHelper.transaction
import snr.keikopos.db.RepositoryHelper.update
import snr.keikopos.db.entities.*
import snr.keikopos.models.HistoryItem
import snr.keikopos.models.MopulPostpaidBill
import snr.keikopos.models.MopulPostpaidItem
import snr.keikopos.models.MopulPrepaidItem

fun now(pattern: String = "yyyy-MM-dd HH:mm:ss"): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern))

class UserRepository {
    fun getAllUsers(): List<UserEntity> = query("SELECT * FROM users WHERE is_deleted = 0") {
        UserEntity(it.getInt("id"), it.getString("user_id"), it.getString("user_name"), it.getString("password"),
            it.getString("level"), it.getInt("row_version"), it.getInt("is_deleted"), it.getInt("is_sync"))
    }
}

class HakAksesRepository {
    fun getAllHakAkses(): List<HakAksesEntity> = query("SELECT * FROM hak_akses") { HakAksesEntity(it.getString("level"), it.getString("permissions")) }
}

class BarangRepository {
    private fun barang(rs: java.sql.ResultSet) =
        BarangEntity(rs.getString("kode"), rs.getString("nama"), rs.getString("satuan"), rs.getDouble("harga"), rs.getDouble("disc"))

    fun findByKode(kode: String): BarangEntity? = query("SELECT * FROM barang WHERE kode = ?", kode, map = ::barang).firstOrNull()

    // Products whose name or code holds the query and that are kept in the location (any location when it is blank).
    fun search(query: String, lokasi: String): List<BarangEntity> = query(
        "SELECT * FROM barang b WHERE (nama LIKE ? OR kode LIKE ?) AND (? = '' OR EXISTS (SELECT 1 FROM barang_lokasi l WHERE l.kode = b.kode AND l.lokasi = ?)) ORDER BY nama LIMIT 200",
        "%$query%", "%$query%", lokasi, lokasi, map = ::barang
    )

    // The product's own unit first, then its other units.
    fun getSatuan(kode: String): List<SatuanEntity> = query(
        "SELECT satuan, harga, 0 AS o FROM barang WHERE kode = ? UNION SELECT satuan, harga, 1 FROM barang_satuan WHERE kode = ? ORDER BY o",
        kode, kode
    ) { SatuanEntity(kode, it.getString("satuan"), it.getDouble("harga")) }

    fun getLokasi(): List<String> = query("SELECT DISTINCT lokasi FROM barang_lokasi ORDER BY lokasi") { it.getString(1) }
}

class CustomerRepository {
    private fun customer(rs: java.sql.ResultSet) = CustomerEntity(rs.getString("kode"), rs.getString("nama"), rs.getString("alamat"), rs.getString("telp"))
    fun findByKode(kode: String): CustomerEntity? = query("SELECT * FROM customer WHERE kode = ?", kode, map = ::customer).firstOrNull()
    fun search(query: String): List<CustomerEntity> =
        query("SELECT * FROM customer WHERE nama LIKE ? OR kode LIKE ? ORDER BY nama LIMIT 200", "%$query%", "%$query%", map = ::customer)
    fun insert(customer: CustomerEntity) {
        update("INSERT INTO customer (kode, nama, alamat, telp) VALUES (?, ?, ?, ?)", customer.kode, customer.nama, customer.alamat, customer.telp)
    }
}

class PenjualanRepository {
    // Saves a sale or draft with its lines; the sale or draft it was loaded from (replaceId) is removed.
    fun save(p: PenjualanEntity, lines: List<PenjualanDetailEntity>, replaceId: Int?): Int = transaction {
        replaceId?.let { delete(it) }
        val id = update(
            "INSERT INTO penjualan (no_trx, tanggal, kode_customer, nama_customer, total, disc, grand_total, cash, card, bank, no_kartu, kembali, status) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
            p.noTrx, p.tanggal, p.kodeCustomer, p.namaCustomer, p.total, p.disc, p.grandTotal, p.cash, p.card, p.bank, p.noKartu, p.kembali, p.status
        )
        lines.forEach {
            update("INSERT INTO penjualan_detail (penjualan_id, kode, nama, satuan, lokasi, qty, harga, disc, sub_total) VALUES (?,?,?,?,?,?,?,?,?)",
                id, it.kode, it.nama, it.satuan, it.lokasi, it.qty, it.harga, it.disc, it.subTotal)
        }
        id
    }

    fun nextNoTrx(): String {
        val day = now("yyyyMMdd")
        val n = query("SELECT COUNT(*) FROM penjualan WHERE no_trx LIKE ?", "PJ$day-%") { it.getInt(1) }.first()
        return "PJ$day-%04d".format(n + 1)
    }

    fun countSalesToday(): Int =
        query("SELECT COUNT(*) FROM penjualan WHERE status = ? AND tanggal LIKE ?", PenjualanEntity.STATUS_LUNAS, now("yyyy-MM-dd") + "%") { it.getInt(1) }.first()

    fun get(id: Int): PenjualanEntity? = query("SELECT * FROM penjualan WHERE id = ?", id) {
        PenjualanEntity(it.getInt("id"), it.getString("no_trx"), it.getString("tanggal"), it.getString("kode_customer"), it.getString("nama_customer"),
            it.getDouble("total"), it.getDouble("disc"), it.getDouble("grand_total"), it.getDouble("cash"), it.getDouble("card"),
            it.getString("bank"), it.getString("no_kartu"), it.getDouble("kembali"), it.getString("status"))
    }.firstOrNull()

    fun getDetails(id: Int): List<PenjualanDetailEntity> = query("SELECT * FROM penjualan_detail WHERE penjualan_id = ? ORDER BY id", id) {
        PenjualanDetailEntity(it.getString("kode"), it.getString("nama"), it.getString("satuan"), it.getString("lokasi"),
            it.getDouble("qty"), it.getDouble("harga"), it.getDouble("disc"), it.getDouble("sub_total"))
    }

    // Sales of the given statuses dated from..to (yyyy-MM-dd, blank = open), whose column of the category holds the search text.
    fun list(statuses: List<String>, from: String, to: String, search: String, category: String): List<HistoryItem> {
        val column = when (category) { "Customer" -> "nama_customer"; "Status" -> "status"; else -> "no_trx" }
        return query(
            "SELECT p.*, (SELECT COUNT(*) FROM penjualan_detail d WHERE d.penjualan_id = p.id) AS items FROM penjualan p " +
                "WHERE status IN (${statuses.joinToString { "?" }}) AND (? = '' OR substr(tanggal, 1, 10) >= ?) AND (? = '' OR substr(tanggal, 1, 10) <= ?) " +
                "AND IFNULL($column, '') LIKE ? ORDER BY tanggal DESC, id DESC",
            *statuses.toTypedArray(), from, from, to, to, "%$search%"
        ) {
            HistoryItem(it.getInt("id"), it.getString("no_trx"), it.getString("tanggal"), it.getString("nama_customer"),
                it.getDouble("grand_total"), it.getString("status"), it.getInt("items"))
        }
    }

    fun setStatus(id: Int, status: String) { update("UPDATE penjualan SET status = ? WHERE id = ?", status, id) }

    fun delete(id: Int) {
        update("DELETE FROM penjualan_detail WHERE penjualan_id = ?", id)
        update("DELETE FROM penjualan WHERE id = ?", id)
    }
}

class VoidRepository {
    fun getReasons(): List<VoidReasonEntity> = query("SELECT * FROM void_reason ORDER BY id") { VoidReasonEntity(it.getInt("id"), it.getString("nama")) }
    fun log(v: VoidLogEntity) {
        update("INSERT INTO void_log (no_trx, alasan, total, supervisor, waktu, jenis) VALUES (?,?,?,?,?,?)", v.noTrx, v.alasan, v.total, v.supervisor, v.waktu, v.jenis)
    }
}

private val http: HttpClient = HttpClient.newHttpClient()

// Sends a request and returns the body; an answer other than 2xx throws with the server's message.
private suspend fun send(request: HttpRequest): String = withContext(Dispatchers.IO) {
    val response = http.send(request, HttpResponse.BodyHandlers.ofString())
    if (response.statusCode() !in 200..299) {
        throw IOException(runCatching { JSONObject(response.body()).getString("message") }.getOrElse { "HTTP ${response.statusCode()}" })
    }
    response.body()
}

data class UploadResponse(val success: Boolean, val message: String)

class AuthRepository(private val sessionManager: SessionManager) {
    // Posts the database file to the cloud under the e-mail; a refusal comes back as success = false.
    suspend fun uploadDatabase(mu: String, dbBytes: ByteArray): UploadResponse = withContext(Dispatchers.IO) {
        val request = HttpRequest.newBuilder(URI("${sessionManager.cloudUrl}/upload?email=${URLEncoder.encode(mu, Charsets.UTF_8)}"))
            .header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(dbBytes)).build()
        val json = JSONObject(http.send(request, HttpResponse.BodyHandlers.ofString()).body())
        UploadResponse(json.getBoolean("success"), json.getString("message"))
    }
}

// The PPOB provider's prepaid and postpaid API; the IAK API key goes in the X-Api-Key header.
class PpobRepository(private val sessionManager: SessionManager) {
    private fun request(path: String) =
        HttpRequest.newBuilder(URI(sessionManager.iakUrl + path)).header("X-Api-Key", sessionManager.iakApiKey ?: "").header("Content-Type", "application/json")

    private suspend fun get(path: String, service: String?) =
        JSONArray(send(request(path + (service?.let { "?service=" + URLEncoder.encode(it, Charsets.UTF_8) } ?: "")).GET().build()))

    private suspend fun post(path: String, vararg body: Pair<String, String>) =
        JSONObject(send(request(path).POST(HttpRequest.BodyPublishers.ofString(JSONObject(body.toMap()).toString())).build()))

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun bill(o: JSONObject) = MopulPostpaidBill(o.getString("trId"), o.getString("code"), o.getString("customerNo"), o.getString("name"),
        o.getString("period"), o.getDouble("nominal"), o.getDouble("admin"), o.getDouble("price"), o.getString("status"))

    suspend fun getPrepaidPrices(service: String?): List<MopulPrepaidItem> = get("/prepaid/pricelist", service).objects()
        .map { MopulPrepaidItem(it.getString("code"), it.getString("description"), it.getString("operator"), it.getDouble("price")) }

    // Tops up the phone and returns the provider's message.
    suspend fun topUp(code: String, phone: String): String =
        post("/prepaid/topup", "code" to code, "phone" to phone, "refId" to now("yyyyMMddHHmmssSSS")).getString("message")

    suspend fun getPostpaidProducts(service: String): List<MopulPostpaidItem> = get("/postpaid/pricelist", service).objects()
        .map { MopulPostpaidItem(it.getString("code"), it.getString("name"), it.getDouble("fee")) }

    suspend fun inquiry(code: String, customerNo: String) =
        bill(post("/postpaid/inquiry", "code" to code, "customerNo" to customerNo, "refId" to now("yyyyMMddHHmmssSSS")))

    suspend fun pay(trId: String) = bill(post("/postpaid/pay", "trId" to trId))

    suspend fun status(trId: String) = bill(post("/postpaid/status", "trId" to trId))
}

// Hands the screens their repositories; this build has the local database only.
class RepositorySwitcher(sessionManager: SessionManager = SessionManager.getInstance()) {
    val barangRepository = BarangRepository()
    val customerRepository = CustomerRepository()
    val penjualanRepository = PenjualanRepository()
    val userRepository = UserRepository()
    val hakAksesRepository = HakAksesRepository()
    val voidRepository = VoidRepository()
    val ppobRepository = PpobRepository(sessionManager)
}
