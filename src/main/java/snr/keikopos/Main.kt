/*
 * Starts a 1280 by 800 dp desktop window whose App wraps everything in MaterialTheme, measures the
 * window width, and provides one RepositorySwitcher and the SessionManager singleton through
 * composition locals. A Voyager Navigator then starts at HomeScreen, whose buttons push the sales,
 * purchase-return and setting screens, and each screen pops itself to go back.
 */
package snr.keikopos

import androidx.compose.foundation.layout.*
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.*
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.*
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.transaksi.penjualan.PenjualanScreen
import snr.keikopos.feature.transaksi.returbeli.ReturBeliFullScreenBinding
import snr.keikopos.global.*
import snr.keikopos.shared.repository.RepositorySwitcher

class Platform(val name: String)

val platform = Platform("Java ${System.getProperty("java.version")}")

/**
 * Static locals with failing defaults: reading either one outside the provider in App throws, so
 * every screen must sit under the Navigator there.
 */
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
                // Constructor references act as factories, so each press pushes a fresh screen
                // instance with fresh remembered state.
                listOf<Pair<String, () -> Screen>>("Penjualan" to ::PenjualanFullScreenBinding, "Retur Beli" to ::ReturBeliFullScreenBinding, "Setting" to ::SettingScreen)
                    .forEach { (text, screen) -> CommonButton(text, { navigator.push(screen()) }, Modifier.width(240.dp)) }
            }
        }
    }
}

// The wide layout from 840 dp of window width, the portrait one below it.
@Composable
fun App() {
    // remember keeps one switcher for the life of App instead of one per recomposition.
    val repositorySwitcher = remember { RepositorySwitcher() }
    MaterialTheme {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val wide = maxWidth >= 840.dp
            // SideEffect publishes only after a composition commits; a 900 dp window stores true,
            // an 800 dp one false.
            SideEffect { AppState.isWideScreenState.value = wide }
            CompositionLocalProvider(
                LocalRepositorySwitcher provides repositorySwitcher,
                LocalSessionManager provides SessionManager.getInstance()
            ) {
                // Nested inside the provider so every pushed screen can read both locals.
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
