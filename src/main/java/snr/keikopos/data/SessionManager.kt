/*
 * Reads settings.properties once into memory, serves each setting from there and rewrites the
 * whole file on every assignment; callers normally share the lazily made instance from
 * getInstance.
 */
package snr.keikopos.data

import java.io.File
import java.util.Properties
import snr.keikopos.db.dataDir

// The settings of this machine, kept in settings.properties in the data folder.
class SessionManager {
    private val file = File(dataDir(), "settings.properties")
    private val props = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    /**
     * Blank values read as absent, so cloudUrl and iakUrl fall back to their defaults.
     */
    private fun get(key: String): String? = props.getProperty(key)?.takeIf { it.isNotBlank() }
    private fun set(key: String, value: String?) {
        // Null or blank removes the key; for example, saving an empty email drops muEmail from the
        // file.
        if (value.isNullOrBlank()) props.remove(key) else props.setProperty(key, value)
        file.outputStream().use { props.store(it, null) }
    }

    var muEmail: String? get() = get("muEmail"); set(v) = set("muEmail", v)
    var iakApiKey: String? get() = get("iakApiKey"); set(v) = set("iakApiKey", v)
    var printerName: String? get() = get("printerName"); set(v) = set("printerName", v)
    var cloudUrl: String get() = get("cloudUrl") ?: "http://localhost:8092"; set(v) = set("cloudUrl", v)
    var iakUrl: String get() = get("iakUrl") ?: "http://localhost:8091"; set(v) = set("iakUrl", v)

    companion object {
        private val current by lazy { SessionManager() }
        fun getInstance(): SessionManager = current
    }
}
