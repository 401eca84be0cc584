/*
 * Locates the data folder and keeps one SQLite connection to its pos.db, reopening it and
 * re-running schema.sql whenever the folder path changes. query, update and transaction all go
 * through that shared connection, so statements run inside a transaction block join its commit or
 * rollback.
 */
package snr.keikopos.db

import java.io.File
import java.sql.*
import snr.keikopos.data.SessionManager
import snr.keikopos.shared.repository.AuthRepository

// The data folder: -Dpos.data or POS_DATA move it, ~/.pos by default.
fun dataDir(): File =
    File(System.getProperty("pos.data") ?: System.getenv("POS_DATA") ?: File(System.getProperty("user.home"), ".pos").path)
        .apply { mkdirs() }

fun getDatabasePath(): String = File(dataDir(), "pos.db").path

fun readFileBytes(path: String): ByteArray = File(path).readBytes()

object RepositoryHelper {
    private var openPath: String? = null
    private var openConnection: Connection? = null

    // The database of the current data folder; its schema (schema.sql) is run on every open.
    val connection: Connection
        @Synchronized get() {
            val path = getDatabasePath()
            // getDatabasePath is recomputed on every access, so changing pos.data at runtime
            // closes the old connection and opens the new file.
            if (openPath != path) {
                openConnection?.close()
                val c = DriverManager.getConnection("jdbc:sqlite:$path")
                val schema = RepositoryHelper::class.java.getResource("/schema.sql")!!.readText()
                // The script is split on every semicolon and re-run on each open, so its
                // statements must tolerate an existing database.
                c.createStatement().use { st -> schema.split(";").filter { it.isNotBlank() }.forEach { st.execute(it) } }
                openConnection = c
                openPath = path
            }
            return openConnection!!
        }

    val authRepository get() = AuthRepository(SessionManager.getInstance())

    // Parameters bind 1-based in order, and every statement asks for generated keys so update can
    // report them.
    private fun prepare(sql: String, args: Array<out Any?>) =
        connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).apply { args.forEachIndexed { i, a -> setObject(i + 1, a) } }

    fun <T> query(sql: String, vararg args: Any?, map: (ResultSet) -> T): List<T> =
        prepare(sql, args).use { st -> st.executeQuery().use { rs -> buildList { while (rs.next()) add(map(rs)) } } }

    // Runs an INSERT, UPDATE or DELETE and returns the generated key of an insert (else 0).
    fun update(sql: String, vararg args: Any?): Int = prepare(sql, args).use { st ->
        st.executeUpdate()
        st.generatedKeys.use { if (it.next()) it.getInt(1) else 0 }
    }

    // Shares the connection getter's lock; autoCommit is restored in finally so later update calls
    // commit on their own again.
    @Synchronized
    fun <T> transaction(block: () -> T): T = connection.run {
        autoCommit = false
        try {
            block().also { commit() }
        } catch (e: Exception) {
            rollback()
            throw e
        } finally {
            autoCommit = true
        }
    }
}
