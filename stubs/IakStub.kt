// Stand-in for the PPOB provider's prepaid/postpaid API, written from the program's calls only.
// Its data (price lists and open bills) lives in stubs/iak-data.json; transactions are kept in memory.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private class IakReply(val status: Int, val body: Any)

private fun msg(status: Int, message: String) = IakReply(status, JSONObject().put("message", message))

private fun items(group: JSONObject): List<JSONObject> =
    group.keySet().sorted().flatMap { s -> group.getJSONArray(s).map { it as JSONObject } }

private fun priceList(group: JSONObject, service: String?): JSONArray =
    if (service.isNullOrBlank()) JSONArray(items(group)) else group.optJSONArray(service) ?: JSONArray()

private fun query(ex: HttpExchange): Map<String, String> =
    (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2)
        URLDecoder.decode(kv[0], Charsets.UTF_8) to URLDecoder.decode(kv.getOrElse(1) { "" }, Charsets.UTF_8)
    }

fun startIakStub(port: Int = 8091, dataFile: File = File("stubs/iak-data.json")): HttpServer {
    val data = JSONObject(dataFile.readText(Charsets.UTF_8))
    val prepaid = data.getJSONObject("prepaid")
    val postpaid = data.getJSONObject("postpaid")
    val bills = data.getJSONObject("bills")
    val topups = Collections.synchronizedList(mutableListOf<JSONObject>())
    val trs = ConcurrentHashMap<String, JSONObject>()
    val counter = AtomicInteger()

    fun topup(b: JSONObject): IakReply {
        val product = items(prepaid).find { it.optString("code") == b.optString("code") }
            ?: return msg(400, "Produk tidak dikenal")
        val phone = b.optString("phone").trim()
        if (phone.isEmpty()) return msg(400, "Nomor tujuan kosong")
        val r = JSONObject().put("refId", b.optString("refId")).put("code", product.getString("code"))
            .put("phone", phone).put("price", product.get("price")).put("status", "SUKSES")
            .put("message", "Isi ulang ${product.optString("description")} ke $phone berhasil")
        topups += r
        return IakReply(200, r)
    }

    fun inquiry(b: JSONObject): IakReply {
        val code = b.optString("code")
        val product = items(postpaid).find { it.optString("code") == code } ?: return msg(400, "Produk tidak dikenal")
        val customerNo = b.optString("customerNo").trim()
        val bill = bills.optJSONObject(code)?.optJSONObject(customerNo)
            ?: return msg(404, "Nomor pelanggan tidak ditemukan")
        val nominal = bill.getLong("nominal")
        val admin = product.getLong("fee")
        val tr = JSONObject().put("trId", "TR" + counter.incrementAndGet()).put("code", code)
            .put("customerNo", customerNo).put("name", bill.optString("name")).put("period", bill.optString("period"))
            .put("nominal", nominal).put("admin", admin).put("price", nominal + admin).put("status", "BELUM BAYAR")
        trs[tr.getString("trId")] = tr
        return IakReply(200, tr)
    }

    fun pay(b: JSONObject): IakReply {
        val tr = trs[b.optString("trId")] ?: return msg(404, "Transaksi tidak ditemukan")
        synchronized(tr) {
            if (tr.optString("status") == "SUKSES") return msg(400, "Tagihan sudah dibayar")
            tr.put("status", "SUKSES")
            return IakReply(200, JSONObject(tr.toString()).put("message", "Pembayaran berhasil"))
        }
    }

    fun status(b: JSONObject): IakReply {
        val tr = trs[b.optString("trId")] ?: return msg(404, "Transaksi tidak ditemukan")
        synchronized(tr) { return IakReply(200, JSONObject(tr.toString())) }
    }

    fun route(ex: HttpExchange): IakReply {
        if (ex.requestHeaders.getFirst("X-Api-Key").isNullOrBlank()) return msg(401, "API key tidak valid")
        val key = ex.requestMethod.uppercase() + " " + ex.requestURI.path.trimEnd('/')
        val body by lazy {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (text.isBlank()) JSONObject() else JSONObject(text)
        }
        return when (key) {
            "GET /prepaid/pricelist" -> IakReply(200, priceList(prepaid, query(ex)["service"]))
            "GET /postpaid/pricelist" -> IakReply(200, priceList(postpaid, query(ex)["service"]))
            "POST /prepaid/topup" -> topup(body)
            "POST /postpaid/inquiry" -> inquiry(body)
            "POST /postpaid/pay" -> pay(body)
            "POST /postpaid/status" -> status(body)
            else -> msg(404, "Tidak ditemukan")
        }
    }

    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { ex ->
        val reply = try {
            route(ex)
        } catch (e: JSONException) {
            msg(400, "Permintaan tidak valid")
        } catch (e: Exception) {
            msg(500, e.message ?: e.toString())
        }
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = startIakStub(args.getOrNull(0)?.toIntOrNull() ?: 8091)
    println("IAK stub on http://localhost:${server.address.port}")
}
