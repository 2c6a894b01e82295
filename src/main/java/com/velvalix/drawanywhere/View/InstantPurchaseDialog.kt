/*
 * Shows a modal offer to buy one subscription tier. When first composed it logs the impression. It
 * then shows an optional trial badge, optional legal text and a display-only tier card in a
 * scrolling area, with two action buttons pinned below. The primary button starts the purchase
 * through the passed-in billing manager and keeps the dialog busy until the callback reports back:
 * success closes the dialog through onDismiss, and failure shows the returned message. The
 * trialExpired flag switches the analytics reason, the badge colours, and the secondary button's
 * label, colours and whether onNotNow runs.
 */
package com.velvalix.drawanywhere.View

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.velvalix.drawanywhere.Util.ConversionAnalytics
import com.velvalix.drawanywhere.model.SubscriptionTier

/**
 * The dialog holds no open or closed state of its own, so the caller decides when it is composed
 * and must stop composing it when onDismiss fires. trialBadge controls only whether the badge pill
 * appears and what it says.
 */
@Composable
fun InstantPurchaseDialog(
    subscription: SubscriptionTier,
    billingManager: com.velvalix.drawanywhere.Util.AdFreeManager,
    onDismiss: () -> Unit,
    onNotNow: (() -> Unit)? = null,
    trialBadge: String? = null,
    trialExpired: Boolean = false
) {
    val context = LocalContext.current
    // Set true when the purchase button is pressed and false in the purchase callback. While true,
    // the button is disabled and shows a spinner, and the tier card receives it as isBusy.
    var isPurchasing by remember { mutableStateOf(false) }
    // Cleared at the start of each purchase attempt, so an old failure message never sits beside a
    // new attempt, and set only when the callback reports failure.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Read on every recomposition, so a price that loads later is shown. A missing price becomes
    // an empty string rather than null.
    val price = billingManager.getFormattedPrice(subscription.product_id) ?: ""

    // Record the dialog impression once per composition
    LaunchedEffect(Unit) {
        // The screen name embeds the product id, so each tier's dialog is counted separately. For
        // example, a tier with id "pro" logs "instant_purchase_dialog_pro".
        ConversionAnalytics.logDialogShown(context, "instant_purchase_dialog_${subscription.product_id}")
        // The reason is chosen from trialExpired as it was on first composition. Because the
        // effect is keyed on Unit, a later change of trialExpired does not log again.
        ConversionAnalytics.logUpgradePromptShown(context,
            if (trialExpired) "trial_expired" else "feature_locked", subscription.product_id)
    }

    // Dismiss requests from the Dialog go straight to the caller's onDismiss, just as a successful
    // purchase and the secondary button do.
    Dialog(
        onDismissRequest = onDismiss
    ) {
        // The height cap of 600dp bounds the card. Together with the weighted scroll box below,
        // long content scrolls inside the card instead of pushing the buttons off screen.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .wrapContentHeight()
                .heightIn(max = 600.dp),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 8.dp
            )
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // Scrollable content above the fixed action buttons
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Padding is applied before fillMaxWidth, so the 16dp inset is inside the
                    // scroll area and scrolls with the content.
                    val dialogContentModifier = Modifier
                        .padding(16.dp)
                        .fillMaxWidth()

                    Column(
                        modifier = dialogContentModifier,
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // With trialExpired, the pill uses the error colour pair; otherwise it
                        // uses primary and onPrimary, keeping text and background matched.
                        if (trialBadge != null) {
                            Surface(
                                shape = MaterialTheme.shapes.medium,
                                color = if (trialExpired) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                            ) {
                                Text(
                                    text = trialBadge,
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = if (trialExpired) MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.onPrimary,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                                )
                            }
                        }

                        // Both null and whitespace-only legal text are skipped, so no empty
                        // coloured strip is drawn.
                        if (!subscription.legal_text.isNullOrBlank()) {
                            Surface(
                                shape = MaterialTheme.shapes.medium,
                                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
                            ) {
                                Text(
                                    text = subscription.legal_text,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onTertiary,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }

                        // The tier card only displays state here (the error is shown below). Its
                        // subscribe and manage callbacks are no-ops, so purchasing happens only through the button
                        // below.
                        SubscriptionTierCard(
                            subscription = subscription,
                            active = false,
                            displayPrice = price,
                            isBusy = isPurchasing,
                            purchaseMessage = null,
                            onSubscribeClick = { },
                            onManageClick = { },
                            false,
                            false,
                            false,
                            modifier = Modifier.fillMaxWidth()
                        )

                        // The error appears in the scrolling area under the tier card, not beside
                        // the buttons, so a long message scrolls rather than resizing the action
                        // area.
                        if (errorMessage != null) {
                            Text(
                                text = errorMessage!!,
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier
                                    .padding(horizontal = 16.dp),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                // The divider marks where the scrolling content ends and the fixed action column
                // begins. It stays visible however far the content is scrolled.
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))

                Column(
                    modifier = Modifier
                        .padding(16.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The busy flag is set and the old error cleared before logging and launching.
                    // The disabled state therefore takes effect at once, and a second tap cannot
                    // start another flow while the first is pending.
                    Button(
                        onClick = {
                            isPurchasing = true
                            errorMessage = null

                            ConversionAnalytics.logUpgradeClicked(context, subscription.product_id, "instant_purchase_dialog")

                            val obfuscatedAccountId = billingManager.getObfuscatedAccountId()

                            billingManager.launchPurchaseFlow(
                                context as android.app.Activity,
                                subscription.product_id,
                                obfuscatedAccountId
                            ) { success, message ->
                                isPurchasing = false
                                // isPurchasing is reset before branching, so on failure the button
                                // is enabled again for a retry with the message shown. On success
                                // the dialog asks the caller to close it.
                                if (success) {
                                    onDismiss()
                                } else {
                                    errorMessage = message
                                }
                            }
                        },
                        enabled = !isPurchasing,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Color(0xFF673AB7)
                        ),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp)
                    ) {
                        // The spinner replaces the label inside the same full-width button, so the
                        // button keeps its size while a purchase is pending.
                        if (isPurchasing) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color(0xFF673AB7),
                                strokeWidth = 2.dp
                            )
                        } else {
                            // ifBlank covers both empty and whitespace-only cta_button values. For
                            // example, "  " shows "Subscribe Now" and "Go Pro" shows as is.
                            Text(
                                text = subscription.cta_button.ifBlank { "Subscribe Now" },
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelLarge
                            )
                        }
                    }

                    // onDismiss runs on every tap. onNotNow runs first only when the trial has not
                    // expired and a callback was given. For example, with trialExpired true the
                    // button reads "Not Now" and only dismisses, while with it false and onNotNow
                    // set both callbacks fire in that order.
                    Button(
                        onClick = {
                            if (!trialExpired && onNotNow != null) {
                                onNotNow()
                            }
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (trialExpired) MaterialTheme.colorScheme.tertiaryContainer else Color.White,
                            contentColor = if (trialExpired) MaterialTheme.colorScheme.onTertiaryContainer else Color(0xFF673AB7)
                        ),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp)
                    ) {
                        // The label follows the same trialExpired flag as the click handler, so
                        // "Continue with Trial" is shown exactly when onNotNow may be called.
                        Text(
                            text = if (trialExpired) "Not Now" else "Continue with Trial",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
        }
    }
}
