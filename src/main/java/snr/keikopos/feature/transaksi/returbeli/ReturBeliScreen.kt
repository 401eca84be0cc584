/*
 * Shows the purchase-return screen: a scaffold whose only content is an empty box filling the area
 * below the top bar. The bar's back arrow, with the content description "Kembali" that tests look
 * for, calls onBack.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import snr.keikopos.global.CommonTopBarGradient

@Composable
fun ReturBeliScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = {
            CommonTopBarGradient {
                // The bar's container is transparent so that the gradient drawn by
                // CommonTopBarGradient shows through. The scaffold is transparent too, so any
                // background behind the screen stays visible.
                TopAppBar(
                    title = { Text("Retur Beli") },
                    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") } },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
                )
            }
        },
        containerColor = Color.Transparent
    ) { padding -> Box(Modifier.fillMaxSize().padding(padding)) }
}
