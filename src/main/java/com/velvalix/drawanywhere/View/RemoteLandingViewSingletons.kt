/*
 * Holds the fixed composable contents for the remote landing screen's buttons, plus one enter-PIN
 * label. Each is built once as an object property, so callers hand the same lambda instance to
 * every recomposition. Most take a RowScope receiver, which matches a button's content slot.
 */
package com.velvalix.drawanywhere.View

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.velvalix.drawanywhere.R

// RemoteLandingView composable singletons
object RemoteLandingViewSingletons {
    /**
     * The RowScope receiver lays the icon, a 4 dp gap and the localized text side by side in a
     * row. The icon's description "Share" is hard-coded rather than taken from resources.
     */
    val shareButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Share,
            "Share",
            Modifier.size(18.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.btn_share))
    }

    /**
     * This uses the same icon, gap and text layout as the share content, with a literal "QR"
     * description.
     */
    val qrCodeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.QrCode,
            "QR",
            Modifier.size(18.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.btn_qr_code))
    }

    /**
     * Text-only contents like this one resolve their string through stringResource during
     * composition, so the text follows the current locale.
     */
    val stopHostingButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.stop_hosting))
    }

    val disconnectButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.disconnect))
    }

    val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.close))
    }

    val upgradeProButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.upgrade_pro_access))
    }

    val scanQrCodeButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.scan_qr_code))
    }

    /**
     * Unlike the other members, this lambda has no RowScope receiver, so it fits a slot typed as a
     * plain composable.
     */
    val enterPinLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.enter_pin))
    }

    val joinButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.join))
    }

    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
}
