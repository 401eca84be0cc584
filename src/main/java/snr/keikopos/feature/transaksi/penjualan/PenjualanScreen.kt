package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.hardware.ReceiptService

// Obtains the sales view model and keeps it across recompositions,
// recreating it when the repository switcher or session manager changes.
@Composable
fun rememberPenjualanViewModel(): PenjualanViewModel {
    // These locals are read outside remember so that their changes reach the keys.
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    return remember(repositorySwitcher, sessionManager) {
        // ReceiptService is not a key, so a new one is built only when the view model itself is
        // rebuilt.
        PenjualanViewModel(repositorySwitcher, sessionManager, ReceiptService())
    }
}
