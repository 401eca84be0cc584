/*
 * Shows AuthorizationDialog first, with its user list and dialog states handed to loadAuthUsers,
 * and draws the settings form only after the selected user's password equals the input. Once
 * authorized, loadAvailablePrinters gets the printer list state. Simpan writes email, API key and
 * printer through the SessionManager singleton, and Upload Database launches uploadCloudDatabase.
 * All screen state lives in remembered MutableStates passed to these helpers, and feedback comes
 * through one snackbar whose colour follows toastLevel.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.*
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.global.*
import snr.keikopos.hardware.PrinterManager

/**
 * remember ties each state to its call site, so values survive recomposition but reset when the
 * screen leaves composition.
 */
@Composable
private fun <T> state(initial: T) = remember { mutableStateOf(initial) }

// The settings of this machine, opened only after a user whose level has "Setting" signs in.
class SettingScreen : Screen {
    val sessionManager: SessionManager get() = SessionManager.getInstance()

    /**
     * The level is set before the snackbar is launched, so the host in the Scaffold reads the new
     * level when it draws the message.
     */
    fun showToast(scope: CoroutineScope, toastLevel: MutableState<ToastLevel>, snackbarHostState: SnackbarHostState, message: String, level: ToastLevel) {
        toastLevel.value = level
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val repos = LocalRepositorySwitcher.current
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        val toastLevel = state(ToastLevel.Info)
        val authorized = state(false)
        val showAuthDialog = state(false)
        val authUsers = state<List<UserEntity>>(emptyList())
        val selectedAuthUser = state<UserEntity?>(null)
        val authPasswordInput = state("")
        val authErrorMessage = state<String?>(null)
        // Fields start from the saved settings, read once on first composition; an unset value
        // starts empty.
        val email = state(sessionManager.muEmail ?: "")
        val apiKey = state(sessionManager.iakApiKey ?: "")
        val printerName = state(sessionManager.printerName ?: "")
        val availablePrinters = state<List<String>>(emptyList())
        val isUploading = state(false)

        // Keyed on Unit, so this runs once per visit to the screen.
        LaunchedEffect(Unit) {
            loadAuthUsers(repos.userRepository, repos.hakAksesRepository, authUsers, selectedAuthUser, authPasswordInput, authErrorMessage, showAuthDialog)
        }
        // Keyed on authorized, so the printer lookup starts only after the password passes, not
        // while the dialog is open.
        LaunchedEffect(authorized.value) {
            if (authorized.value) loadAvailablePrinters(PrinterManager(), availablePrinters)
        }

        ResponsiveScaleBox { CommonGradientBackground {
            Scaffold(
                containerColor = Color.Transparent,
                topBar = {
                    CommonTopBarGradient {
                        TopAppBar(
                            { Text("Setting") },
                            navigationIcon = { IconButton({ navigator.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") } },
                            colors = TopAppBarDefaults.topAppBarColors(Color.Transparent)
                        )
                    }
                },
                snackbarHost = { SnackbarHost(snackbarHostState) { CustomToastSnackbar(it, toastLevel.value) } }
            ) { padding ->
                if (!authorized.value) {
                    AuthorizationDialog(
                        AuthState(showAuthDialog.value, "Otorisasi Setting", authUsers.value, selectedAuthUser.value, authPasswordInput.value, authErrorMessage.value),
                        { selectedAuthUser.value = it },
                        { authPasswordInput.value = it },
                        {
                            // With no user selected the password on the left is null and never
                            // equals the input, so the error shows.
                            if (selectedAuthUser.value?.password == authPasswordInput.value) authorized.value = true
                            else authErrorMessage.value = "Password salah"
                        },
                        { navigator.pop() }
                    )
                    // Leaves the Scaffold body empty behind the dialog until authorized.
                    return@Scaffold
                }
                val wide = Modifier.fillMaxWidth()
                Column(
                    Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                    Arrangement.spacedBy(12.dp)
                ) {
                    CommonInputField(email.value, { email.value = it }, "Email", wide)
                    CommonInputField(apiKey.value, { apiKey.value = it }, "IAK API Key", wide)
                    // Options come from availablePrinters, which starts empty and is handed to
                    // loadAvailablePrinters only after authorization.
                    CommonDropdown("Printer", printerName.value, availablePrinters.value, { printerName.value = it }, wide)
                    CommonButton("Simpan", {
                        // Trimmed values go through SessionManager.set, so a blank field removes
                        // that key; the printer name is stored as chosen.
                        sessionManager.muEmail = email.value.trim()
                        sessionManager.iakApiKey = apiKey.value.trim()
                        sessionManager.printerName = printerName.value
                        showToast(scope, toastLevel, snackbarHostState, "Setting tersimpan", ToastLevel.Success)
                    }, wide)
                    // Disabled while isUploading is true, so this button cannot start a second
                    // upload meanwhile.
                    CommonButton(
                        if (isUploading.value) "Mengunggah..." else "Upload Database",
                        { scope.launch { uploadCloudDatabase(scope, toastLevel, snackbarHostState, isUploading) } },
                        wide, ButtonVariant.Outline, enabled = !isUploading.value
                    )
                }
            }
        } }
    }
}
