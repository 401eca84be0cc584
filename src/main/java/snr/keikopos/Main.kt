package snr.keikopos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.transaksi.penjualan.PenjualanScreen
import snr.keikopos.feature.transaksi.returbeli.ReturBeliFullScreenBinding
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonButton
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.shared.repository.RepositorySwitcher

class Platform(val name: String)

val platform = Platform("Java ${System.getProperty("java.version")}")

val LocalRepositorySwitcher = staticCompositionLocalOf<RepositorySwitcher> { error("No RepositorySwitcher") }
val LocalSessionManager = staticCompositionLocalOf<SessionManager> { error("No SessionManager") }

// The sales screen on the navigator; back pops it.
class PenjualanFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                PenjualanScreen(onBack = { navigator.pop() })
            }
        }
    }
}

class HomeScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground(Modifier.fillMaxSize()) {
            Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("Point of Sale", style = MaterialTheme.typography.headlineMedium)
                CommonButton("Penjualan", { navigator.push(PenjualanFullScreenBinding()) }, Modifier.width(240.dp))
                CommonButton("Retur Beli", { navigator.push(ReturBeliFullScreenBinding()) }, Modifier.width(240.dp))
                CommonButton("Setting", { navigator.push(SettingScreen()) }, Modifier.width(240.dp))
            }
        }
    }
}

// The whole program: the wide layout from 840 dp of window width, the portrait one below it.
@Composable
fun App() {
    val repositorySwitcher = remember { RepositorySwitcher() }
    MaterialTheme {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val wide = maxWidth >= 840.dp
            SideEffect { AppState.isWideScreenState.value = wide }
            CompositionLocalProvider(
                LocalRepositorySwitcher provides repositorySwitcher,
                LocalSessionManager provides SessionManager.getInstance()
            ) {
                Navigator(HomeScreen())
            }
        }
    }
}

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Point of Sale", state = rememberWindowState(width = 1280.dp, height = 800.dp)) {
        App()
    }
}
