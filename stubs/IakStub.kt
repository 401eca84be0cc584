// Stand-in for the PPOB provider's prepaid/postpaid API, written from the program's calls only;
// its price lists and open bills are in stubs/iak-data.json.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

private class IakError(val status: Int, message: String) : Exception(message)

private fun items(group: JSONObject) = group.keySet().sorted().flatMap { group.getJSONArray(it).map { item -> item as JSONObject } }

fun startIakStub(port: Int = 8091, dataFile: File = File("stubs/iak-data.json")): HttpServer {
    val data = JSONObject(dataFile.readText())
    val topups = Collections.synchronizedList(mutableListOf<JSONObject>())
    val transactions = Collections.synchronizedMap(mutableMapOf<String, JSONObject>())

    fun product(group: String, code: String) = items(data.getJSONObject(group)).find { it["code"] == code }
        ?: throw IakError(400, "Produk tidak dikenal")

    fun respond(exchange: HttpExchange): Any {
        // Any non-blank X-Api-Key header passes here because the key's value is never compared
        // with anything, whereas a real provider rejects keys it did not issue, so a key that
        // works against this stub can still fail live.
        if (exchange.requestHeaders.getFirst("X-Api-Key").isNullOrBlank()) throw IakError(401, "API key tidak valid")
        val path = exchange.requestURI.path.trimEnd('/')
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        fun transaction() = transactions[body.optString("trId")] ?: throw IakError(404, "Transaksi tidak ditemukan")
        return when (exchange.requestMethod + " " + path) {
            "GET /prepaid/pricelist", "GET /postpaid/pricelist" -> {
                val group = data.getJSONObject(path.split('/')[1])
                val service = exchange.requestURI.rawQuery.orEmpty().substringAfter("service=", "").substringBefore('&')
                if (service.isBlank()) JSONArray(items(group)) else group.optJSONArray(URLDecoder.decode(service, Charsets.UTF_8)) ?: JSONArray()
            }
            "POST /prepaid/topup" -> {
                val product = product("prepaid", body.optString("code"))
                val phone = body.optString("phone").ifBlank { throw IakError(400, "Nomor tujuan kosong") }
                // Every top-up here succeeds at once with status SUKSES and no balance is charged,
                // whereas a real provider can also answer pending or failed, so those replies are
                // never exercised against this stub.
                JSONObject(product.toMap() + mapOf("refId" to body.optString("refId"), "phone" to phone, "status" to "SUKSES",
                    "message" to "Isi ulang ${product["description"]} ke $phone berhasil")).also { topups += it }
            }
            "POST /postpaid/inquiry" -> {
                val code = body.optString("code")
                val admin = product("postpaid", code).getLong("fee")
                val customerNo = body.optString("customerNo").trim()
                val bill = data.getJSONObject("bills").optJSONObject(code)?.optJSONObject(customerNo)
                    ?: throw IakError(404, "Nomor pelanggan tidak ditemukan")
                val trId = "TR${transactions.size + 1}"
                JSONObject(bill.toMap() + mapOf("trId" to trId, "code" to code, "customerNo" to customerNo, "admin" to admin,
                    "price" to bill.getLong("nominal") + admin, "status" to "BELUM BAYAR")).also { transactions[trId] = it }
            }
            "POST /postpaid/pay" -> {
                val transaction = transaction()
                if (transaction["status"] == "SUKSES") throw IakError(400, "Tagihan sudah dibayar")
                transaction.put("status", "SUKSES")
            }
            "POST /postpaid/status" -> transaction()
            else -> throw IakError(404, "Tidak ditemukan")
        }
    }

    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange ->
        val (status, reply) = try {
            200 to respond(exchange)
        } catch (e: Exception) {
            ((e as? IakError)?.status ?: 400) to JSONObject(mapOf("message" to e.message))
        }
        val bytes = reply.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = startIakStub(args.getOrNull(0)?.toIntOrNull() ?: 8091)
    println("IAK stub on http://localhost:${server.address.port}")
}
