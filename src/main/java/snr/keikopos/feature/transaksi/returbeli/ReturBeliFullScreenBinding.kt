/*
 * Voyager screen that shows ReturBeliScreen inside a responsive scale box and gradient background,
 * and pops itself off the navigator when onBack fires.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ReturBeliFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided, so this screen must be shown
        // through a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                ReturBeliScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
