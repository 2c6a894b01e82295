/*
 * Shows the remote drawing screen: a landing view for choosing to host or to use this device as a
 * remote, a session view whenever a PIN exists, and QR helpers that turn a scanned code into a
 * PIN. Session data comes from RemoteSessionManager's flows (sessionState, remainingSeconds,
 * unexpectedDisconnect and the peer count) into Compose state. User actions go back through
 * createSession, joinSession and disconnect, launched on the composition's coroutine scope. Every
 * host, remote-mode, scan and PIN-join action first passes through guardWithTrial, which lets
 * premium users or a running trial through and otherwise opens the purchase dialog. The QR shown
 * by a host carries the same "DrawAnywhere:" prefix that onQrCodeScanned strips, so the two sides
 * agree on format.
 */
package com.velvalix.drawanywhere.View

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.Util.AdConfigManager
import com.velvalix.drawanywhere.Util.ConversionAnalytics
import com.velvalix.drawanywhere.Util.FirebaseTrialManager
import com.velvalix.drawanywhere.Util.FloatingViewManager
import com.velvalix.drawanywhere.Util.PremiumFeatureManager
import com.velvalix.drawanywhere.Util.AdFreeManager
import com.velvalix.drawanywhere.Util.RewardedAdManager
import com.velvalix.drawanywhere.Util.SmartAdManager
import com.velvalix.drawanywhere.model.RemoteFeatureConfig
import com.velvalix.drawanywhere.remote.ConnectionStatus
import com.velvalix.drawanywhere.remote.RemoteSessionManager
import com.velvalix.drawanywhere.remote.generateQrCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * Starts the Play services code scanner and routes its outcome to onQrCodeScanned, onQrScanFailed
 * or onQrScanCanceled. The scope is not used here; it is only passed on to onQrCodeScanned, which
 * launches the join on it. Callers reach this only through guardWithTrial, so each scan attempt
 * has already passed the trial check.
 */
private fun startQrScanner(
    scope: CoroutineScope,
    context: Context
) {
    ConversionAnalytics.logRemoteQrScanInitiated(context)
    // The action is bound to the Play services package, so the resolve check below succeeds only
    // when that package offers an activity for it; another app answering the same action does not
    // count.
    val intent = Intent("com.google.android.gms.mlkit.ACTION_SCAN_BARCODE")
    intent.setPackage("com.google.android.gms")
    // When nothing resolves, a failed scan is logged, a long toast is shown, and the scanner
    // client is never requested.
    if (context.packageManager.resolveActivity(intent, 0) == null) {
        ConversionAnalytics.logRemoteQrScanResult(context, false)
        android.widget.Toast.makeText(
            context,
            context.getString(R.string.scanner_unavailable),
            android.widget.Toast.LENGTH_LONG
        ).show()
        Log.e("RemoteLandingView", context.getString(R.string.scanner_intent_failed))
        return
    }
    // startScan returns a task whose listeners run when the scan finishes. Exceptions thrown while
    // getting the client or starting the scan are caught below and shown as a hint to use the PIN
    // instead, so they do not escape the click handler.
    try {
        val scanner = GmsBarcodeScanning.getClient(context)
        val task = scanner.startScan()
        // Each outcome of the task has its own listener. A success passes the Barcode on, a
        // failure passes the exception on, and a cancel takes no data.
        task.addOnSuccessListener { barcode -> onQrCodeScanned(context, scope, barcode) }
            .addOnFailureListener { exception -> onQrScanFailed(context, exception) }
            .addOnCanceledListener { onQrScanCanceled() }
    } catch (e: Exception) {
        Log.e("RemoteLandingView", "QR scanner activity launch error", e)
        android.widget.Toast.makeText(
            context,
            context.getString(R.string.use_pin_fallback),
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}

/**
 * Turns a scanned barcode into a six-digit PIN and launches a join with it. A null rawValue ends
 * here with no toast and no analytics event. Worked cases: "DrawAnywhere:123456" gives "123456"; a
 * bare "654321" is used as it is; "DrawAnywhere:12ab56", "DrawAnywhere:1234567" and "12345" all
 * fail the final check, log a failed scan and show the invalid-QR toast.
 */
private fun onQrCodeScanned(context: Context, scope: CoroutineScope, barcode: Barcode) {
    barcode.rawValue?.let { scannedValue ->
        // Accept either a prefixed code or a bare 6-digit PIN
        var pin = scannedValue.substringAfter("DrawAnywhere:", "")
        if (pin.isEmpty() && scannedValue.length == 6 && scannedValue.all { c -> c.isDigit() }) {
            pin = scannedValue
        }
        // The result is checked again because a prefixed value is taken without any checks of its
        // own, so its length and digits are only tested here.
        if (pin.isNotEmpty() && pin.length == 6 && pin.all { it.isDigit() }) {
            ConversionAnalytics.logRemoteQrScanResult(context, true)
            // The join is launched on the passed scope. Unlike onJoinWithPin, this path does not
            // show the floating icon, wait for a connection status or log a join result; it only
            // logs the scan success above.
            scope.launch { RemoteSessionManager.joinSession(context, pin) }
            return
        }
        ConversionAnalytics.logRemoteQrScanResult(context, false)
        android.widget.Toast.makeText(
            context,
            context.getString(R.string.invalid_qr),
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}

/**
 * Reports a failed scanner task: a failed scan is logged to analytics, the exception goes to the
 * error log, and the toast text depends on the exception type. An MlKitException gets the
 * scanner-not-ready text. Any other exception is formatted into scan_failed with its message, or
 * with an empty string when the message is null.
 */
private fun onQrScanFailed(context: Context, exception: Exception) {
    ConversionAnalytics.logRemoteQrScanResult(context, false)
    Log.e("RemoteLandingView", "QR scan failed", exception)
    val message = if (exception is MlKitException) {
        context.getString(R.string.scanner_not_ready)
    } else {
        context.getString(R.string.scan_failed, exception.message ?: "")
    }
    android.widget.Toast.makeText(
        context,
        message,
        android.widget.Toast.LENGTH_LONG
    ).show()
}

/**
 * A cancel only writes a debug log, with no analytics event and no toast, so backing out of the
 * scanner leaves the screen unchanged.
 */
private fun onQrScanCanceled() {
    Log.d("RemoteLandingView", "QR scan canceled by user")
}

/**
 * Builds the whole remote drawing screen from an optional config. Each config-driven text falls
 * back to a string resource or a literal, and a null config makes the trial duration and the
 * session limit 0. A non-null session PIN switches the content from the landing choices to the
 * host or client session view. The banner ad sits below both in its own slot.
 */
@Composable
fun RemoteLandingView(config: RemoteFeatureConfig? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered once per composition. Its adFreeMode and purchasedProducts flows are collected
    // only as keys for the purchase-dialog effect below; premium status itself is read through
    // isPremium.
    val premiumManager = remember { AdFreeManager.getInstance(context) }
    val purchaseState by premiumManager.adFreeMode.collectAsState()
    val purchasedProducts by premiumManager.purchasedProducts.collectAsState()
    // Looked up once per composition as the first enabled subscription whose product_id is
    // "pro_monthly". When none matches it stays null, and the purchase dialog is then never shown,
    // even after showInstantPurchase is set.
    val premiumTier = remember {
        AdConfigManager.getEnabledSubscriptions()
            .firstOrNull { it.product_id == "pro_monthly" }
    }
    // These three values are set together by guardWithTrial and cleared together on dismiss or on
    // premium activation. trialExpiredMessage becomes the dialog's badge and showTrialExpired its
    // expired flag; the Upgrade button sets only the first.
    var showInstantPurchase by remember { mutableStateOf(false) }
    var trialExpiredMessage by remember { mutableStateOf<String?>(null) }
    var showTrialExpired by remember { mutableStateOf(false) }
    // A non-null sessionPin selects the session view, and isHost then chooses between the host
    // card and the client text.
    val sessionState by RemoteSessionManager.sessionState.collectAsState()
    val pinCode = sessionState.sessionPin
    val isHost = sessionState.isHost
    val rewardedAdUnitId = context.getString(R.string.rewarded_ad_id)
    // Read during composition and not collected as state. It gates both the banner ad and the
    // interstitial shown before a disconnect.
    val isRewardAdFree = RewardedAdManager.getInstance(context, rewardedAdUnitId).isAdFreeActive()
    // BannerAdView receives the MutableState object itself rather than its value, and it stays the
    // same object across recompositions.
    val bannerAdLoaded = remember { mutableStateOf(false) }
    val disconnectAdUnitId = context.getString(R.string.interstitial_ad_id_disconnect)
    // Created once per composition with the disconnect interstitial's unit id. Only disconnect()
    // uses it.
    val disconnectAdManager = remember { SmartAdManager(context, disconnectAdUnitId) }
    var showQrDialog by remember { mutableStateOf(false) }

    // Restarts whenever pinCode or isHost changes. A hosting session collects observePeerCount
    // into the value; a client or no session resets it to 0. The UI reads 1 or less as still
    // waiting and more than 1 as a connected guest, so a host with a count of 1 still sees the
    // share buttons.
    val peerCount by produceState(initialValue = 0, pinCode, isHost) {
        if (pinCode != null && isHost) {
            RemoteSessionManager.observePeerCount().collect { value = it }
        } else {
            value = 0
        }
    }
    // Nullable. The host badge appears only when it is non-null and above 0.
    val remainingSeconds by RemoteSessionManager.remainingSeconds.collectAsState()
    // trialTimeRemaining is in milliseconds and can turn negative once a trial has run out; the
    // landing label then shows the expired text. A trialStartTime of 0 means no start time has
    // been read yet.
    var trialTimeRemaining by remember { mutableStateOf(0L) }
    var trialStartTime by remember { mutableStateOf(0L) }

    // Keyed on Unit, so the view event is logged each time this composable enters composition, not
    // on each recomposition.
    LaunchedEffect(Unit) {
        ConversionAnalytics.logRemoteDrawingLandingViewed(context)
    }

    // Sync trial from server, then keep the countdown updated
    LaunchedEffect(Unit) {
        // Called before the loop, so the first start time is only read after the sync call.
        FirebaseTrialManager.syncFeatureFromServer(context, "remote_drawing")
        // The loop ends only when the effect is cancelled as the composable leaves composition;
        // each delay is where that cancellation takes effect.
        while (true) {
            val start = FirebaseTrialManager.getStartTime("remote_drawing")
            trialStartTime = start
            if (start > 0) {
                // Worked example: trialDurationMinutes 30 gives 30 * 60 * 1000 = 1,800,000 ms.
                // With a start 10 minutes ago, the remaining time is 1,200,000 ms. A null config
                // or setting gives a duration of 0, so any start in the past already yields a
                // negative value.
                val duration = (config?.premiumSettings?.trialDurationMinutes ?: 0) * 60 * 1000L
                trialTimeRemaining = duration + start - System.currentTimeMillis()
            } else {
                trialTimeRemaining = 0L
            }
            // Poll every second while no trial has started, otherwise every minute
            if (trialStartTime == 0L && trialTimeRemaining == 0L) delay(1000)
            else delay(60_000)
        }
    }

    val unexpectedDisconnect = RemoteSessionManager.unexpectedDisconnect.collectAsState().value
    // Keyed on the message, so each change of value shows one long toast. The clear call comes
    // only after the toast is shown.
    LaunchedEffect(unexpectedDisconnect) {
        unexpectedDisconnect?.let { msg ->
            android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_LONG).show()
            RemoteSessionManager.clearUnexpectedDisconnect()
        }
    }

    // A failed host or join (for example an unknown PIN) is told by the session's error message.
    LaunchedEffect(sessionState.errorMessage) {
        // Keyed on the message text, so the same error twice in a row shows only one toast, and a
        // null message shows nothing.
        sessionState.errorMessage?.let { msg -> android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_LONG).show() }
    }

    // Close the QR dialog once a guest has joined
    LaunchedEffect(showQrDialog, pinCode, peerCount) {
        // Example: a host is showing the QR and peerCount goes from 1 to 2, so the dialog closes
        // by itself. Opening the dialog while the count is already above 1 closes it at once, but
        // the Show QR button is only offered while the count is 1 or less.
        if (showQrDialog && pinCode != null && isHost && peerCount > 1) {
            showQrDialog = false
        }
    }

    // Close the purchase dialog once premium is activated
    LaunchedEffect(purchaseState, purchasedProducts) {
        // Reruns on any change of either purchase flow. It acts only when premium is now active
        // and the dialog is open, and it resets the expired badge as well, so a later opening
        // starts without it.
        if (premiumManager.isPremium() && showInstantPurchase) {
            showInstantPurchase = false
            showTrialExpired = false
            trialExpiredMessage = null
        }
    }

    // Runs onAllowed at once for premium users or while the trial has time left; otherwise it
    // opens the purchase dialog with the expired badge. The action is dropped, not queued, so
    // after buying the user has to tap again.
    fun guardWithTrial(onAllowed: () -> Unit) {
        if (AdFreeManager.getInstance(context).isPremium()) {
            onAllowed()
            return
        }
        // Feature use is recorded only for non-premium users, and before the trial time is read.
        PremiumFeatureManager.trackFeatureUse(context, "remote_drawing")
        val trialStart = FirebaseTrialManager.getStartTime("remote_drawing")
        val duration = (config?.premiumSettings?.trialDurationMinutes ?: 0) * 60 * 1000L
        // Example: a 60-minute trial started 45 minutes ago leaves 900,000 ms, so the action runs.
        // At 61 minutes the value is -60,000 and the dialog opens instead. A start of 0 gives
        // duration - now, which is negative for any current clock, and a remaining time of exactly
        // 0 also counts as expired.
        val remaining = trialStart + duration - System.currentTimeMillis()
        if (remaining > 0L) {
            onAllowed()
            return
        }
        trialExpiredMessage = context.getString(R.string.trial_expired)
        showTrialExpired = true
        showInstantPurchase = true
    }

    fun onJoinWithPin(pin: String) {
        // The floating icon is shown as soon as a join is requested, before it is known whether
        // the join will work.
        FloatingViewManager.showIcon(context)
        // launch returns without waiting, so "connecting" is shown before the join has finished;
        // the join is logged once it has joined or failed.
        scope.launch {
            RemoteSessionManager.joinSession(context, pin)
            // first suspends until a state with CONNECTED_AS_CLIENT or ERROR arrives. If neither
            // ever comes, the coroutine stays suspended until the composition scope is cancelled,
            // and no join event is logged.
            val result = RemoteSessionManager.sessionState.first {
                it.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT || it.connectionStatus == ConnectionStatus.ERROR
            }
            val joined = result.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT
            // result.errorMessage is passed on success as well, when it may be null.
            ConversionAnalytics.logRemoteSessionJoined(context, pin, joined, result.errorMessage)
        }
        android.widget.Toast.makeText(context, context.getString(R.string.connecting), android.widget.Toast.LENGTH_SHORT).show()
    }

    // Leaves the session, showing the disconnect interstitial first when ads apply. The ad path is
    // taken only when the rewarded ad-free period is off and ads are enabled in the config.
    fun disconnect() {
        if (!isRewardAdFree && AdConfigManager.areAdsEnabled()) {
            // The LocalContext must be an Activity for this cast. On this path the session is left
            // only inside the ad manager's callback, so the disconnect happens whenever that
            // callback is invoked.
            disconnectAdManager.showAdIfEligible(context as Activity, 0L, false) {
                RemoteSessionManager.disconnect()
            }
        } else {
            RemoteSessionManager.disconnect()
        }
    }

    // The weighted Box takes all the height the banner leaves, so the banner stays at the bottom
    // in both views.
    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f)) {
            if (pinCode != null) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The host sees the PIN, the optional countdown badge and either the share
                    // tools or the connected text, chosen by peerCount.
                    if (isHost) {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // A config hostActive message replaces the default title when
                                // present.
                                Text(
                                    config?.statusMessages?.hostActive
                                        ?: stringResource(R.string.drawing_remotely_enabled),
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Text(
                                    pinCode,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.headlineMedium
                                )
                                // remainingSeconds is a delegated property, so Kotlin cannot
                                // smart-cast it and each use needs !!. Example: 125 seconds shows
                                // "02:05" on a primary badge; 59 shows "00:59" in error colours; 0
                                // or null hides the badge.
                                if (remainingSeconds != null && remainingSeconds!! > 0) {
                                    Spacer(Modifier.height(8.dp))
                                    val formatted = String.format(
                                        "%02d:%02d",
                                        remainingSeconds!! / 60,
                                        remainingSeconds!! % 60
                                    )
                                    val badgeColor = if (remainingSeconds!! < 60) {
                                        MaterialTheme.colorScheme.errorContainer
                                    } else {
                                        MaterialTheme.colorScheme.primaryContainer
                                    }
                                    Row(
                                        modifier = Modifier
                                            .background(badgeColor, RoundedCornerShape(16.dp))
                                            .padding(horizontal = 12.dp, vertical = 4.dp),
                                        horizontalArrangement = Arrangement.Center,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        val timerColor = if (remainingSeconds!! < 60) {
                                            MaterialTheme.colorScheme.error
                                        } else {
                                            MaterialTheme.colorScheme.primary
                                        }
                                        Text(
                                            stringResource(R.string.time_remaining, formatted),
                                            color = timerColor,
                                            fontWeight = FontWeight.Bold,
                                            style = MaterialTheme.typography.labelLarge
                                        )
                                    }
                                }
                                Spacer(Modifier.height(24.dp))
                                // Share and Show QR are offered only while no guest is counted.
                                if (peerCount <= 1) {
                                    Text(
                                        stringResource(R.string.waiting_for_connection),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        textAlign = TextAlign.Center,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    Spacer(Modifier.height(16.dp))
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Builds a plain-text ACTION_SEND intent holding the PIN
                                        // and this app's package name, and opens it through a
                                        // chooser titled with share_connection_title.
                                        Button(
                                            onClick = {
                                                val intent = Intent()
                                                intent.action = Intent.ACTION_SEND
                                                val message = context.getString(
                                                    R.string.share_connection_msg,
                                                    pinCode ?: "",
                                                    context.packageName
                                                )
                                                intent.putExtra(Intent.EXTRA_TEXT, message)
                                                intent.type = "text/plain"
                                                context.startActivity(
                                                    Intent.createChooser(
                                                        intent,
                                                        context.getString(R.string.share_connection_title)
                                                    )
                                                )
                                            },
                                            modifier = Modifier.weight(1f)
                                        ) {
                                            Text("Share")
                                        }
                                        Button(
                                            onClick = { showQrDialog = true },
                                            modifier = Modifier.weight(1f)
                                        ) {
                                            Text("Show QR")
                                        }
                                    }
                                } else {
                                    Text(
                                        stringResource(R.string.remote_connected),
                                        color = MaterialTheme.colorScheme.primary,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center,
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    Text(
                                        stringResource(R.string.remote_instruction_host),
                                        textAlign = TextAlign.Center,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        Button(
                            onClick = { disconnect() },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                        ) {
                            Text("Disconnect")
                        }
                    } else {
                        // The client view shows no PIN, timer or peer count, only instructions and
                        // a disconnect that follows the same ad rule.
                        Text(
                            stringResource(R.string.connected_to_host),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(Modifier.height(16.dp))
                        Text(
                            stringResource(R.string.remote_instruction_client),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(32.dp))
                        Button(
                            onClick = { disconnect() },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                        ) {
                            Text("Disconnect")
                        }
                    }
                }
                if (showQrDialog) {
                    // Remembered per PIN, so the bitmap is made again only when the PIN changes.
                    // The encoded text is the form that onQrCodeScanned accepts, and scanning it
                    // yields the PIN directly.
                    val qrBitmap = remember(pinCode) { generateQrCode("DrawAnywhere:$pinCode") }
                    // Tapping outside and the Close button both clear the same flag.
                    Dialog(onDismissRequest = { showQrDialog = false }) {
                        Card(
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White)
                        ) {
                            Column(
                                modifier = Modifier.padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // When no bitmap was produced, the dialog still shows the PIN text
                                // and the Close button.
                                if (qrBitmap != null) {
                                    Image(
                                        bitmap = qrBitmap.asImageBitmap(),
                                        contentDescription = "QR Code",
                                        modifier = Modifier.size(250.dp)
                                    )
                                }
                                Spacer(Modifier.height(16.dp))
                                Text(
                                    pinCode,
                                    color = Color.Black,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.headlineLarge
                                )
                                Spacer(Modifier.height(16.dp))
                                Button(onClick = { showQrDialog = false }) {
                                    Text("Close")
                                }
                            }
                        }
                    }
                }
            } else {
                // The landing column scrolls, because the host card, remote card, trial label and
                // upgrade button can together exceed the screen height.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .padding(16.dp)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Remembered inside this branch, so it is forgotten while a session view is
                    // shown and starts false again when the landing view returns.
                    var remoteModeSelected by remember { mutableStateOf(false) }
                    Spacer(Modifier.height(24.dp))
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.Star,
                            contentDescription = "Pro Feature",
                            modifier = Modifier.size(32.dp),
                            tint = Color(0xFFFFD700)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            config?.landingTitle ?: "Remote Draw",
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.headlineLarge
                        )
                    }
                    Text(
                        config?.landingSubtitle ?: "Draw together with another device in real-time",
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The trial label and the Upgrade button are shown only to non-premium users,
                    // with isPremium read during composition.
                    if (!AdFreeManager.getInstance(context).isPremium()) {
                        Spacer(Modifier.height(12.dp))
                        // Four cases: no start time read gives the start-trial text; a day or more
                        // gives a day count; under a day gives hours and minutes; zero or a
                        // negative value gives the expired text.
                        val remainingLabel = if (trialStartTime == 0L) {
                            stringResource(R.string.start_trial_feature)
                        } else if (trialTimeRemaining > 0L) {
                            val days = TimeUnit.MILLISECONDS.toDays(trialTimeRemaining)
                            if (days > 0L) {
                                // toDays truncates, so 1 is added. Example: 36 hours is 1 day
                                // truncated and shows 2; 23 hours is 0 days and falls to the hours
                                // branch.
                                stringResource(R.string.days_remaining, days + 1L)
                            } else {
                                val hours = TimeUnit.MILLISECONDS.toHours(trialTimeRemaining)
                                // Example: 5,400,000 ms gives 1 hour and 90 % 60 = 30 minutes,
                                // shown as "1h 30m remaining". 45 minutes shows "45m remaining",
                                // and 30 seconds shows "0m remaining".
                                val minutes = TimeUnit.MILLISECONDS.toMinutes(trialTimeRemaining) % 60
                                buildString {
                                    if (hours > 0L) append("${hours}h ")
                                    append("${minutes}m remaining")
                                }
                            }
                        } else {
                            stringResource(R.string.trial_expired)
                        }
                        // The expired case is recognised by comparing the label with the resource
                        // text, so it gets the error style when the label equals that string.
                        if (remainingLabel == stringResource(R.string.trial_expired)) {
                            Text(
                                stringResource(R.string.trial_expired),
                                color = MaterialTheme.colorScheme.error,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        } else {
                            // in_free_trial wraps every other label, the start-trial text
                            // included.
                            Text(
                                stringResource(R.string.in_free_trial, remainingLabel),
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        Button(
                            onClick = { showInstantPurchase = true },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFFFA726),
                                contentColor = Color.White
                            )
                        ) {
                            Text("Upgrade")
                        }
                    }
                    // Both a set flag and a found tier are needed. Dismissing clears all three
                    // dialog values together, matching how guardWithTrial sets them.
                    if (showInstantPurchase && premiumTier != null) {
                        InstantPurchaseDialog(
                            subscription = premiumTier,
                            billingManager = premiumManager,
                            onDismiss = {
                                showInstantPurchase = false
                                trialExpiredMessage = null
                                showTrialExpired = false
                            },
                            trialBadge = trialExpiredMessage,
                            trialExpired = showTrialExpired
                        )
                    }
                    Spacer(Modifier.height(32.dp))
                    // The host card is hidden while the remote form is open, so the two choices do
                    // not appear at once.
                    if (!remoteModeSelected) {
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    guardWithTrial {
                                        // The session limit comes from the config's
                                        // remote_session_limit_minutes and is 0 when the config or
                                        // setting is null.
                                        scope.launch { RemoteSessionManager.createSession(context, config?.premiumSettings?.remote_session_limit_minutes ?: 0) }
                                    }
                                },
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    Icons.Default.Share,
                                    contentDescription = null,
                                    modifier = Modifier.size(48.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                Spacer(Modifier.height(16.dp))
                                Text(
                                    config?.hostSection?.title ?: "Draw on this device remotely",
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.titleLarge
                                )
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    config?.hostSection?.subtitle ?: "Share your code to let others draw here",
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Taps on the card while the form is open do nothing, so they do
                                // not run the trial check or record another feature use.
                                if (!remoteModeSelected) {
                                    guardWithTrial { remoteModeSelected = true }
                                }
                            },
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            if (!remoteModeSelected) {
                                Box(contentAlignment = Alignment.Center) {
                                    Icon(
                                        Icons.Default.Edit,
                                        contentDescription = null,
                                        modifier = Modifier.size(48.dp),
                                        tint = MaterialTheme.colorScheme.onSurface
                                    )
                                }
                                Spacer(Modifier.height(16.dp))
                                Text(
                                    config?.remoteSection?.title ?: "Make this remote",
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.titleLarge
                                )
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    config?.remoteSection?.subtitle ?: "Use this device to draw on another screen",
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            } else {
                                Text(
                                    config?.remoteSection?.title ?: "Make this remote",
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.titleLarge
                                )
                                Spacer(Modifier.height(24.dp))
                                // Each scan goes through the trial check again, even though the
                                // form was already opened through it.
                                Button(
                                    onClick = { guardWithTrial { startQrScanner(scope, context) } },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFF546E7A),
                                        contentColor = Color.White
                                    )
                                ) {
                                    Text("Scan QR Code")
                                }
                                Spacer(Modifier.height(16.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    HorizontalDivider(Modifier.weight(1f))
                                    Text(
                                        stringResource(R.string.or_divider),
                                        modifier = Modifier.padding(horizontal = 8.dp),
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                    HorizontalDivider(Modifier.weight(1f))
                                }
                                Spacer(Modifier.height(16.dp))
                                // Remembered inside the open-form branch, so Cancel, which removes
                                // this branch, also clears the typed PIN.
                                var pin by remember { mutableStateOf("") }
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    OutlinedTextField(
                                        value = pin,
                                        onValueChange = {
                                            if (it.length <= 6 && it.all { c -> c.isDigit() }) pin = it
                                        },
                                        modifier = Modifier.weight(1f),
                                        placeholder = { Text("Enter PIN") },
                                        keyboardOptions = KeyboardOptions(
                                            keyboardType = KeyboardType.Number,
                                            imeAction = ImeAction.Done
                                        ),
                                        keyboardActions = KeyboardActions(
                                            onDone = {
                                                if (pin.length == 6) guardWithTrial { onJoinWithPin(pin) }
                                            }
                                        ),
                                        singleLine = true
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Button(
                                        onClick = {
                                            if (pin.length == 6) guardWithTrial { onJoinWithPin(pin) }
                                        },
                                        enabled = pin.length == 6,
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = Color(0xFF546E7A),
                                            contentColor = Color.White
                                        )
                                    ) {
                                        Text("Join")
                                    }
                                }
                                Spacer(Modifier.height(16.dp))
                                Button(
                                    onClick = { remoteModeSelected = false },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFF757575),
                                        contentColor = Color.White
                                    )
                                ) {
                                    Text("Cancel")
                                }
                            }
                        }
                    }
                }
            }
        }
        // The banner is dropped only while the rewarded ad-free period is active; the ads-enabled
        // config flag does not gate it here.
        if (!isRewardAdFree) {
            BannerAdView(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background),
                adUnitId = context.getString(R.string.banner_ad_id_remote),
                adLoadedState = bannerAdLoaded
            )
        }
    }
}
