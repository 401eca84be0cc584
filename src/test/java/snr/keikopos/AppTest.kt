/*
 * End-to-end checks of the app shell and the Setting screen, each against a fresh data folder.
 * Tests drive the UI through runComposeUiTest, or call SettingScreen's loaders directly with plain
 * mutableStateOf holders and read the values back. The upload test runs a local cloud stub and
 * compares the stored file byte for byte.
 */
package snr.keikopos

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.nio.file.Files
import javax.print.PrintServiceLookup
import kotlinx.coroutines.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.RepositoryHelper.update
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.getDatabasePath
import snr.keikopos.feature.tools.*
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PrinterManager
import snr.keikopos.shared.repository.RepositorySwitcher
import stubs.startCloudStub

// Points the data folder at a new empty one, so the database and settings start fresh.
fun freshData(): File = Files.createTempDirectory("pos").toFile().also { System.setProperty("pos.data", it.path) }

@OptIn(ExperimentalTestApi::class)
class AppTest {
    /**
     * JUnit Jupiter creates a new instance for each test method, so every test gets its own empty
     * data folder.
     */
    private val dir = freshData()

    @Test
    fun homeOpensReturBeliAndBackThenPenjualan() = runComposeUiTest {
        setContent { App() }
        // Goes into Retur Beli and back out through the arrow, then checks that the sale screen
        // opens with an empty cart.
        onNodeWithText("Retur Beli").performClick()
        onNodeWithContentDescription("Kembali").performClick()
        onNodeWithText("Penjualan").performClick()
        onNodeWithText("Keranjang kosong").assertExists()
    }

    @Test
    fun settingAuthKeepsOnlyPermittedUsers() = runBlocking {
        // The KASIR level is granted only Void. The expected list holds just admin, so the new
        // kasir user is filtered out, and the shown flag ends up true.
        update("INSERT INTO hak_akses VALUES ('KASIR', 'Void')")
        update("INSERT INTO users (user_id, level, password) VALUES ('kasir', 'KASIR', 'x')")
        val users = mutableStateOf<List<UserEntity>>(emptyList())
        val shown = mutableStateOf(false)
        val repos = RepositorySwitcher()
        SettingScreen().loadAuthUsers(repos.userRepository, repos.hakAksesRepository, users, mutableStateOf(null), mutableStateOf(""), mutableStateOf(null), shown)
        assertEquals(listOf(listOf("admin"), true), listOf(users.value.map { it.userId }, shown.value))
    }

    @Test
    fun printersAreTheSystemOnes() = runBlocking {
        // Starts from a stale name to show that loading replaces the list rather than appending to
        // it.
        val printers = mutableStateOf(listOf("stale"))
        SettingScreen().loadAvailablePrinters(PrinterManager(), printers)
        assertEquals(PrintServiceLookup.lookupPrintServices(null, null).map { it.name }, printers.value)
    }

    @Test
    fun uploadLandsTheDatabaseOrShowsTheRefusal() = runBlocking {
        // Touching the connection first makes sure the database file exists before the upload
        // reads it.
        RepositoryHelper.connection
        // Port 0 lets the stub take any free port. The stub stores each upload under the email's
        // name in dir/cloud.
        val cloud = startCloudStub(0, File(dir, "cloud"))
        val session = SessionManager.getInstance().apply { cloudUrl = "http://localhost:${cloud.address.port}"; muEmail = "toko@contoh.id" }
        val toasts = CoroutineScope(Job())
        val level = mutableStateOf(ToastLevel.Info)
        val upload = suspend { SettingScreen().uploadCloudDatabase(toasts, level, SnackbarHostState(), mutableStateOf(false)) }
        try {
            upload()
            assertEquals(ToastLevel.Success, level.value)
            assertEquals(File(getDatabasePath()).readBytes().toList(), File(dir, "cloud/toko@contoh.id.db").readBytes().toList())
            // Uploading with no email set must end as a Danger toast instead.
            session.muEmail = null
            upload()
            assertEquals(ToastLevel.Danger, level.value)
        } finally {
            // Cancels the toast scope and stops the stub even when an assertion fails.
            toasts.cancel()
            cloud.stop(0)
        }
    }

    @Test
    fun settingsSurviveANewSessionManager() {
        // Values are written through one instance and read through a new one, so they must come
        // from storage and not from memory.
        SessionManager().apply { muEmail = "a@b.id"; iakApiKey = "key"; printerName = "PDF" }
        val again = SessionManager()
        assertEquals(listOf("a@b.id", "key", "PDF"), listOf(again.muEmail, again.iakApiKey, again.printerName))
    }
}
