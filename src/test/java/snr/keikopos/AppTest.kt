package snr.keikopos

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.nio.file.Files
import javax.print.PrintServiceLookup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.getDatabasePath
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.tools.loadAuthUsers
import snr.keikopos.feature.tools.loadAvailablePrinters
import snr.keikopos.feature.tools.uploadCloudDatabase
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PrinterManager
import snr.keikopos.shared.repository.RepositorySwitcher
import stubs.startCloudStub

// Points the data folder at a new empty one, so the database and settings start fresh.
fun freshData(): File = Files.createTempDirectory("pos").toFile().also { System.setProperty("pos.data", it.path) }

@OptIn(ExperimentalTestApi::class)
class AppTest {
    init { freshData() }

    @Test
    fun homeOpensReturBeliAndBackThenPenjualan() = runComposeUiTest {
        setContent { App() }
        onNodeWithText("Retur Beli").performClick()
        onNodeWithContentDescription("Kembali").performClick()
        onNodeWithText("Penjualan").performClick()
        onNodeWithText("Keranjang kosong").assertExists()
    }

    @Test
    fun settingAuthKeepsOnlyPermittedUsers() = runBlocking {
        RepositoryHelper.update("INSERT INTO hak_akses (level, permissions) VALUES ('KASIR', 'Void')")
        RepositoryHelper.update("INSERT INTO users (user_id, level, password) VALUES ('kasir', 'KASIR', 'x')")
        val users = mutableStateOf<List<UserEntity>>(emptyList())
        val shown = mutableStateOf(false)
        val repos = RepositorySwitcher()
        SettingScreen().loadAuthUsers(repos.userRepository, repos.hakAksesRepository, users, mutableStateOf(null), mutableStateOf("old"), mutableStateOf("err"), shown)
        assertEquals(listOf("admin"), users.value.map { it.userId })
        assertEquals(true, shown.value)
    }

    @Test
    fun printersAreTheSystemOnes() = runBlocking {
        val printers = mutableStateOf<List<String>>(listOf("stale"))
        SettingScreen().loadAvailablePrinters(PrinterManager(), printers)
        assertEquals(PrintServiceLookup.lookupPrintServices(null, null).map { it.name }, printers.value)
    }

    @Test
    fun uploadLandsTheDatabaseOrShowsTheRefusal() = runBlocking {
        val dir = freshData()
        val cloud = startCloudStub(0, File(dir, "cloud"))
        val session = SessionManager.getInstance()
        session.cloudUrl = "http://localhost:${cloud.address.port}"
        RepositoryHelper.connection
        val toasts = CoroutineScope(Job())
        val level = mutableStateOf(ToastLevel.Info)
        val uploading = mutableStateOf(false)
        try {
            session.muEmail = "toko@contoh.id"
            SettingScreen().uploadCloudDatabase(toasts, level, SnackbarHostState(), uploading)
            assertEquals(ToastLevel.Success, level.value)
            assertEquals(File(getDatabasePath()).readBytes().toList(), File(dir, "cloud/toko@contoh.id.db").readBytes().toList())
            session.muEmail = null
            SettingScreen().uploadCloudDatabase(toasts, level, SnackbarHostState(), uploading)
            assertEquals(ToastLevel.Danger, level.value)
            assertEquals(false, uploading.value)
        } finally {
            toasts.cancel()
            cloud.stop(0)
        }
    }

    @Test
    fun settingsSurviveANewSessionManager() {
        SessionManager().apply { muEmail = "a@b.id"; iakApiKey = "key"; printerName = "PDF" }
        val again = SessionManager()
        assertEquals(listOf("a@b.id", "key", "PDF"), listOf(again.muEmail, again.iakApiKey, again.printerName))
    }
}
