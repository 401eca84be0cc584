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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.global.*
import snr.keikopos.hardware.PrinterManager

// The settings of this machine, opened only after a user whose level has "Setting" signs in.
class SettingScreen : Screen {
    val sessionManager: SessionManager get() = SessionManager.getInstance()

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
        val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
        val authorized = remember { mutableStateOf(false) }
        val showAuthDialog = remember { mutableStateOf(false) }
        val authUsers = remember { mutableStateOf<List<UserEntity>>(emptyList()) }
        val selectedAuthUser = remember { mutableStateOf<UserEntity?>(null) }
        val authPasswordInput = remember { mutableStateOf("") }
        val authErrorMessage = remember { mutableStateOf<String?>(null) }
        val email = remember { mutableStateOf(sessionManager.muEmail ?: "") }
        val apiKey = remember { mutableStateOf(sessionManager.iakApiKey ?: "") }
        val printerName = remember { mutableStateOf(sessionManager.printerName ?: "") }
        val availablePrinters = remember { mutableStateOf<List<String>>(emptyList()) }
        val isUploading = remember { mutableStateOf(false) }

        LaunchedEffect(Unit) {
            loadAuthUsers(repos.userRepository, repos.hakAksesRepository, authUsers, selectedAuthUser, authPasswordInput, authErrorMessage, showAuthDialog)
        }
        LaunchedEffect(authorized.value) {
            if (authorized.value) loadAvailablePrinters(PrinterManager(), availablePrinters)
        }

        ResponsiveScaleBox {
            CommonGradientBackground {
                Scaffold(
                    containerColor = Color.Transparent,
                    topBar = {
                        CommonTopBarGradient {
                            TopAppBar(
                                title = { Text("Setting") },
                                navigationIcon = {
                                    IconButton(onClick = { navigator.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
                                },
                                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
                            )
                        }
                    },
                    snackbarHost = { SnackbarHost(snackbarHostState) { CustomToastSnackbar(it, toastLevel.value) } }
                ) { padding ->
                    if (!authorized.value) {
                        AuthorizationDialog(
                            state = AuthState(showAuthDialog.value, "Otorisasi Setting", authUsers.value, selectedAuthUser.value, authPasswordInput.value, authErrorMessage.value),
                            onUserSelected = { selectedAuthUser.value = it },
                            onPasswordChange = { authPasswordInput.value = it },
                            onConfirm = {
                                val user = selectedAuthUser.value
                                if (user != null && user.password == authPasswordInput.value) authorized.value = true
                                else authErrorMessage.value = "Password salah"
                            },
                            onDismiss = { navigator.pop() }
                        )
                        return@Scaffold
                    }
                    Column(
                        Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp).widthIn(max = 560.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        CommonInputField(email.value, { email.value = it }, "Email", Modifier.fillMaxWidth())
                        CommonInputField(apiKey.value, { apiKey.value = it }, "IAK API Key", Modifier.fillMaxWidth())
                        CommonDropdown("Printer", printerName.value, availablePrinters.value, { printerName.value = it }, Modifier.fillMaxWidth())
                        CommonButton(
                            text = "Simpan",
                            onClick = {
                                sessionManager.muEmail = email.value.trim()
                                sessionManager.iakApiKey = apiKey.value.trim()
                                sessionManager.printerName = printerName.value
                                showToast(scope, toastLevel, snackbarHostState, "Setting tersimpan", ToastLevel.Success)
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                        CommonButton(
                            text = if (isUploading.value) "Mengunggah..." else "Upload Database",
                            onClick = { scope.launch { uploadCloudDatabase(scope, toastLevel, snackbarHostState, isUploading) } },
                            modifier = Modifier.fillMaxWidth(),
                            variant = ButtonVariant.Outline,
                            enabled = !isUploading.value
                        )
                    }
                }
            }
        }
    }
}
