/*
 * Builds the settings screen as a scrolling column of titled cards, with a banner ad fixed beneath
 * it for users who are not premium subscribers. SettingsView owns the shared pieces and passes
 * them into private section composables: the view model whose bubble-size flow drives the slider,
 * a pulsing scale for the permission switches while overlay permission is missing, and the ad-free
 * status. The two permission switches hold no state of their own. Notifications re-read the system
 * permission on each resume, and overlays read LaunchActivity.overlayGranted. The other toggles
 * write straight to PrefsStore, and the links open WebActivity with a "loadURL" extra.
 */
package com.velvalix.drawanywhere.View

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.widget.Toast

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.Util.AdConfigManager
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.Util.AdFreeManager
import com.velvalix.drawanywhere.Util.FloatingViewManager
import com.velvalix.drawanywhere.Util.NotificationHelper
import com.velvalix.drawanywhere.Util.RewardedAdManager
import com.velvalix.drawanywhere.ViewModel.OverlaySettingsViewModel
import com.velvalix.drawanywhere.activity.LaunchActivity
import com.velvalix.drawanywhere.activity.WebActivity

/**
 * Vertical gap placed after every card in SettingsView, so changing it spaces all sections evenly.
 */
private val sectionSpacing = 24.dp

// Refreshes the notification state whenever the screen is resumed
private fun DisposableEffectScope.registerResumeObserver(
	context: Context,
	notificationsEnabled: MutableState<Boolean>,
	lifecycleOwner: LifecycleOwner
): DisposableEffectResult {
	// The observer forwards every lifecycle event to handleLifecycleEvent, which ignores all but
	// ON_RESUME. The lambda captures the same MutableState that NotificationsSection remembers, so
	// a write here recomposes that section.
	val observer = LifecycleEventObserver { _, event -> handleLifecycleEvent(context, notificationsEnabled, event) }
	lifecycleOwner.lifecycle.addObserver(observer)
	// Returning onDispose ties removal to the DisposableEffect. When the effect leaves composition
	// or its lifecycleOwner key changes, the old observer is removed before any new one is added,
	// so two observers never write the same state.
	return onDispose {
		lifecycleOwner.lifecycle.removeObserver(observer)
	}
}

private fun handleLifecycleEvent(
	context: Context,
	notificationsEnabled: MutableState<Boolean>,
	event: Lifecycle.Event
) {
	// Resume is the event that fires when the user comes back from the system notification
	// settings opened by onNotificationToggle, so the switch picks up whatever was chosen there.
	// Other events leave the state unchanged.
	if (event == Lifecycle.Event.ON_RESUME) {
		notificationsEnabled.value = NotificationHelper.hasNotificationPermission(context)
	}
}

// Enabling only opens the notification settings on Android 13+, disabling always does
private fun onNotificationToggle(
	context: Context,
	enabled: Boolean
) {
	// Neither branch writes the switch state; the switch changes only when a later resume re-reads
	// the permission. Below TIRAMISU, turning the switch on does nothing here, and the switch
	// keeps its current value.
	if (enabled) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			NotificationHelper.openNotificationSettings(context)
		}
	} else {
		NotificationHelper.openNotificationSettings(context)
	}
}

/** Draw over apps toggle section */
@Composable
private fun DrawOverAppsSection(
	context: Context,
	viewModel: OverlaySettingsViewModel,
	pulseModifier: Modifier
) {
	// Stacks the permission row and, once overlays are granted, a divider and the restore-icon
	// button beneath it.
	Column {
		Row(
			modifier = Modifier.padding(16.dp),
			verticalAlignment = Alignment.CenterVertically
		) {
			Icon(
				imageVector = Icons.Default.Settings,
				contentDescription = stringResource(R.string.settings_permissions_title),
				modifier = Modifier
					.size(40.dp)
					.padding(end = 16.dp),
				tint = MaterialTheme.colorScheme.primary
			)
			Column(
				modifier = Modifier.weight(1f)
			) {
				Text(
					text = stringResource(R.string.settings_draw_over_apps),
					color = Color.White,
					fontWeight = FontWeight.Bold,
					style = MaterialTheme.typography.titleMedium
				)
				Spacer(
					modifier = Modifier.height(4.dp)
				)
				Text(
					text = stringResource(
						R.string.settings_draw_over_apps_desc
					),
					color = Color.Gray,
					style = MaterialTheme.typography.bodyMedium
				)
			}
			// Read during composition, so the switch shows whatever LaunchActivity holds at that
			// moment; the onCheckedChange lambda never writes this flag itself.
			val isOverApps = LaunchActivity.overlayGranted.value

			// The checked value comes from LaunchActivity, not from local state. If
			// the request is granted but overlays are still denied, the callback raises the overlay dialog.
			Switch(
				checked = isOverApps, onCheckedChange = { enabled ->
					viewModel.overlayPermissionCallback(enabled, context)
				},
				modifier = Modifier
					.padding(start = 8.dp)
					.then(pulseModifier)
					.animateContentSize()
			)
		}

		// The same flag that drives the switch decides whether the divider and the restore button
		// exist at all.
		if (LaunchActivity.overlayGranted.value) {
			HorizontalDivider(
				modifier = Modifier.padding(horizontal = 16.dp),
				color = Color.White
					.copy(alpha = 0.2f)
			)

			TextButton(
				onClick = {
					try {
						// Any exception from showIcon is caught. The success toast is then
						// skipped, and the longer error toast appears instead of the click
						// crashing the screen.
						FloatingViewManager.showIcon(context)
						Toast.makeText(
							context,
							context.getString(R.string.settings_draw_icon_restored),
							Toast.LENGTH_SHORT
						)
							.show()
					} catch (e: Exception) {
						Toast.makeText(
							context, context.getString(R.string.settings_draw_icon_error),
							Toast.LENGTH_LONG
						)
							.show()
					}
				},
				modifier = Modifier
					.fillMaxWidth()
					.padding(horizontal = 8.dp, vertical = 4.dp)
			) {
				Text(
					text = stringResource(R.string.settings_restore_icon)
				)
			}
		}
	}
}

/** Icon size slider section */
@Composable
private fun IconSizeSection(
	iconSize: State<Float>,
	viewModel: OverlaySettingsViewModel,
	context: Context
) {
	Column(
		modifier = Modifier.padding(16.dp)
	) {
		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.SpaceBetween,
			verticalAlignment = Alignment.CenterVertically
		) {
			Text(
				text = stringResource(R.string.settings_icon_size),
				color = Color.White,
				fontWeight = FontWeight.Bold,
				style = MaterialTheme.typography.titleMedium
			)
			// toInt truncates, so a slider value of 65.7 shows as "65 dp".
			Text(
				text = "${iconSize.value.toInt()} dp",
				color = MaterialTheme.colorScheme.primary,
				fontWeight = FontWeight.Medium,
				style = MaterialTheme.typography.bodyMedium
			)
		}

		Spacer(
			modifier = Modifier.height(8.dp)
		)

		// The slider is controlled: its value is the collected bubble-size flow, and each drag
		// step sends the new value with the context to setBubbleSize. The thumb therefore follows
		// whatever the flow emits. The range of 20 to 140 includes the default of 65 that
		// SettingsView loads.
		Slider(
			value = iconSize.value,
			onValueChange = { value -> viewModel.setBubbleSize(context, value) },
			valueRange = 20f..140f,
			colors = SliderDefaults.colors(
				thumbColor = MaterialTheme.colorScheme.primary,
				activeTrackColor = MaterialTheme.colorScheme.primary,
				inactiveTrackColor = MaterialTheme.colorScheme.surfaceVariant
			)
		)
	}
}

/** Pinch to zoom toggle section */
@Composable
private fun PinchZoomSection(
	context: Context
) {
	// Both flags are read from PrefsStore once, when this section enters composition. Preference
	// changes made elsewhere are not seen until the section is composed again.
	var pinchZoomEnabled by remember {
		mutableStateOf(
			PrefsStore.isPinchToZoomEnabled(
				context
			)
		)
	}
	var quickMode by remember { mutableStateOf(PrefsStore.isQuickModeEnabled(context)) }
	// The two rows and the divider have no Column of their own. They stack because the caller
	// places this section inside a Card, whose content lays out as a column.
	Row(
		modifier = Modifier.padding(16.dp),
		verticalAlignment = Alignment.CenterVertically
	) {
		Column(
			modifier = Modifier.weight(1f)
		) {
			Text(
				text = stringResource(
					R.string.settings_pinch_to_zoom
				),
				color = Color.White,
				fontWeight = FontWeight.Bold,
				style = MaterialTheme.typography.titleMedium
			)
			Spacer(
				modifier = Modifier.height(4.dp)
			)
			Text(
				text = stringResource(
					R.string.settings_pinch_to_zoom_desc
				),
				color = Color.Gray,
				style = MaterialTheme.typography.bodyMedium
			)
		}
		// The local state is set before the preference is written, so the switch flips at once and
		// the stored value matches what is shown.
		Switch(
			checked = pinchZoomEnabled, onCheckedChange = { enabled ->
				pinchZoomEnabled = enabled
				PrefsStore.setPinchToZoomEnabled(context, enabled)
			},
			modifier = Modifier.padding(start = 8.dp)
		)
	}
	HorizontalDivider(
		modifier = Modifier.padding(horizontal = 16.dp),
		color = Color.White
			.copy(alpha = 0.2f)
	)
	Row(
		modifier = Modifier.padding(16.dp),
		verticalAlignment = Alignment.CenterVertically
	) {
		Column(
			modifier = Modifier.weight(1f)
		) {
			Text(
				text = stringResource(R.string.settings_quick_mode_title),
				color = Color.White,
				fontWeight = FontWeight.Bold,
				style = MaterialTheme.typography.titleMedium
			)
			Spacer(
				modifier = Modifier.height(4.dp)
			)
			Text(
				text = stringResource(
					R.string.settings_quick_mode_desc
				),
				color = Color.Gray,
				style = MaterialTheme.typography.bodyMedium
			)
		}
		// Follows the same pattern as pinch to zoom: update the remembered flag, then persist it
		// with setQuickModeEnabled.
		Switch(
			checked = quickMode, onCheckedChange = { enabled ->
				quickMode = enabled
				PrefsStore.setQuickModeEnabled(
					context,
					enabled
				)
			},
			modifier = Modifier.padding(start = 8.dp)
		)
	}
}

/** Share app section */
@Composable
private fun ShareSection(
	context: Context
) {
	// Builds a plain-text ACTION_SEND intent and wraps it in a chooser, so the user picks the
	// target app on every share.
	TextButton(
		onClick = {
			val shareIntent = Intent(Intent.ACTION_SEND).apply {
				type = "text/plain"
				putExtra(
					Intent.EXTRA_SUBJECT,
					context.getString(R.string.settings_share_subject)
				)
				// The share text resource is formatted with this app's package name as its only
				// argument.
				putExtra(
					Intent.EXTRA_TEXT,
					context.getString(
						R.string.settings_share_text,
						context.packageName
					)
				)
			}
			context.startActivity(
				Intent.createChooser(
					shareIntent,
					context.getString(R.string.settings_share_chooser)
				)
			)
		},
		modifier = Modifier
			.fillMaxWidth()
			.padding(horizontal = 8.dp, vertical = 4.dp)
	) {
		Text(
			text = stringResource(R.string.settings_share_app),
		)
	}
}

/** About section */
@Composable
private fun AboutSection(
	context: Context
) {
	// Groups the home page and privacy links and, when in-app purchases are enabled, the
	// restore-purchases entry.
	Column {
		TextButton(
			onClick = {
				openHomePage(context)
			}, modifier = Modifier
				.fillMaxWidth()
				.padding(horizontal = 8.dp, vertical = 4.dp)
		) {
			Text(
				text = stringResource(R.string.settings_open_home_page),
			)
		}

		HorizontalDivider(
			modifier = Modifier.padding(horizontal = 16.dp),
			color = MaterialTheme.colorScheme.outline
				.copy(alpha = 0.3f)
		)

		TextButton(
			onClick = { openPrivacyPolicy(context) }, modifier = Modifier
				.fillMaxWidth()
				.padding(horizontal = 8.dp, vertical = 4.dp)
		) {
			Text(
				text = stringResource(R.string.settings_privacy_policy),
			)
		}

		// The restore entry and its divider exist only while AdConfigManager reports in-app
		// purchases as enabled.
		if (AdConfigManager.isIapEnabled()) {
			HorizontalDivider(
				modifier = Modifier.padding(horizontal = 16.dp),
				color = MaterialTheme.colorScheme.outline
					.copy(alpha = 0.3f)
			)

			// remember keeps one AdFreeManager for as long as this section stays composed, so
			// recompositions do not call getInstance again.
			val purchaseManager = remember {
				AdFreeManager.getInstance(
					context
				)
			}
			// isLoading disables the button while a restore runs, so repeated taps cannot start
			// overlapping restorePurchases calls. The callback clears the flag and toasts the
			// returned message; its first argument is ignored.
			var isLoading by remember { mutableStateOf(false) }
			TextButton(
				onClick = {
					isLoading = true

					purchaseManager.restorePurchases { _, message ->
						isLoading = false
						Toast.makeText(context, message, Toast.LENGTH_LONG)
							.show()
					}
				}, modifier = Modifier
					.fillMaxWidth()
					.padding(horizontal = 8.dp, vertical = 4.dp),
				enabled = !isLoading
			) {
				Row(
					modifier = Modifier.fillMaxWidth(),
					horizontalArrangement = Arrangement.Start,
					verticalAlignment = Alignment.CenterVertically
				) {
					// While loading, a 20 dp spinner with the same end padding replaces the
					// refresh icon, keeping the label in place.
					if (isLoading) {
						CircularProgressIndicator(
							modifier = Modifier
								.size(
									20.dp
								)
								.padding(end = 12.dp),
							strokeWidth = 2.dp,
							color = MaterialTheme.colorScheme.primary
						)
					} else {
						Icon(
							imageVector = Icons.Default.Refresh,
							contentDescription = stringResource(
								R.string.settings_restore_purchases
							),
							modifier = Modifier.padding(end = 12.dp),
							tint = MaterialTheme.colorScheme.primary
						)
					}
					Text(
						text = stringResource(
							R.string.settings_restore_purchases
						),
						color = MaterialTheme.colorScheme.onSurface,
						style = MaterialTheme.typography.bodyLarge
					)
				}
			}
		}
	}
}

/**
 * Starts WebActivity and passes the privacy page address under the extra key "loadURL".
 */
private fun openPrivacyPolicy(context: Context) {
	val intent = Intent(
		context, WebActivity::class.java
	).also { intent ->
		intent.putExtra(
			"loadURL", "https://app-site.example/privacy"
		)
	}
	context.startActivity(intent)
}

/**
 * Works like openPrivacyPolicy, but passes the home page address under the same "loadURL" key.
 */
private fun openHomePage(context: Context) {
	val intent = Intent(
		context, WebActivity::class.java
	).also { intent ->
		intent.putExtra(
			"loadURL", "https://app-site.example/home"
		)
	}
	context.startActivity(intent)
}

/**
 * Settings screen composable.
 * Reads state from OverlaySettingsViewModel and passes callbacks to sections.
 */
@Composable
fun SettingsView() {
	// viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so
	// recompositions reuse one view model and its bubble-size flow.
	val viewModel: OverlaySettingsViewModel = viewModel()
	val context = LocalContext.current
	// This runs once when SettingsView enters composition and pushes the stored size into the
	// view model. If nothing is stored, the size is 65.
	remember { viewModel.setBubbleSize(context, PrefsStore.getIconSize(context, 65f)) }
	// collectAsState turns the bubble-size flow into State that IconSizeSection reads, so each new
	// emitted size redraws both the label and the slider.
	val iconSize = viewModel.bubbleSizeFlow.collectAsState()

	// The scale animates from 1.0 to 1.1 over 100 ms and back in reverse, so one full
	// grow-and-shrink pulse takes 200 ms. It repeats for as long as the screen is composed.
	val buttonBlinkAnimationValue by rememberInfiniteTransition(label = "").animateFloat(
		initialValue = 1.0f,
		targetValue = 1.1f,
		animationSpec = infiniteRepeatable(
			animation = tween(100),
			repeatMode = RepeatMode.Reverse
		),
		label = ""
	)
	// The switches pulse until drawing over other apps is enabled
	val pulseModifier = if (!LaunchActivity.overlayGranted.value) {
		Modifier.scale(buttonBlinkAnimationValue)
	} else {
		Modifier
	}
	val rewardedAdManager =
		remember { RewardedAdManager.getInstance(context, context.getString(R.string.rewarded_ad_id)) }
	// Observed, so the banner at the bottom follows the subscription status.
	val adFreeMode by remember { AdFreeManager.getInstance(context) }.adFreeMode.collectAsState()
	// Only PREMIUM_SUBSCRIBER hides the banner; every other ad-free mode still shows it.
	val isPremium = adFreeMode == AdFreeManager.AdFreeMode.PREMIUM_SUBSCRIBER

	// The Box takes weight 1f, so the scrolling settings fill the space left above the banner, and
	// the banner stays fixed at the bottom instead of scrolling away.
	Column(
		modifier = Modifier
			.fillMaxSize()
			.background(MaterialTheme.colorScheme.background)
	) {
		Box(
			modifier = Modifier.weight(1f)
		) {
			// Padding is applied twice, so the content sits 32 dp in from each edge (16 + 16).
			Column(
				modifier = Modifier
					.fillMaxSize()
					.verticalScroll(rememberScrollState())
					.padding(horizontal = 16.dp, vertical = 16.dp)
					.padding(horizontal = 16.dp, vertical = 16.dp)
			) {
				Text(
					text = stringResource(R.string.settings_notifications_title),
					modifier = Modifier.padding(
						bottom = 12.dp
					),
					color = MaterialTheme.colorScheme.onBackground,
					fontWeight = FontWeight.SemiBold,
					style = MaterialTheme.typography.titleLarge
				)
				// The notification, permission, appearance and drawing cards share one fixed dark
				// container color with white content. The share and about cards use theme colors
				// and a lower elevation.
				Card(
					modifier = Modifier.fillMaxWidth(),
					colors = CardDefaults.cardColors(
						containerColor = Color(0xFF1E1E1E),
						contentColor = Color.White
					),
					elevation = CardDefaults.cardElevation(
						defaultElevation = 4.dp
					)
				) {
					// pulseModifier goes to both permission sections, so their switches pulse
					// together until overlay permission is granted.
					NotificationsSection(
						context, pulseModifier
					)
				}
				Spacer(
					modifier = Modifier.height(sectionSpacing)
				)
				Text(
					text = stringResource(R.string.settings_permissions_title),
					modifier = Modifier.padding(
						bottom = 12.dp
					),
					color = MaterialTheme.colorScheme.onBackground,
					fontWeight = FontWeight.SemiBold,
					style = MaterialTheme.typography.titleLarge
				)
				Card(
					modifier = Modifier.fillMaxWidth(),
					colors = CardDefaults.cardColors(
						containerColor = Color(0xFF1E1E1E),
						contentColor = Color.White
					),
					elevation = CardDefaults.cardElevation(
						defaultElevation = 4.dp
					)
				) {
					DrawOverAppsSection(
						context, viewModel, pulseModifier
					)
				}
				Spacer(
					modifier = Modifier.height(sectionSpacing)
				)
				Text(
					text = stringResource(R.string.settings_appearance_title),
					modifier = Modifier.padding(
						bottom = 12.dp
					),
					color = MaterialTheme.colorScheme.onBackground,
					fontWeight = FontWeight.SemiBold,
					style = MaterialTheme.typography.titleLarge
				)
				Card(
					modifier = Modifier.fillMaxWidth(),
					colors = CardDefaults.cardColors(
						containerColor = Color(0xFF1E1E1E),
						contentColor = Color.White
					),
					elevation = CardDefaults.cardElevation(
						defaultElevation = 4.dp
					)
				) {
					IconSizeSection(
						iconSize, viewModel, context
					)
				}
				Spacer(
					modifier = Modifier.height(sectionSpacing)
				)
				Text(
					text = stringResource(R.string.settings_drawing_title),
					modifier = Modifier.padding(
						bottom = 12.dp
					),
					color = MaterialTheme.colorScheme.onBackground,
					fontWeight = FontWeight.SemiBold,
					style = MaterialTheme.typography.titleLarge
				)
				Card(
					modifier = Modifier.fillMaxWidth(),
					colors = CardDefaults.cardColors(
						containerColor = Color(0xFF1E1E1E),
						contentColor = Color.White
					),
					elevation = CardDefaults.cardElevation(
						defaultElevation = 4.dp
					)
				) {
					PinchZoomSection(
						context
					)
				}
				Spacer(
					modifier = Modifier.height(sectionSpacing)
				)
				Text(
					text = stringResource(R.string.settings_share_title),
					modifier = Modifier.padding(
						bottom = 12.dp
					),
					color = MaterialTheme.colorScheme.onBackground,
					fontWeight = FontWeight.SemiBold,
					style = MaterialTheme.typography.titleLarge
				)
				Card(
					modifier = Modifier.fillMaxWidth(),
					colors = CardDefaults.cardColors(
						containerColor = MaterialTheme.colorScheme.primaryContainer,
						contentColor = MaterialTheme.colorScheme.onPrimaryContainer
					),
					elevation = CardDefaults.cardElevation(
						defaultElevation = 2.dp
					)
				) {
					ShareSection(
						context
					)
				}
				Spacer(
					modifier = Modifier.height(sectionSpacing)
				)
				Text(
					text = stringResource(R.string.settings_about_title),
					modifier = Modifier.padding(
						bottom = 12.dp
					),
					color = MaterialTheme.colorScheme.onBackground,
					fontWeight = FontWeight.SemiBold,
					style = MaterialTheme.typography.titleLarge
				)
				Card(
					modifier = Modifier.fillMaxWidth(),
					colors = CardDefaults.cardColors(
						containerColor = MaterialTheme.colorScheme.surfaceVariant,
						contentColor = MaterialTheme.colorScheme.onSurfaceVariant
					),
					elevation = CardDefaults.cardElevation(
						defaultElevation = 2.dp
					)
				) {
					AboutSection(
						context
					)
				}
				Spacer(
					modifier = Modifier.height(sectionSpacing)
				)

				// Package info is looked up once per composition of this screen. Any exception,
				// such as the package not being found, yields null instead of a crash.
				val packageInfo: PackageInfo? = remember {
					try {
						context.packageManager.getPackageInfo(
							context.packageName, 0
						)
					} catch (e: Exception) {
						null
					}
				}
				// longVersionCode exists from API 28 (P), so older devices use the deprecated int
				// versionCode widened to Long. With no package info the code is 0, so a failed
				// lookup shows version "Unknown" with code 0.
				val versionCode = remember(packageInfo) {
					packageInfo?.let {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
							it.longVersionCode
						} else {
							@Suppress("DEPRECATION")
							it.versionCode.toLong()
						}
					} ?: 0L
				}
				// versionName can be null even when package info exists, so the fallback covers
				// both cases.
				val versionName = packageInfo?.versionName ?: "Unknown"

				Text(
					text = stringResource(
						R.string.settings_version_info,
						versionName,
						versionCode
					),
					modifier = Modifier
						.fillMaxWidth()
						.padding(vertical = 8.dp),
					color = MaterialTheme.colorScheme.onBackground
						.copy(alpha = 0.6f),
					textAlign = TextAlign.Center,
					style = MaterialTheme.typography.bodySmall
				)
			}
		}

		// Because adFreeMode is collected as state, a change in subscription status adds or
		// removes the banner without leaving the screen.
		if (!isPremium) {
			BannerAdView(
				modifier = Modifier
					.fillMaxWidth()
					.background(MaterialTheme.colorScheme.background),
				adUnitId = LocalContext.current.getString(R.string.banner_ad_id_settings),
				useMediumRectangle = LaunchActivity.useMediumRectangle
			)
		}
	}
}

/** Push notifications toggle section */
@Composable
private fun NotificationsSection(
	context: Context,
	pulseModifier: Modifier
) {
	// Read on every recomposition, but remember below uses only the value from the first one.
	// Later updates arrive through the resume observer.
	val initiallyEnabled = NotificationHelper.hasNotificationPermission(context)
	val lifecycleOwner = LocalLifecycleOwner.current
	val notificationsEnabled = remember { mutableStateOf(initiallyEnabled) }
	// Keyed on lifecycleOwner, so the observer is re-registered only when the owner changes, and
	// it is removed when the section leaves composition.
	DisposableEffect(lifecycleOwner) {
		registerResumeObserver(context, notificationsEnabled, lifecycleOwner)
	}

	Row(
		modifier = Modifier.padding(16.dp),
		verticalAlignment = Alignment.CenterVertically
	) {
		Icon(
			imageVector = Icons.Default.Notifications,
			contentDescription = stringResource(
				R.string.settings_notifications_title
			),
			modifier = Modifier
				.size(
					40.dp
				)
				.padding(end = 16.dp),
			tint = MaterialTheme.colorScheme.primary
		)
		Column(
			modifier = Modifier.weight(1f)
		) {
			Text(
				text = stringResource(
					R.string.settings_push_notifications
				),
				color = Color.White,
				fontWeight = FontWeight.Bold,
				style = MaterialTheme.typography.titleMedium
			)
			Spacer(
				modifier = Modifier.height(4.dp)
			)
			// The status text and its color both follow notificationsEnabled, so they always
			// change together with the switch.
			Text(
				text = stringResource(
					if (notificationsEnabled.value) R.string.settings_enabled else R.string.settings_disabled
				),
				color = if (notificationsEnabled.value) Color(0xFF4CAF50) else Color.Gray,
				style = MaterialTheme.typography.bodyMedium
			)
		}
		// checked comes from the permission check, not from the tap. Tapping only opens the system
		// settings, and the switch moves when the user returns and ON_RESUME re-reads the
		// permission.
		Switch(
			checked = notificationsEnabled.value,
			onCheckedChange = { checked -> onNotificationToggle(context, checked) },
			modifier = Modifier
				.padding(start = 8.dp)
				.then(pulseModifier)
				.animateContentSize()
		)
	}
}
