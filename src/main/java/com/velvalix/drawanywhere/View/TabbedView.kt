/*
 * Builds the app's bottom-navigation shell: a NavHost with a home route, a settings route and a
 * remote route, plus a bar whose items navigate between them. A remote feature config is loaded
 * from ConfigRepository after first composition, and it decides whether the remote tab appears and
 * what its label says. The showSettingsTab flag, while set, tints the settings icon with a pulsing
 * colour and is cleared once the settings route is reached. The current route and
 * RemoteSessionManager's session state together decide whether FloatingViewManager shows or hides
 * its icon. Every tab tap is reported to ConversionAnalytics before it navigates.
 */
package com.velvalix.drawanywhere.View

import android.util.Log

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.Util.ConversionAnalytics
import com.velvalix.drawanywhere.Util.FloatingViewManager
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.model.RemoteFeatureConfig
import com.velvalix.drawanywhere.remote.ConnectionStatus
import com.velvalix.drawanywhere.remote.RemoteSessionManager
import com.velvalix.drawanywhere.repository.ConfigRepository

import kotlinx.coroutines.flow.collectLatest

import theme.HighlightColor

/**
 * triggerRewardAd is not read here. It is only passed through the home route to LaunchView.
 */
@Composable
fun TabbedView(triggerRewardAd: Boolean = false) {
    // Every selection check and route-based effect below reads this controller's back stack.
    val navController = rememberNavController()

    // Readers use .value, so replacing the config when the load finishes recomposes the bar and
    // the remote route.
    val remoteConfig = remember { mutableStateOf<RemoteFeatureConfig?>(null) }

    // Load config once on first composition
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        // The Unit key loads the config once per entry into composition. Leaving and re-entering
        // composition loads it again.
        val configRepo = ConfigRepository(context)
        val config = configRepo.getRemoteFeatureConfig()
        // Assigning the state makes derivedStateOf evaluate isRemoteTabEnabled again, so the bar
        // can add the remote item without any navigation.
        remoteConfig.value = config
        Log.d("TabbedView", "RemoteFeatureConfig loaded: enabled=${config.enabled}, tabLabel=${config.tabLabel}")
    }

    // A null config, before the load finishes, counts as disabled. The remote tab stays hidden
    // until a config with enabled = true arrives.
    val isRemoteTabEnabled by remember { derivedStateOf { remoteConfig.value?.enabled == true } }

    // Pulse animation for settings tab when visible
    val pulseColorAnimation = rememberInfiniteTransition(label = "settingsPulse")
    // The pulse runs between this fixed grey and the theme's HighlightColor.
    val baseColor = Color(0xFF666666)
    val dynamicColor = HighlightColor
    // Each leg lasts 600 ms and Reverse plays it back, so one grey-to-orange-to-grey cycle takes
    // 1200 ms. The transition runs while composed, but its colour is used only when
    // showSettingsTab is set.
    val pulseColor by pulseColorAnimation.animateColor(
        initialValue = baseColor,
        targetValue = dynamicColor,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 600),
            repeatMode = RepeatMode.Reverse
        ),
        label = "settingsPulseColor"
    )

    // Held only in memory and starts false each time TabbedView enters composition. While it is
    // true, the settings icon takes pulseColor.
    val showSettingsTab = remember { mutableStateOf(false) }
    // Observed, so the selected tab recomposes on navigation.
    val currentEntry by navController.currentBackStackEntryAsState()

    // Reset showSettingsTab once the user reaches the settings tab
    LaunchedEffect(currentEntry?.destination?.route) {
        // The effect is keyed on the route, so this body runs on first composition and again on
        // every route change.
        val currentRoute = currentEntry?.destination?.route
        // Both conditions are required, so reaching settings while the flag is already false skips
        // the PrefsStore write.
        if (currentRoute == "screen2" && showSettingsTab.value) {
            showSettingsTab.value = false
            // Clears the persisted flag as well as the in-memory one, so the pulse is not restored
            // later.
            PrefsStore.setShowSettingsTab(context, false)
        }
    }

    // Analytics: Log tab switches
    LaunchedEffect(Unit) {
        // The start destination is "screen1", so the home tab is logged once on entry. Later home
        // taps log it again from their click handler.
        ConversionAnalytics.logScreenView(context, "HomeTab")
    }

    // Compute bottom bar color in composable context
    val bottomNavBarColor = if (showSettingsTab.value) {
        // pulseColor is read during composition here, so while the flag is set the bar recomposes
        // on each animation frame.
        pulseColor
    } else {
        // LocalContentColor is read at TabbedView's level, outside the NavigationBar, so this is
        // the surrounding content colour and not the bar's contentColor. Because it is passed as
        // an explicit tint, the settings icon keeps it whether or not the tab is selected.
        LocalContentColor.current
    }

    // Observe remote connection state for FloatingViewManager
    val sessionState by RemoteSessionManager.sessionState.collectAsState()
    // These are recomputed on each sessionState change and captured by the effect below. That
    // effect restarts on the same key.
    val isConnectedAsClient = sessionState.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT
    val isHost = sessionState.isHost
    val sessionPin = sessionState.sessionPin

    // Manage FloatingViewManager based on the current tab and session state
    LaunchedEffect(navController.currentBackStackEntryFlow, sessionState) {
        // The effect is keyed on sessionState, so any session change cancels this collector and
        // starts a new one. The values read below are then current, and the rule is applied again
        // without waiting for a tab switch. collectLatest drops unfinished handling of an older
        // entry.
        navController.currentBackStackEntryFlow.collectLatest { backStackEntry ->
            val currentRoute = backStackEntry.destination.route
            // Any other route, including a null one, ends in hideIcon.
            if (currentRoute == "screen3") {
                // Remote tab active: circle for clients, nothing for hosts with a session PIN
                if (isConnectedAsClient) {
                    // The client check runs first, so a connected client gets the icon whatever
                    // isHost and sessionPin hold.
                    FloatingViewManager.showIcon(context)
                } else if (sessionPin != null && isHost) {
                    // The icon is hidden only when a PIN and the host role are both present. A
                    // host without a PIN, or a PIN without the host role, falls through to
                    // showIcon.
                    FloatingViewManager.hideIcon(context)
                } else {
                    // Default to circle view
                    FloatingViewManager.showIcon(context)
                }
            } else {
                // Other tabs: hide all floating views
                FloatingViewManager.hideIcon(context)
            }
        }
    }

    // innerPadding covers the system-bar insets and the bottom bar's height. The Box below applies
    // it, so the NavHost content is not drawn under the bar.
    Scaffold(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        bottomBar = {
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.onBackground,
                contentColor = MaterialTheme.colorScheme.background,
                tonalElevation = 8.dp
            ) {
                // Selection comes from the observed back-stack route, so the highlight also
                // follows Back presses and not only taps.
                NavigationBarItem(
                    selected = currentEntry?.destination?.route == "screen1",
                    onClick = {
                        ConversionAnalytics.logScreenView(context, "HomeTab")
                        navController.navigate("screen1") {
                            // Tapping the current tab again reuses the top entry instead of
                            // stacking a second copy.
                            launchSingleTop = true
                        }
                    },
                    icon = {
                        Icon(
                            imageVector = ImageVector.vectorResource(R.drawable.brush_24px),
                            contentDescription = stringResource(R.string.nav_home)
                        )
                    },
                    label = {
                        Text(
                            stringResource(R.string.nav_home),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                )

                // Conditionally show REMOTE tab based on remote configuration
                Log.d("TabbedView", "Rendering NavigationBar: isRemoteTabEnabled=$isRemoteTabEnabled")
                // The Log.d above runs on every recomposition of the bar content, not only when
                // the flag changes. While the config is null or disabled, the bar holds two items.
                if (isRemoteTabEnabled) {
                    // The label uses the config's tabLabel when present. Otherwise it uses the
                    // nav_remote string.
                    NavigationBarItem(
                        selected = currentEntry?.destination?.route == "screen3",
                        onClick = {
                            ConversionAnalytics.logScreenView(context, "RemoteTab")
                            try {
                                // navigate throws IllegalArgumentException for a route the graph
                                // cannot resolve. The tap is then only logged, after the analytics
                                // event has already been sent.
                                navController.navigate("screen3") {
                                    // Only launchSingleTop is set and no popUpTo, so switching
                                    // tabs pushes entries and Back walks through the tabs visited.
                                    // For example, home, then remote, then home leaves three
                                    // entries.
                                    launchSingleTop = true
                                }
                            } catch (e: IllegalArgumentException) {
                                Log.e("TabbedView", "Failed to navigate to screen3", e)
                            }
                        },
                        icon = {
                            Icon(
                                imageVector = ImageVector.vectorResource(R.drawable.teacher),
                                contentDescription = stringResource(R.string.nav_remote)
                            )
                        },
                        label = {
                            val remoteTabLabel = remoteConfig.value?.tabLabel ?: stringResource(R.string.nav_remote)
                            Text(remoteTabLabel)
                        }
                    )
                }

                // Settings tab is always shown
                NavigationBarItem(
                    selected = currentEntry?.destination?.route == "screen2",
                    onClick = {
                        ConversionAnalytics.logScreenView(context, "SettingsTab")
                        navController.navigate("screen2") {
                            // Arriving here changes the route, which runs the effect above and
                            // clears a set showSettingsTab in memory and in PrefsStore.
                            launchSingleTop = true
                        }
                    },
                    icon = {
                        Icon(
                            imageVector = Icons.Default.Settings,
                            contentDescription = stringResource(R.string.nav_settings),
                            tint = bottomNavBarColor
                        )
                    },
                    label = {
                        Text(
                            stringResource(R.string.nav_settings),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.systemBars,
        content = { innerPadding ->
            Box(
                modifier = Modifier.padding(innerPadding)
            ) {
                // Routes: "screen1" is home, "screen2" is settings and "screen3" is remote.
                NavHost(
                    navController = navController,
                    startDestination = "screen1"
                ) {
                    composable("screen1") {
                        // The home route composes LaunchTab again each time it is shown, and it
                        // always gets the same triggerRewardAd that TabbedView received.
                        LaunchTab(triggerRewardAd)
                    }
                    composable("screen3") {
                        // The "screen3" route stays in the graph even when the tab is hidden. The
                        // flag is checked again so a disabled config shows the fallback text
                        // instead of remote views.
                        if (isRemoteTabEnabled) {
                            // isConnectedAsClient comes from the collected session state, so this
                            // route swaps between the client and landing views when the connection
                            // status changes.
                            if (isConnectedAsClient) {
                                // remoteConfig.value is non-null on this branch, because
                                // isRemoteTabEnabled is true only once a loaded config has enabled
                                // = true.
                                RemoteClientView(config = remoteConfig.value)
                            } else {
                                RemoteLandingView(config = remoteConfig.value)
                            }
                        } else {
                            // Fallback if remote not configured
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(stringResource(R.string.nav_feature_unavailable))
                            }
                        }
                    }
                    composable("screen2") {
                        SettingsTab()
                    }
                }
            }
        }
    )
}

/**
 * Fills the route with a Surface in the theme background, which also sets a matching content
 * colour for LaunchView.
 */
@Composable
private fun LaunchTab(triggerRewardAd: Boolean = false) {
    // Use MaterialTheme.colorScheme.background to adapt to light/dark mode
    val surfaceBg = MaterialTheme.colorScheme.background
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = surfaceBg
    ) {
        LaunchView(triggerRewardAd = triggerRewardAd)
    }
}

/**
 * Same wrapper as LaunchTab, but the transparent colour is not a scheme colour, so the Surface
 * passes on the surrounding content colour to SettingsView.
 */
@Composable
private fun SettingsTab() {
    // Transparent, so the background behind the settings view shows through.
    val surfaceBg = Color.Transparent
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = surfaceBg
    ) {
        SettingsView()
    }
}
