/*
 * LaunchActivity is the app's entry screen. It shows a splash screen, logs the launch and turns
 * intent extras into Compose state. It then draws the tabbed UI along with dialogs for session
 * expiry, overlay permission and package selection. Ads start only after the consent flow allows
 * them, and a notification permission request runs once. Many UI flags live in the companion as
 * process-wide Compose state, so other code can raise a dialog by flipping a flag. onResume reruns
 * the launch-permission flow and may show the floating icon. setupConsent must run before anything
 * reads consentInformation.
 */
package com.velvalix.drawanywhere.activity

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.compose.ui.Modifier
import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.Util.AdFreeManager
import com.velvalix.drawanywhere.Util.AdInitManager
import com.velvalix.drawanywhere.Util.ConversionAnalytics
import com.velvalix.drawanywhere.Util.FloatingViewManager
import com.velvalix.drawanywhere.Util.LaunchPermissionManager
import com.velvalix.drawanywhere.Util.NotificationHelper
import com.velvalix.drawanywhere.View.AdPackageFlowView
import com.velvalix.drawanywhere.View.TabbedView
import com.velvalix.drawanywhere.remote.RemoteSessionManager
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import theme.AppTheme

class LaunchActivity : ComponentActivity() {

    /**
     * Assigned only in setupConsent, so onCreate's canRequestAds check and
     * isPrivacyOptionsRequired depend on setupConsent having already run.
     */
    private lateinit var consentInformation: ConsentInformation
    /**
     * Lets onAdsAllowed start ad initialization once per activity instance, although onAdsAllowed
     * can be reached from onCreate, from setupConsent and from the consent-form callback; a
     * freshly created instance starts again at false.
     */
    private val adStarted = AtomicBoolean(false)

    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * which registerForActivityResult requires. A grant fetches the FCM token; a denial only logs.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                Log.d("LaunchActivity", "Notification permission granted")
                NotificationHelper.fetchFcmToken()
            } else {
                Log.d("LaunchActivity", "Notification permission denied")
            }
        }

    /**
     * Returning from the settings screen resumes the activity, so onResume reruns the
     * launch-permission flow and re-evaluates overlay state whatever this result is.
     */
    private val overlaySettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                result.data
            }
        }

    companion object {
        /**
         * These flags are shared by every instance in the process and outlive recreation; any
         * composable reading them recomposes when another class changes them.
         */
        val adInitialized = mutableStateOf(false)
        val overlayGranted = mutableStateOf(false)
        val overlayDialogShown = mutableStateOf(false)
        val overlayPermissionDialogShown = mutableStateOf(false)
        val packageSelectionShown = mutableStateOf(false)
        val showQuickTipDialog = mutableStateOf(false)
        var useMediumRectangle = false
        /**
         * True from onResume until onStop, so it stays true while the activity is paused but still
         * visible.
         */
        private var resumed = false

        fun isResumed() = resumed

        fun launchSettings() = this
    }

    /**
     * Per-instance flag; it is set from an intent extra, passed to TabbedView, and cleared about a
     * second later by the LaunchedEffect in setContent.
     */
    private var rewardAdTrigger = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        val splashScreen = installSplashScreen()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // The condition returns false at once, so the splash is dismissed as soon as the first
        // frame is ready.
        splashScreen.setKeepOnScreenCondition {
            false
        }

        ConversionAnalytics.logAppLaunch(this)
        AdFreeManager.init(this)

        // Handle intent extras
        intent.getBooleanExtra("TRIGGER_REWARD_AD", false).let { triggerReward ->
            if (triggerReward) {
                // The extra is removed after use so a later read of this same intent does not fire
                // the reward ad again.
                rewardAdTrigger.value = true
                intent.removeExtra("TRIGGER_REWARD_AD")
            }
        }
        
        intent.getBooleanExtra("SHOW_PACKAGE_SELECTION", false).let { showPackageSelection ->
            if (showPackageSelection) {
                // Setting this companion flag makes the composition show AdPackageFlowView until
                // that view completes or is dismissed.
                packageSelectionShown.value = true
                intent.removeExtra("SHOW_PACKAGE_SELECTION")
            }
        }

        setContent {
            AppTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Observe timer expiration in composable context
                    val timerExpired = RemoteSessionManager.timerExpired.collectAsState(initial = false)

                    // Show timer expired dialog when needed
                    if (timerExpired.value) {
                        AlertDialog(
                            onDismissRequest = {
                                RemoteSessionManager.clearTimerExpired()
                            },
                            confirmButton = {
                                TextButton(onClick = {
                                    RemoteSessionManager.clearTimerExpired()
                                    val intent = Intent(this, LaunchActivity::class.java).apply {
                                        // NEW_TASK with CLEAR_TASK destroys the current task, so a
                                        // fresh LaunchActivity reads SHOW_PACKAGE_SELECTION in
                                        // onCreate and opens the package flow.
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        putExtra("SHOW_PACKAGE_SELECTION", true)
                                    }
                                    startActivity(intent)
                                }) {
                                    Text("OK")
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = { RemoteSessionManager.clearTimerExpired() }) {
                                    Text("Cancel")
                                }
                            },
                            title = { Text("Session Expired") },
                            text = { Text("Your remote session has ended. Would you like to start a new session?") }
                        )
                    }

                    // Handle reward ad trigger
                    TabbedView(
                        triggerRewardAd = rewardAdTrigger.value
                    )

                    // Show package selection flow if triggered
                    if (packageSelectionShown.value) {
                        // Both callbacks clear the shared flag, which removes the flow from
                        // composition.
                        AdPackageFlowView(
                            onComplete = { packageSelectionShown.value = false },
                            onDismiss = { packageSelectionShown.value = false }
                        )
                    }

                    // Reset reward ad trigger after a second
                    if (rewardAdTrigger.value) {
                        // Keyed on Unit, the effect starts when this branch enters composition and
                        // is cancelled if the branch leaves it. After 1000 ms it resets the flag,
                        // so TabbedView sees true for about one second; another trigger arriving
                        // during that second does not restart the timer.
                        LaunchedEffect(Unit) {
                            delay(1000)
                            rewardAdTrigger.value = false
                        }
                    }

                    // Informational only; both the button and an outside dismissal just hide the
                    // dialog.
                    if (overlayDialogShown.value) {
                        AlertDialog(
                            onDismissRequest = { overlayDialogShown.value = false },
                            confirmButton = { TextButton(onClick = { overlayDialogShown.value = false }) { Text("OK") } },
                            title = { Text("Overlay Permission No Longer Required") },
                            text = { Text("Drawing overlay permission is now only required when you actually want to draw. Normal app usage won't show this prompt.") }
                        )
                    }
                    // Raised by the onOverlayPermissionNeeded callback in onResume; the confirm
                    // button opens settings and then hides the dialog.
                    if (overlayPermissionDialogShown.value) {
                        AlertDialog(
                            onDismissRequest = { overlayPermissionDialogShown.value = false },
                            title = LaunchActivityComposables.infoTitle,
                            text = LaunchActivityComposables.overlayPermissionRationale,
                            confirmButton = {
                                TextButton(onClick = {
                                    openOverlayPermission()
                                    overlayPermissionDialogShown.value = false
                                }) { Text("Open settings") }
                            },

                        )
                    }
                }
            }
        }

        // Must run before the next line, because it assigns consentInformation; calling
        // onAdsAllowed again is harmless since adStarted makes repeat calls return early.
        setupConsent()
        if (consentInformation.canRequestAds()) {
            onAdsAllowed()
        }
        // Also called from onResume when the floating icon starts.
        checkNotificationPermission()
    }

    /**
     * On Android 13 and later, the runtime prompt is shown at most once per install; afterwards
     * the token is fetched only if the permission is held. Older versions need no runtime grant,
     * so the token is fetched directly.
     */
    fun checkNotificationPermission() {
        // On Android 13+, request notification permission on first launch
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val prefs = getSharedPreferences("fcm_prefs", MODE_PRIVATE)
            val alreadyAsked = prefs.getBoolean("notification_permission_asked", false)
            if (!alreadyAsked) {
                // The flag is written before the request, so a denied or dismissed prompt is never
                // shown again from here.
                prefs.edit().putBoolean("notification_permission_asked", true).apply()
                if (androidx.core.content.ContextCompat.checkSelfPermission(
                        this, android.Manifest.permission.POST_NOTIFICATIONS
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    NotificationHelper.fetchFcmToken()
                }
            } else {
                // Permission already asked, fetch token if granted
                if (androidx.core.content.ContextCompat.checkSelfPermission(
                        this, android.Manifest.permission.POST_NOTIFICATIONS
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    NotificationHelper.fetchFcmToken()
                }
            }
        } else {
            // For older Android, fetch FCM token immediately
            NotificationHelper.fetchFcmToken()
        }
    }

    /**
     * requestConsentInfoUpdate finishes asynchronously. On success it rebuilds the options menu so
     * the privacy item's visibility is recomputed, shows the consent form if required, and starts
     * ads once they are allowed. On failure it only logs.
     */
    fun setupConsent() {
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(this, params, {
            invalidateOptionsMenu()
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) { error ->
                if (error != null) {
                    Log.w("TAG", String.format("%s: %s", error.errorCode, error.message))
                }
                if (consentInformation.canRequestAds()) onAdsAllowed()
            }
        }, { error ->
            Log.w("test", String.format("%s: %s", error.errorCode, error.message))
        })

        // canRequestAds can already be true from consent stored in an earlier session, which lets
        // ads start without waiting for the update callback.
        if (consentInformation.canRequestAds()) {
            onAdsAllowed()
        }
    }

    fun onAdsAllowed() {
        // getAndSet returns the previous value, so only the first caller sees false and continues.
        if (adStarted.getAndSet(true)) return
        AdInitManager.initialize(this) {
            Log.d("LaunchActivity", "Ad Initialization Complete")
        }
        // Set right after initialization is started, not in the completion callback.
        adInitialized.value = true
    }

    fun isPrivacyOptionsRequired(): Boolean {
        // Reads consentInformation, so it is only valid after setupConsent.
        return consentInformation.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    /**
     * First opens the overlay-permission screen for this package. If launching it throws, it falls
     * back to the app details screen. If that also throws, the error is only logged.
     */
    fun openOverlayPermission() {
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                "package:$packageName".toUri()
            )
            overlaySettingsLauncher.launch(intent)
        } catch (e: Exception) {
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = "package:$packageName".toUri()
                overlaySettingsLauncher.launch(intent)
            } catch (e2: Exception) {
                Log.e("LaunchActivity", "Could not open settings", e2)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        // Visibility is decided when the menu is built, so it only changes after
        // invalidateOptionsMenu in the consent callback causes a rebuild.
        val moreItem: MenuItem? = menu?.findItem(R.id.action_more)
        // Set when the menu is created; the consent update recreates the menu.
        moreItem?.isVisible = isPrivacyOptionsRequired() // Show only if privacy options required
        return super.onCreateOptionsMenu(menu)
    }

    // Handle intents that arrive while Activity is already running
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this new intent from here on; the extras are then
        // handled the same way as in onCreate.
        setIntent(intent)
        intent.getBooleanExtra("TRIGGER_REWARD_AD", false).let { triggerReward ->
            if (triggerReward) {
                rewardAdTrigger.value = true
                intent.removeExtra("TRIGGER_REWARD_AD")
            }
        }
        
        intent.getBooleanExtra("SHOW_PACKAGE_SELECTION", false).let { showPackageSelection ->
            if (showPackageSelection) {
                packageSelectionShown.value = true
                intent.removeExtra("SHOW_PACKAGE_SELECTION")
            }
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_more -> {
                // Errors from the privacy options form are ignored.
                UserMessagingPlatform.showPrivacyOptionsForm(this) { error -> }
            }
            R.id.action_share -> {
                try {
                    ConversionAnalytics.logAppShareInitiated(this)

                    val sendIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_share_subject))
                        // The package id is placed into the promo text as a format argument.
                        val promo = getString(R.string.share_created_with_promo, "com.velvalix.drawanywhere")
                        putExtra(Intent.EXTRA_TEXT, promo)
                    }
                    // Any exception while building or starting the share chooser is swallowed, so
                    // a failed share does nothing visible.
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.settings_share_chooser)))
                } catch (_: Exception) { }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Runs on every resume, including the return from the overlay settings screen; its
        // callbacks only update the shared flags and the notification check.
        LaunchPermissionManager.handleLaunchFlow(
            activity = this,
            onConsentComplete = { adInitialized.value = true },
            onOverlayPermissionNeeded = { overlayPermissionDialogShown.value = true },
            onIconStarted = {
                overlayGranted.value = true
                checkNotificationPermission()
            }
        )

        // Show floating icon when app is opened
        if (overlayGranted.value) {
            // Checked right after handleLaunchFlow returns. Nothing in this class resets
            // overlayGranted, so once onIconStarted has set it, every later resume shows the icon.
            FloatingViewManager.showIcon(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // Cleared in onStop rather than onPause, matching the visible-but-paused case noted on the
        // resumed field.
        resumed = false
    }

}
