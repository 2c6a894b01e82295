/*
 * Builds the launch screen from several ViewModel flows plus two singleton managers, one for
 * rewarded ads and one for subscriptions. A local flag picks between the full-screen package panel
 * and the normal layout. In the normal layout, subscription, package and ad-free state choose the
 * offer card's text, swap in a countdown card at the cap, and decide whether the banner is
 * composed. Every reward flips refreshKey and the ViewModel's adRefreshTrigger, which is shared
 * with the banner and also flipped on a timer. The Unit-keyed effects start once per entry into
 * composition, while the rewarded-ad effect restarts when triggerRewardAd changes.
 */
package com.velvalix.drawanywhere.View

import android.app.Activity
import android.content.Context
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.Util.AdConfigManager
import com.velvalix.drawanywhere.Util.AdFreeManager
import com.velvalix.drawanywhere.Util.RewardedAdManager
import com.velvalix.drawanywhere.ViewModel.LaunchViewModel
import com.velvalix.drawanywhere.activity.LaunchActivity
import com.velvalix.drawanywhere.model.WhatsNewConfig

import kotlinx.coroutines.delay

import theme.AppTheme
import theme.HighlightColor

/**
 * Launch screen. While the package panel is open it replaces the whole screen, including the
 * banner ad. Otherwise it shows a status/offer card, the What's New tile, the link tiles, and a
 * banner ad whenever no ad-free time is active.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LaunchView(
    isPremiumDebug: Boolean = false,
    triggerRewardAd: Boolean = false,
) {
    // viewModel() ties the LaunchViewModel to the nearest ViewModelStoreOwner, so the same
    // instance and its flows survive recompositions and configuration changes.
    val viewModel: LaunchViewModel = viewModel()
    // This one context loads the config, reads the intent, builds toasts and shows ads. The code
    // below checks that it is an Activity before showing ads or the toasts that go with them.
    val context = LocalContext.current

    // Collect states from ViewModel
    val tiles by viewModel.tilesFlow.collectAsState()
    // Each collected flow recomposes the screen when it emits. The go-premium, package, ad-free,
    // premium and pro configs each supply a title and subtitle pair for the offer card.
    val goPremiumConfig by viewModel.goPremiumFlow.collectAsState()
    val appBarTitle by viewModel.titleFlow.collectAsState()
    val adPackageConfig by viewModel.packageSelectionFlow.collectAsState()
    val adFreeConfig by viewModel.extendAdFreeState.collectAsState()
    val premiumConfig by viewModel.premiumSubscriberState.collectAsState()
    val proConfig by viewModel.proSubscriberState.collectAsState()

    // Flipped rather than set, so every reward yields a state change. Only the change matters,
    // never the boolean value itself.
    val refreshKey = remember { mutableStateOf(false) }
    // Held with plain remember, so the open flag is lost if the activity is recreated. It is set
    // from the activity flag, from the intent extra, and by a tap on the offer card.
    var showAdFreePanel by remember { mutableStateOf(false) }

    // Load data once, then periodically flip the refresh trigger
    LaunchedEffect(Unit) {
        // Runs once while LaunchView stays in composition. The loop ends only when the effect is
        // cancelled, when LaunchView leaves composition.
        viewModel.loadConfig(context)
        // The first flip comes 45 s after loadConfig returns, then one follows every 45 s. Each
        // flip changes the value, so the banner's refresh trigger always sees a new state.
        while (true) {
            // Every 45000 ms (45 s) adRefreshTrigger is toggled. BannerAdView receives this same
            // state as its refreshTrigger.
            delay(45000)
            viewModel.adRefreshTrigger.value = !viewModel.adRefreshTrigger.value
        }
    }

    // Rewarded Ad Manager
    val rewardedAdManager = remember {
        // Unkeyed remember, so getInstance is called once and the same manager is reused across
        // recompositions.
        RewardedAdManager.getInstance(
            context,
            context.getString(R.string.rewarded_ad_id)
        )
    }
    // Uses the same single-instance remember as the rewarded manager. Its adFreeMode and
    // purchasedProducts flows feed the premium and pro checks below.
    val premiumManager = remember {
        AdFreeManager.getInstance(context)
    }
    // Because this is collected as state, a change in subscription status recomposes the card's
    // text and the countdown check.
    val subscriptionStatus by premiumManager.adFreeMode.collectAsState()
    // Only PREMIUM_SUBSCRIBER counts as premium; every other status is treated as free.
    val isPremium = subscriptionStatus == AdFreeManager.AdFreeMode.PREMIUM_SUBSCRIBER
    val purchasedProducts by premiumManager.purchasedProducts.collectAsState()
    // Case-insensitive substring match on product ids, so "Pro_Monthly" counts. With no purchases
    // this is false.
    val hasProSubscription = purchasedProducts.any { it.contains("pro", ignoreCase = true) }

    // Open the package selection panel when the activity requested it
    if (LaunchActivity.packageSelectionShown.value) {
        // Consumed on read, so one request from the activity opens the panel once. After that,
        // showAdFreePanel keeps it open.
        LaunchActivity.packageSelectionShown.value = false
        showAdFreePanel = true
    }

    // Check for intent extras to show package selection panel
    LaunchedEffect(Unit) {
        // Only a ComponentActivity exposes an intent here. A null intent is treated the same as a
        // missing extra.
        if (context is ComponentActivity) {
            if (context.intent?.getBooleanExtra("SHOW_PACKAGE_SELECTION", false) ?: false) {
                // Writing this state from inside the effect recomposes LaunchView, which then
                // takes the panel branch and returns early.
                showAdFreePanel = true
                // Clear the extra so it doesn't trigger again
                context.intent?.removeExtra("SHOW_PACKAGE_SELECTION")
            }
        }
    }

    // This one signal drives several parts below: the choice between countdown and offer card, the
    // subtitle text, the card gradient, and whether the banner is composed.
    val isAdFreeActive by rewardedAdManager.adFreeFlow.collectAsState()

    LaunchedEffect(Unit) {
        // Loads the rewarded ad up front so that later showAd calls can find it ready. Runs once
        // per entry into composition.
        rewardedAdManager.loadAdIfNeeded()
    }

    // These effects sit above the early return, so they keep running while the panel is shown.
    if (showAdFreePanel) {
        // Both callbacks close the panel. onWatchAd also flips refreshKey and adRefreshTrigger, so
        // the normal layout and the banner react to a new reward once they are composed again.
        AdFreePackagePanel(
            onWatchAd = {
                showAdFreePanel = false
                refreshKey.value = !refreshKey.value
                viewModel.adRefreshTrigger.value = !viewModel.adRefreshTrigger.value
            },
            onBackClick = { showAdFreePanel = false }
        )
        // Nothing below is composed while the panel is open. That includes the banner ad and the
        // promo effect, which is cancelled here and started again when the panel closes.
        return
    }

    // These are collected after the early return, so the flows are only observed while the panel
    // is closed.
    val isWhatsNewEnabled by viewModel.whatsNewVisibleFlow.collectAsState()
    val whatsNewConfig by viewModel.whatsNewFlow.collectAsState()

    // Show a rewarded ad shortly after launch when requested
    LaunchedEffect(triggerRewardAd) {
        // triggerRewardAd is the effect's key. With the default false the effect exits at once,
        // and a change to true starts it again.
        if (!triggerRewardAd) {
            return@LaunchedEffect
        }
        // isAdFreeActive is read when the effect starts. If the ad-free cap is already reached,
        // only the toast is shown and no ad is requested.
        if (isAdFreeActive && !rewardedAdManager.canEarnReward()) {
            // The cap toast, like showAd below, runs only when the context is an Activity.
            if (context is Activity) {
                Toast.makeText(
                    context, "Maximum ad-free time reached (${rewardedAdManager.getMaxAdFreeHours()}h)!",
                    Toast.LENGTH_LONG
                ).show()
            }
            return@LaunchedEffect
        }
        // If the effect is cancelled during this half-second wait, for example because the panel
        // opens, the ad is never shown.
        delay(500)
        // showAd needs an Activity; with any other context nothing is shown.
        if (context is Activity) {
            // A reward flips both triggers and toasts the total hours. A failure asks the user to
            // retry, and hitting the cap repeats the maximum-hours toast.
            rewardedAdManager.showAd(
                activity = context,
                onRewarded = { hours ->
                    refreshKey.value = !refreshKey.value
                    viewModel.adRefreshTrigger.value = !viewModel.adRefreshTrigger.value
                    Toast.makeText(
                        context, "✅ Ad-free time: ${hours}h total!",
                        Toast.LENGTH_LONG
                    ).show()
                },
                onFailed = {
                    Toast.makeText(context, "Ad not ready yet. Try again in a moment.", Toast.LENGTH_SHORT).show()
                },
                onLimitReached = {
                    Toast.makeText(
                        context, "Maximum ad-free time reached (${rewardedAdManager.getMaxAdFreeHours()}h)!",
                        Toast.LENGTH_LONG
                    ).show()
                }
            )
        }
    }

    // The outer background is read outside AppTheme, so it follows whatever theme encloses
    // LaunchView, while the scaffold inside uses AppTheme's colours.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Without the weight, the scaffold's fillMaxSize would claim the whole column height and
        // leave the banner no room.
        Box(modifier = Modifier.weight(1f)) {
            AppTheme {
                // Zero window insets stop the app bar from adding status-bar padding itself. The
                // scaffold's paddingValues then place the scrolling content below the bar.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    topBar = {
                        TopAppBar(
                            title = {
                                Text(
                                    appBarTitle,
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Bold
                                )
                            },
                            colors = TopAppBarDefaults.topAppBarColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                                titleContentColor = MaterialTheme.colorScheme.onSurface
                            ),
                            windowInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                ) { paddingValues ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // The countdown card appears only for non-premium users whose ad-free time
                        // is active and already at the cap. Every other case shows the clickable
                        // offer card.
                        if (!isPremium && isAdFreeActive && !rewardedAdManager.canEarnReward()) {
                            if (isAdFreeActive) {
                                // The countdown card has no click handler, so once the cap is
                                // reached no ad can be requested from this card.
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(bottom = 16.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = MaterialTheme.colorScheme.primaryContainer
                                    ),
                                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                                ) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(16.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Check,
                                            contentDescription = null,
                                            tint = MaterialTheme.colorScheme.primary
                                        )
                                        // The minutes are read during composition, so the text
                                        // updates only when something else triggers a
                                        // recomposition.
                                        Text(
                                            "✨ Ad-Free Active: ${rewardedAdManager.getRemainingAdFreeMinutes()} min left",
                                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    }
                                }
                            }
                        } else {
                            // Remaining ad-free time split into hours and minutes
                            val remainingMinutes = rewardedAdManager.getRemainingAdFreeMinutes()
                            // For example, 135 remaining minutes gives 2 hours and 15 minutes.
                            val remainingHours = (remainingMinutes / 60).toInt()
                            // With fewer than 60 minutes left, remainingHours is 0, and that is
                            // what makes the subtitle drop the hours part.
                            val remainingMins = (remainingMinutes % 60).toInt()
                            // This is read afresh on each recomposition. It decides both the title
                            // precedence and whether a tap opens the panel or plays an ad.
                            val isAdPackageAvailable = AdConfigManager.isPackagesEnabled()

                            // Precedence is pro, then premium, then the package offer (only while
                            // not ad-free), then ad-free, then go-premium. The subtitle below must
                            // keep the same order so title and subtitle come from one config.
                            val title = when {
                                hasProSubscription -> proConfig.title
                                isPremium -> premiumConfig.title
                                // An active ad-free period skips the package offer even when
                                // packages are enabled, so the ad-free countdown subtitle shows
                                // instead.
                                isAdPackageAvailable && !isAdFreeActive -> adPackageConfig.title
                                isAdFreeActive -> adFreeConfig.title
                                else -> goPremiumConfig.title
                            }
                            val subtitle = when {
                                hasProSubscription -> proConfig.subtitle
                                isPremium -> premiumConfig.subtitle
                                isAdPackageAvailable && !isAdFreeActive -> adPackageConfig.subtitle
                                // Hours are left out under an hour. For example, 45 minutes gives
                                // "Current: 45m • …" and 135 gives "Current: 2h 15m • …".
                                isAdFreeActive -> if (remainingHours > 0)
                                    "Current: ${remainingHours}h ${remainingMins}m • ${adFreeConfig.subtitle}"
                                else
                                    "Current: ${remainingMins}m • ${adFreeConfig.subtitle}"
                                else -> goPremiumConfig.subtitle
                            }

                            // The card's container is transparent, so the gradient Box inside
                            // becomes the visible background, drawn within the card's shape.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 16.dp)
                                    .clickable {
                                        // When package selection is enabled, a tap opens the panel
                                        // instead of playing an ad. The card stays clickable for
                                        // premium and pro users too.
                                        if (isAdPackageAvailable) {
                                            showAdFreePanel = true
                                        } else if (context is Activity) {
                                            // Reward callback: toasts the total hours, then flips
                                            // both triggers so this screen and the banner react to
                                            // the new ad-free state.
                                            rewardedAdManager.showAd(
                                                activity = context,
                                                onRewarded = { hours ->
                                                    Toast.makeText(
                                                        context, "✅ Ad-free time: ${hours}h total!",
                                                        Toast.LENGTH_LONG
                                                    ).show()
                                                    refreshKey.value = !refreshKey.value
                                                    viewModel.adRefreshTrigger.value =
                                                        !viewModel.adRefreshTrigger.value
                                                },
                                                onFailed = {
                                                    Toast.makeText(context, "Ad not ready, try again", Toast.LENGTH_SHORT).show()
                                                },
                                                onLimitReached = {
                                                    Toast.makeText(
                                                        context,
                                                        "Maximum ad-free time reached (${rewardedAdManager.getMaxAdFreeHours()}h)!",
                                                        Toast.LENGTH_LONG
                                                    ).show()
                                                }
                                            )
                                        }
                                    },
                                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                                colors = CardDefaults.cardColors(containerColor = Color.Transparent)
                            ) {
                                // Green gradient while ad-free time is active, otherwise a theme
                                // colour. Both gradients fade to 80% alpha.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(
                                            Brush.horizontalGradient(
                                                if (isAdFreeActive)
                                                    listOf(Color(0xFF4CAF50), Color(0xFF4CAF50).copy(alpha = 0.8f))
                                                else
                                                    listOf(
                                                        MaterialTheme.colorScheme.tertiary,
                                                        MaterialTheme.colorScheme.tertiary.copy(alpha = 0.8f)
                                                    )
                                            )
                                        )
                                        .padding(16.dp)
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                                    ) {
                                        // A 48 dp circle at 30% white holds the star. The star's
                                        // 12 dp padding on each side leaves 24 dp for the icon
                                        // itself.
                                        Surface(
                                            modifier = Modifier.size(48.dp),
                                            shape = CircleShape,
                                            color = Color.White.copy(alpha = 0.3f)
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.Star,
                                                contentDescription = null,
                                                tint = Color.White,
                                                modifier = Modifier.padding(12.dp)
                                            )
                                        }
                                        Column {
                                            // Title and subtitle are drawn in white on either
                                            // gradient, with the subtitle at 90% alpha so it reads
                                            // as secondary to the title.
                                            Text(
                                                title,
                                                color = Color.White,
                                                fontWeight = FontWeight.Bold,
                                                style = MaterialTheme.typography.titleMedium
                                            )
                                            Text(
                                                subtitle,
                                                color = Color.White.copy(alpha = 0.9f),
                                                style = MaterialTheme.typography.bodyMedium
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // Inside the vertical scroll the height is unbounded, so fillMaxSize here
                        // fills only the width, and the column takes the height of its children.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Show the What's New card when it is available
                            if (isWhatsNewEnabled && whatsNewConfig != null) {
                                // whatsNewConfig is a delegated property and cannot be smart-cast,
                                // hence the !! after the null check above. The tile stays until
                                // isWhatsNewEnabled or whatsNewConfig changes.
                                WhatsNewTile(
                                    config = whatsNewConfig!!,
                                    onDismiss = {
                                        viewModel.dismissWhatsNew(context)
                                    }
                                )
                            }

                            // Additional tiles
                            tiles.forEachIndexed { _, tileInfo ->
                                LinkTile(
                                    info = tileInfo,
                                    onLinkClick = { clickURL ->
                                        if (clickURL.isNotBlank()) {
                                            // Blank URLs are ignored, so a tile without a link
                                            // does nothing when tapped.
                                            viewModel.openUrl(context, clickURL)
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // Banner ad is only shown while no ad-free time is active
        if (!isAdFreeActive) {
            // Sits outside the weighted Box, so it keeps its own height at the bottom and the Box
            // takes the rest. It is removed from composition entirely while ad-free time is
            // active.
            BannerAdView(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background),
                adUnitId = LocalContext.current.getString(R.string.banner_ad_id_top),
                refreshTrigger = viewModel.adRefreshTrigger
            )
        }
    }
}

/**
 * Highlight card listing the config's title and features, with a close button that only calls
 * onDismiss. Hiding the tile is left to the caller.
 */
@Composable
fun WhatsNewTile(
    config: WhatsNewConfig,
    onDismiss: () -> Unit
) {
    // A HighlightColor background at 30% alpha and zero elevation make the tile sit flat on the
    // screen.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = HighlightColor.copy(alpha = 0.3f),
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // Content
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // SpaceBetween plus the weighted text column keep the close button at the right edge.
            // The weight lets long titles wrap instead of pushing the button out.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    // The title line gets a fixed emoji prefix. Each feature below becomes its own
                    // "title: description" bullet, in the order the config lists them.
                    Text(
                        text = "🎉 ${config.title}",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )

                    // The gap stays even when the features list is empty, so such a config shows
                    // only the title followed by this 8 dp space.
                    Spacer(modifier = Modifier.height(8.dp))

                    // Features list
                    config.features.forEach { feature ->
                        Text(
                            text = "• ${feature.title}: ${feature.description}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.padding(bottom = 4.dp)
                        )
                    }
                }

                // Dismiss button
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(24.dp)
                ) {
                    // The icon's default 24 dp size matches the 24 dp IconButton, so the icon
                    // fills the button.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null
                    )
                }
            }
        }
    }
}
