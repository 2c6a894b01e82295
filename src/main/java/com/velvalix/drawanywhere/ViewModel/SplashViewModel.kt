/*
 * Runs the splash startup sequence: it loads ad and force-update settings from ConfigRepository,
 * decides whether an update must be forced, checks with Google Play, and publishes the outcome
 * through three state flows. checkForceUpdate launches one coroutine in viewModelScope. At the end
 * of each run, whatever happened, loadingFlow is set to false. updateDialogFlow and
 * forceUpdateFlow change only when Play reports an available update. Each failure is logged and
 * sent to Crashlytics as a non-fatal exception, and the sequence carries on so the user is never
 * stuck on the splash screen.
 */
package com.velvalix.drawanywhere.ViewModel

import android.content.Context
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velvalix.drawanywhere.Util.AdConfigManager
import com.velvalix.drawanywhere.Util.VersionHelper
import com.velvalix.drawanywhere.model.ForceUpdate
import com.velvalix.drawanywhere.repository.ConfigRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics

class SplashViewModel : ViewModel() {
    private val TAG = "SplashViewModel"
    private val crashlytics = FirebaseCrashlytics.getInstance()
    
    /**
     * Becomes true only in the branch that also fills _forceUpdateInfo, so a true dialog flag
     * comes with a non-null config.
     */
    private val _updateDialogState = MutableStateFlow(false)
    val updateDialogFlow: StateFlow<Boolean> = _updateDialogState.asStateFlow()

    private val _forceUpdateInfo = MutableStateFlow<ForceUpdate?>(null)
    val forceUpdateFlow: StateFlow<ForceUpdate?> = _forceUpdateInfo.asStateFlow()
    
    // Loading state - stays true until config loading has finished
    private val _loadingState = MutableStateFlow(true)
    val loadingFlow: StateFlow<Boolean> = _loadingState.asStateFlow()

    /**
     * Each call starts a new coroutine and resets the minimum-duration timer from its own start
     * time.
     */
    fun checkForceUpdate(context: Context) {
        viewModelScope.launch {
            val startTime = System.currentTimeMillis()
            try {
                // Load config before anything else
                Log.d(TAG, "Starting config loading...")
                val repository = ConfigRepository(context)
                
                // Load ad config first, then proceed
                // Wrap in try-catch but still wait for result to ensure config is set
                try {
                    val appConfig = repository.getAdConfig()
                    // Explicitly set the config in AdConfigManager to ensure it's available
                    AdConfigManager.setAdConfig(appConfig)
                    Log.d(TAG, "Ad config loaded and set: $appConfig")
                    crashlytics.setCustomKey("ad_config_loaded", true)
                    crashlytics.setCustomKey("ads_enabled", appConfig.ad_config.ads_enabled)
                } catch (e: Exception) {
                    Log.e(TAG, "Error loading ad config", e)
                    // Log non-fatal exception to Crashlytics
                    crashlytics.log("CONFIG: ERROR loading ad config - ${e.message}")
                    crashlytics.recordException(e)
                    crashlytics.setCustomKey("ad_config_loaded", false)
                    // Don't throw - continue
                }
                
                // Load force update config
                val forceUpdate = repository.getForceUpdateConfig()
                
                Log.d(TAG, "Config loaded: forceUpdate.enabled=${forceUpdate.enabled}")
                Log.d(TAG, "minRequiredVersion=${forceUpdate.minRequiredVersion}")
                Log.d(TAG, "minRequiredBuildNumber=${forceUpdate.minRequiredBuildNumber}")
                
                // Log to Crashlytics
                crashlytics.setCustomKey("force_update_enabled", forceUpdate.enabled)
                
                // Only an explicit true turns the check on; any other value goes to the disabled
                // branch.
                if (forceUpdate.enabled == true) {
                    val minRequiredBuild = forceUpdate.minRequiredBuildNumber
                    // The build number takes precedence, and the version name comparison runs only
                    // when minRequiredBuildNumber is null. For example, with a required build of
                    // 220, 213 < 220 gives true; with 213 or lower it gives false.
                    val isRequired = if (minRequiredBuild != null) {
                        val current = 213
                        Log.d(TAG, "Build number check: current=$current, required=$minRequiredBuild, updateRequired=${current < minRequiredBuild}")
                        crashlytics.setCustomKey("current_build_number", current)
                        crashlytics.setCustomKey("required_build_number", minRequiredBuild)
                        current < minRequiredBuild
                    } else {
                        // The comparison of this fixed version string against minRequiredVersion
                        // is left entirely to VersionHelper.isUpdateRequired.
                        val current = "26.03.02"
                        val required = forceUpdate.minRequiredVersion
                        val result = VersionHelper.isUpdateRequired(current, required)
                        Log.d(TAG, "Version name check: current=$current, required=$required, updateRequired=$result")
                        result
                    }
                    
                    Log.d(TAG, "Update required: $isRequired")
                    crashlytics.setCustomKey("update_required", isRequired)
                    
                    // The config saying an update is needed is not enough on its own; Play must
                    // also confirm that an update exists before the dialog is shown.
                    if (isRequired) {
                        // TIMEOUT PROTECTED CHECK: Ensure we don't block indefinitely
                        try {
                            // withTimeout cancels the Play query after 3000 ms and throws
                            // TimeoutCancellationException, which the catch below handles, so a
                            // slow or missing Play service lets the user continue.
                            withTimeout(3000) { // 3 seconds max wait
                                val appUpdateManager = AppUpdateManagerFactory.create(context)
                                val appUpdateInfo = appUpdateManager.appUpdateInfo.await()

                                                                // Only UPDATE_AVAILABLE forces the update; every
                                                                // other availability state skips it, even when the
                                                                // config requires one.
                                                                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                                    Log.d(TAG, "Google Play confirms update available. Enforcing update.")
                                    _updateDialogState.value = true
                                    _forceUpdateInfo.value = forceUpdate
                                    crashlytics.setCustomKey("play_store_update_available", true)
                                } else {
                                    Log.d(TAG, "Config requires update, but Google Play says NO update available. Skipping force update.")
                                    crashlytics.setCustomKey("play_store_update_available", false)
                                }
                            }
                        } catch (e: Exception) {
                            // Exception or timeout - skip update check and let user through
                            Log.e(TAG, "Failed to check Google Play for update availability", e)
                            // Log non-fatal exception to Crashlytics
                            crashlytics.recordException(e)
                            Log.d(TAG, "Exception checking Play Store. Skipping force update to prevent blocking.")
                        }
                    }
                } else {
                    Log.d(TAG, "Force update is disabled in config")
                }
            } catch (e: Exception) {
                // This catch handles failures from ConfigRepository creation, getForceUpdateConfig
                // and the version checks; the dialog flags keep their earlier values.
                Log.e(TAG, "Error checking force update", e)
                // Log non-fatal exception to Crashlytics with context
                crashlytics.log("CONFIG: CRITICAL ERROR in checkForceUpdate - ${e.message}")
                crashlytics.recordException(e)
            } finally {
                // Ensure minimum splash duration and then mark loading as complete
                val elapsed = System.currentTimeMillis() - startTime
                // If loading took 400 ms, the coroutine waits another 1100 ms before loading ends;
                // if it took 2000 ms, there is no delay. This finally block runs after both
                // success and failure.
                val minSplashDuration = 1500L
                if (elapsed < minSplashDuration) {
                    val remainingTime = minSplashDuration - elapsed
                    Log.d(TAG, "Waiting ${remainingTime}ms to meet minimum splash duration")
                    kotlinx.coroutines.delay(remainingTime)
                }
                
                // Mark loading as complete
                _loadingState.value = false
                Log.d(TAG, "Config loading complete. Loading finished.")
            }
        }
    }
}
