/*
 * Reads the local database file as bytes and uploads it through the auth repository under the
 * session's muEmail. It reports the result as a success or danger toast. isUploading stays true
 * for the whole attempt and is cleared in finally, whether the call succeeds, fails or throws.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.getDatabasePath
import snr.keikopos.db.readFileBytes
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.ToastLevel

suspend fun SettingScreen.uploadCloudDatabase(
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState,
    isUploading: MutableState<Boolean>
) {
    isUploading.value = true
    try {
        val dbPath = getDatabasePath()
        val bytes = readFileBytes(dbPath)
        val authRepo = RepositoryHelper.authRepository
        
        // A missing muEmail is sent as an empty string instead of stopping the upload.
        val mu = sessionManager.muEmail ?: ""
        val response = authRepo.uploadDatabase(mu = mu, dbBytes = bytes)
        
        if (response.success) {
            showToast(scope, toastLevel, snackbarHostState, "Upload Berhasil: ${response.message}", ToastLevel.Success)
        } else {
            showToast(scope, toastLevel, snackbarHostState, "Upload Gagal: ${response.message}", ToastLevel.Danger)
        }
    } catch (e: Exception) {
        // This catches failures from both reading the file and the upload itself.
        showToast(scope, toastLevel, snackbarHostState, "Error: ${e.message}", ToastLevel.Danger)
    } finally {
        isUploading.value = false
    }
}
