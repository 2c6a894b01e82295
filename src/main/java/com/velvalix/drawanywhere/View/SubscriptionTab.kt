/*
 * Shows a subscription offer with Compose. SubscriptionTab asks AdFreeManager for the product's
 * formatted price and shows one of three views: a loading view while the price is null, an error
 * view with a retry if no price arrives within ten seconds, or the tier card. SubscriptionTierCard
 * decides which button to show from whether the product id is in the manager's purchasedProducts
 * flow. When the subscription is not active, the button starts the billing purchase flow; when it
 * is active, the button calls openSubscriptionManagement to open the store's management page.
 * Purchase progress and failure text live in remembered state in SubscriptionTab and are passed
 * down, so the card holds no state beyond its scroll position.
 */
package com.velvalix.drawanywhere.View

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.Util.AdFreeManager
import com.velvalix.drawanywhere.model.SubscriptionTier

import kotlinx.coroutines.delay

/**
 * Renders exactly one of three outcomes per composition: the error view (timed out and still no
 * price), the loading view (no price yet), or the tier card. Each of the first two returns early,
 * so nothing below them runs in that pass.
 */
@Composable
fun SubscriptionTab(
    subscription: SubscriptionTier,
    billingManager: AdFreeManager,
    premiumStatus: AdFreeManager.AdFreeMode,
    context: Context,
    manageUrl: String? = null
) {
    // State variables
    var isPurchasing by remember { mutableStateOf(false) }
    // Holds the failure text from the last purchase attempt. It is cleared at the start of each
    // new attempt and only set again when the flow reports failure, so a successful attempt leaves
    // it null.
    var purchaseMessage by remember { mutableStateOf<String?>(null) }
    // Set only by the timeout effect and cleared only by the retry button. It selects the error
    // view only when there is also no price.
    var pricingTimedOut by remember { mutableStateOf(false) }
    // Used purely as the key of the timeout effect. Incrementing it cancels any wait still running
    // and starts a fresh ten-second one.
    var retryAttempt by remember { mutableStateOf(0) }
    
    // Track view ONCE when tab appears with product ID
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the prompt is logged once each time this composable enters
        // composition, not on recompositions or pricing retries.
        com.velvalix.drawanywhere.Util.ConversionAnalytics.logUpgradePromptShown(
            context, "subscription_tab", subscription.product_id
        )
    }
    
    // Get product details
    val productDetails = billingManager.getFormattedPrice(subscription.product_id)
    // Any non-null value, even an empty string, counts as loaded. Null means the manager has no
    // formatted price for this product yet.
    val price = productDetails
    val isDataLoaded = price != null

    // Mark pricing as timed out if it still hasn't loaded after the delay; restarts on retry
    LaunchedEffect(retryAttempt) {
        // isDataLoaded is the value from the composition that launched this effect, so no timer
        // runs when a price was already present then.
        if (!isDataLoaded) {
            delay(10_000) // 10 seconds
            // The price is read again after the wait, so a price that arrives during the ten
            // seconds keeps the error view away. Example: no price at first, the wait of 10 000 ms
            // ends, the price is still null, the flag becomes true, and the next composition shows
            // PricingErrorView.
            if (billingManager.getFormattedPrice(subscription.product_id) == null) {
                pricingTimedOut = true
            }
        }
    }

    // Both conditions are required, so a price that arrives after the timeout still shows the card
    // even though the flag stays true.
    if (pricingTimedOut && !isDataLoaded) {
        // Retry clears the flag first, so the loading view returns on the next composition, then
        // bumps retryAttempt to restart the ten-second timer.
        PricingErrorView(
            onRetry = {
                pricingTimedOut = false
                retryAttempt++
            }
        )
        // Skips the purchase state and the card entirely while in the error state.
        return
    }

     // 2. LOADING STATE
    if (!isDataLoaded) {
        // Stays here until a price becomes non-null or the timeout flag is set.
        PricingLoadingView() // Loading ends when price exists or timeout occurs
        return
    }

    // Observe purchased products and compute state
    val purchasedProducts by billingManager.purchasedProducts.collectAsState()
    // Recomputed whenever the purchased set emits, so a completed purchase flips the card to
    // active without any local bookkeeping here.
    val isActive = purchasedProducts.contains(subscription.product_id)
    // Past the loading guard the price is non-null, so the empty fallback only satisfies the
    // String type. An empty price is hidden by the card.
    val displayPrice = price ?: ""

    /**
     * Handle purchase action.
     */
    val onSubscribeClick: () -> Unit = {
        isPurchasing = true
        purchaseMessage = null
        
        // Track upgrade click - user intent to purchase
        com.velvalix.drawanywhere.Util.ConversionAnalytics.logUpgradeClicked(
            context, subscription.product_id, "subscription_tab"
        )
                        
        // Get purchase token
        val purchaseToken = billingManager.getObfuscatedAccountId()
        
        billingManager.launchPurchaseFlow(context as Activity, subscription.product_id, purchaseToken) { success, msg ->
            isPurchasing = false
            // isPurchasing is reset on both outcomes, so the button re-enables either way. Only a
            // failure sets the message; success shows up through purchasedProducts instead.
            if (!success) {
                purchaseMessage = msg
            }
        }
    }

    /**
     * Handle subscription management.
     */
    val onManageClick: () -> Unit = {
        openSubscriptionManagement(context, subscription.product_id, manageUrl)
    }

    // Leaves showActions, scrollable and showLegal at their defaults, so this tab always gets
    // buttons, scrolling and legal text.
    SubscriptionTierCard(
        subscription = subscription,
        active = isActive,
        displayPrice = displayPrice,
        isBusy = isPurchasing,
        purchaseMessage = purchaseMessage,
        onSubscribeClick = onSubscribeClick,
        onManageClick = onManageClick
    )
}

/**
 * Card composable displaying subscription tier information and actions.
 *
 * @param subscription Subscription tier data
 * @param active Whether the subscription is currently active
 * @param displayPrice Formatted price string
 * @param isBusy Whether a purchase operation is in progress
 * @param purchaseMessage Optional purchase failure message
 * @param onSubscribeClick Callback when subscribe button is clicked
 * @param onManageClick Callback when manage subscription button is clicked
 * @param showActions Whether the subscribe / manage buttons are shown
 * @param scrollable Whether the card content scrolls vertically
 * @param showLegal Whether the legal text is shown
 */
@Composable
fun SubscriptionTierCard(
    subscription: SubscriptionTier,
    active: Boolean,
    displayPrice: String,
    isBusy: Boolean,
    purchaseMessage: String?,
    onSubscribeClick: () -> Unit,
    onManageClick: () -> Unit,
    showActions: Boolean = true,
    scrollable: Boolean = true,
    showLegal: Boolean = true,
    modifier: Modifier = Modifier
) {
    // The outer Box lets the badge overlap the main card's top edge. The main card is pushed down
    // 12dp while the badge is aligned to the Box's top centre.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
    ) {
        // Height stays between 400dp and 600dp. The container colour is chosen by active, so
        // active and inactive tiers look different.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .heightIn(min = 400.dp, max = 600.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (active) Color(0xFF4CAF50) else Color(0xFF673AB7)
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // When scrollable, content taller than the card's 600dp cap scrolls inside it, using a
            // scroll state remembered per card. Otherwise the column only fills the width.
            val scrollModifier = when {
                scrollable -> {
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                }
                else -> {
                    Modifier
                        .fillMaxWidth()
                }
            }

            // The padding comes after the scroll modifier, so the 24dp inset lies inside the
            // scrolling area and moves with the content.
            Column(
                modifier = scrollModifier
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Active status icon
                    if (active) {
                        // The icon and its 8dp spacer appear only when active, so an inactive
                        // title sits centred on its own.
                        Icon(
                            Icons.Default.CheckCircle,
                            contentDescription = "Active",
                            modifier = Modifier.size(32.dp),
                            tint = Color.White
                        )
                        Spacer(Modifier.width(8.dp))
                    }

                    // Title
                    Text(
                        if (active) "${subscription.title} - Active" else subscription.title,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )
                }

                // Subtitle
                subscription.subtitle.takeIf { it.isNotBlank() }?.let {
                    // A blank subtitle produces no Text at all, so spacedBy adds no empty gap for
                    // it.
                    Text(
                        it,
                        color = Color.White.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }

                // Price
                if (displayPrice.isNotBlank()) {
                    // A blank price is omitted rather than drawn as an empty line.
                    Text(
                        displayPrice,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.displayMedium
                    )
                }

                // Benefits list
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    subscription.benefits.filter { !it.isNullOrBlank() }.forEach {
                        Text(it, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                    }
                }

                // Action button(s)
                if (showActions) {
                    // Exactly one action path is shown: subscribe when inactive, or manage plus
                    // the store note when active.
                    if (!active) {
                        // Disabled while busy, so another tap cannot start a second purchase flow
                        // before the callback resets isPurchasing.
                        Button(
                            onClick = onSubscribeClick,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isBusy,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White,
                                contentColor = Color(0xFF673AB7)
                            )
                        ) {
                            // While busy, a small spinner replaces the label. Otherwise a blank
                            // cta_button falls back to the fixed "Subscribe" label.
                            when {
                                isBusy -> {
                                    // Show loading indicator
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        color = Color(0xFF673AB7),
                                        strokeWidth = 2.dp
                                    )
                                }
                                else -> {
                                    // Show CTA button or default text
                                    Text(
                                        subscription.cta_button.takeIf { it.isNotBlank() } ?: "Subscribe",
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                }
                            }
                        }
                    } else {
                        // Only reachable when active. The click is handed to onManageClick, which
                        // in this tab opens store management for the product.
                        OutlinedButton(
                            onClick = onManageClick,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                            border = BorderStroke(2.dp, Color.White)
                        ) {
                            Text("Manage Subscription")
                        }
                        Text(
                            "Cancel or modify anytime in Google Play",
                            color = Color.White.copy(alpha = 0.7f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // Legal text
                if (showLegal) {
                    // Shown only when showLegal is true and the text is not blank.
                    subscription.legal_text.takeIf { it.isNotBlank() }?.let {
                        Text(
                            it,
                            color = Color.White.copy(alpha = 0.7f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // Purchase failure message
                if (purchaseMessage != null && !active) {
                    // Hidden once active, so a failure message left over from an earlier attempt
                    // disappears when the subscription becomes active.
                    Text(
                        purchaseMessage,
                        color = Color(0xFFFFCDD2),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // Show badge overlay if present and not active - positioned at the top centre
        if (!active) {
            // Badges appear only on inactive cards. A null or blank badge means no overlay.
            val badgeText = subscription.badge?.takeIf { it.isNotBlank() }
            if (badgeText != null) {
                // Declared after the main card inside the same Box, so it is drawn on top of it at
                // the top centre.
                Card(
                    modifier = Modifier.align(Alignment.TopCenter),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFD700)),
                    elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                ) {
                    Text(
                        badgeText,
                        modifier = Modifier.padding(16.dp, 6.dp),
                        color = Color.Black,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }
    }
}


/**
 * Opens subscription management UI.
 *
 * Opens the given management URL, or a Play Store URL for the product if none is given.
 * Falls back to the general subscriptions page, and finally to a toast.
 *
 * @param context Android context
 * @param productId Subscription product ID
 * @param manageUrl Optional specific subscription management URL
 */
fun openSubscriptionManagement(
    context: Context,
    productId: String,
    manageUrl: String?
) {
    // A given manageUrl takes priority. Without one, the URL is built from the product id and this
    // app's package name. Any exception from starting the view intent, such as no app able to
    // handle it, drops to the general-page fallback.
    try {
        // Try to open the provided management URL first
        val url = manageUrl ?: "https://play.google.com/store/account/subscriptions?sku=$productId&package=${context.packageName}"

        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }
        context.startActivity(intent)
        Log.d("SubscriptionTab", "Opened subscription management: $url")
    } catch (e: Exception) {
        Log.e("SubscriptionTab", "Failed to open subscription management", e)
        // Fallback to general subscriptions page
        try {
            // The fallback drops the product and package parameters and opens the general
            // subscriptions page instead.
            val fallbackUrl = "https://play.google.com/store/account/subscriptions"
            val fallbackIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(fallbackUrl)
            }
            context.startActivity(fallbackIntent)
        } catch (fallbackException: Exception) {
            Log.e("SubscriptionTab", "Fallback also failed", fallbackException)
            // Last resort when neither intent can be started. The toast tells the user where to
            // go, and no exception escapes this function.
            Toast.makeText(context, "Please manage your subscription in Google Play Store", Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Full-screen, centred error state that SubscriptionTab shows after the pricing timeout. Its only
 * action is the retry button, which calls onRetry; the view keeps no state of its own.
 */
@Composable
fun PricingErrorView(
    onRetry: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("\u26a0\ufe0f", style = MaterialTheme.typography.displayLarge)

            Text(
                stringResource(R.string.unable_to_load_pricing),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )

            Text(
                stringResource(R.string.check_internet_connection),
                color = Color.Gray,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )

            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF673AB7))
            ) {
                Text("Retry Pricing")
            }
        }
    }
}

/**
 * Full-screen, centred spinner and label that SubscriptionTab shows while the price is null and no
 * timeout has fired. It takes no parameters and holds no state.
 */
@Composable
fun PricingLoadingView() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = Color(0xFF673AB7),
                strokeWidth = 4.dp
            )

            Text(
                stringResource(R.string.loading_pricing),
                color = Color.Gray,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
