/*
 * Holds the sales screen's icons and button contents as composable lambdas, so SalesPane,
 * PaymentSheetContent and the PPOB card can pass them straight into IconButton and TextButton
 * content slots. Most are tinted with the primary colour and have no spoken label. The portrait
 * variants draw the same as the landscape ones, and SalesPane picks between them by layout.
 * hourglassIcon and paymentsIcon decorate the Pending button and the Pembayaran title.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ElectricalServices
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object PenjualanIcons {

    /**
     * Default 24 dp size; sits before the customer kode field in SalesPane.
     */
    @JvmField
    val personIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * This is the only icon here with a spoken label; the others pass null so accessibility
     * services skip them.
     */
    @JvmField
    val addCustomerIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PersonAdd,
            contentDescription = "Tambah Pelanggan",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Used on the landscape customer row and inside the Scan button of both layouts.
     */
    @JvmField
    val qrCodeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCode,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * The landscape find-customer button; the Cari button uses findBarangIcon instead.
     */
    @JvmField
    val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Fixed at 24 dp beside the PPOB title in the landscape side column.
     */
    @JvmField
    val electricalServicesIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ElectricalServices,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * With no tint, the icon takes the surrounding content colour rather than the primary colour.
     */
    @JvmField
    val hourglassIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.HourglassEmpty,
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }

    /**
     * Same drawing and spoken label as addCustomerIcon; SalesPane picks this one in portrait.
     */
    @JvmField
    val portraitAddCustomerIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PersonAdd,
            contentDescription = "Tambah Pelanggan",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Identical to qrCodeIcon; used on the customer row in portrait.
     */
    @JvmField
    val portraitQrCodeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCode,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Identical to searchIcon; used for the find-customer button in portrait.
     */
    @JvmField
    val portraitSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * With no tint, this search icon follows the surrounding content colour, unlike searchIcon and
     * portraitSearchIcon.
     */
    @JvmField
    val findBarangIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null
        )
    }

    /**
     * Written as a RowScope lambda to fill a button's content slot, with 6dp between icon and
     * label.
     */
    @JvmField
    val copyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "Copy",
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * The error colour overrides the content colour the enclosing button would supply.
     */
    @JvmField
    val resetButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Reset",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * Padding comes before size, so the 8dp start gap lies outside the 20dp icon and the laid-out
     * box is 28dp wide by 20dp tall.
     */
    @JvmField
    val paymentsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Payments,
            contentDescription = null,
            modifier = Modifier.padding(start = 8.dp).size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
