// Stand-in for the cloud backup server, written from the program's upload call only.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

private fun HttpExchange.reply(code: Int, ok: Boolean, msg: String) {
    val out = JSONObject().put("success", ok).put("message", msg).toString().toByteArray(Charsets.UTF_8)
    sendResponseHeaders(code, out.size.toLong())
    responseBody.use { it.write(out) }
}

fun startCloudStub(port: Int = 8092, dir: File = File("target/cloud")): HttpServer {
    dir.mkdirs()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { ex ->
        try {
            if (ex.requestMethod != "POST" || ex.requestURI.path != "/upload") {
                ex.reply(404, false, "Tidak ditemukan"); return@createContext
            }
            val email = (ex.requestURI.rawQuery ?: "").split("&")
                .map { it.split("=", limit = 2) }
                .firstOrNull { URLDecoder.decode(it[0], "UTF-8") == "email" }
                ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }.orEmpty()
            val body = ex.requestBody.use { it.readBytes() }
            when {
                email.isBlank() -> ex.reply(400, false, "Email belum diisi")
                body.isEmpty() -> ex.reply(400, false, "Berkas database kosong")
                else -> {
                    File(dir, email.map { if (it.isLetterOrDigit() || it in "@.-_") it else '_' }.joinToString("") + ".db").writeBytes(body)
                    ex.reply(200, true, "${body.size} byte tersimpan untuk $email")
                }
            }
        } finally { ex.close() }
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = startCloudStub(args.getOrNull(0)?.toInt() ?: 8092, File(args.getOrNull(1) ?: "target/cloud"))
    println("Cloud stub on http://localhost:${server.address.port}")
}
