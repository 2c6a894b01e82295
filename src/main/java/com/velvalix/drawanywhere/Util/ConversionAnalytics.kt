/*
 * Sends app usage events to Firebase Analytics. Each public method gets the FirebaseAnalytics
 * instance for the given Context, fills a Bundle with event parameters, and logs a named event,
 * usually followed by a debug line in Logcat. There are two exceptions: logPurchaseCompleted logs
 * two events and then calls setUserPlan, and setUserPlan sets a user property instead of logging
 * an event. Every method wraps its work in a try/catch on Exception and writes failures with
 * Log.e, so a broken analytics call never reaches the caller. The object keeps no state besides
 * TAG, so methods can be called in any order from any screen.
 */
package com.velvalix.drawanywhere.Util

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * A Kotlin object, so all callers share one instance and no construction is needed; every method
 * takes the Context it needs as a parameter.
 */
object ConversionAnalytics {
    /**
     * The single Logcat tag for both the debug lines and the error lines written by every method
     * below.
     */
    private const val TAG = "ConversionAnalytics"

    // --- Image Picker Analytics ---

    fun logImagePickerOpened(context: Context) {
        // The try/catch makes analytics best-effort: any Exception from Firebase or from building
        // the Bundle is logged under TAG, and the method returns normally.
        try {
            // The instance is fetched on every call rather than kept in a field, so the object
            // holds no Context reference between calls.
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                // Client wall-clock time in milliseconds since the epoch, added as an explicit
                // parameter alongside whatever time Firebase records for the event itself.
                putLong("timestamp", System.currentTimeMillis())
            }
            analytics.logEvent("image_picker_opened", params)
            Log.d(TAG, "Analytics: Image picker opened")
        } catch (e: Exception) {
            Log.e(TAG, "Failed logImagePickerOpened", e)
        }
    }

    fun logImageImported(context: Context, success: Boolean, error: String? = null) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                // The flag is sent as the string "yes" or "no", the same encoding used by the
                // other success and premium flags in this object, so reports can filter on one set
                // of values.
                putString("success", if (success) "yes" else "no")
                // The error key is only added when a message is passed; logImageImported(ctx,
                // true) sends just success="yes" and the timestamp.
                error?.let { putString("error", it) }
                putLong("timestamp", System.currentTimeMillis())
            }
            analytics.logEvent("image_imported", params)
            Log.d(TAG, "Analytics: Image imported - success=$success, error=$error")
        } catch (e: Exception) {
            Log.e(TAG, "Failed logImageImported", e)
        }
    }

    fun logImageDeleted(context: Context) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                putLong("timestamp", System.currentTimeMillis())
            }
            analytics.logEvent("image_deleted", params)
            Log.d(TAG, "Analytics: Image deleted")
        } catch (e: Exception) {
            Log.e(TAG, "Failed logImageDeleted", e)
        }
    }

    // --- Screen View Analytics ---

    fun logScreenView(context: Context, screenName: String) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                // The same screenName goes into both the screen name and the screen class
                // parameters, so the two never differ for events from this method.
                putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
                putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenName)
            }
            // Uses Firebase's predefined screen_view event constant instead of a custom name,
            // unlike the other events in this object.
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
            Log.d(TAG, "Analytics: Screen view - $screenName")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to log screen_view", e)
        }
    }

    // --- Tool Selection Analytics ---

    fun logToolSelected(context: Context, toolName: String, isPremium: Boolean = false) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                putString("tool_name", toolName)
                // isPremium defaults to false, so callers that omit it report "no".
                putString("is_premium", if (isPremium) "yes" else "no")
            }
            analytics.logEvent("tool_selected", params)
            Log.d(TAG, "Analytics: Tool selected - $toolName (Premium: $isPremium)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to log tool_selected", e)
        }
    }

    // --- Share & Remote Drawing Analytics ---

    fun logAppShareInitiated(context: Context) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            // Unlike most methods, this one writes no debug line on success; only a failure
            // appears in Logcat.
            val params = Bundle().apply { putLong("timestamp", System.currentTimeMillis()) }
            analytics.logEvent("app_share_initiated", params)
        } catch (e: Exception) {
            Log.e(TAG, "Failed logAppShareInitiated", e)
        }
    }

    fun logDrawingShareInitiated(context: Context) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply { putLong("timestamp", System.currentTimeMillis()) }
            analytics.logEvent("drawing_share_initiated", params)
        } catch (e: Exception) {
            Log.e(TAG, "Failed logDrawingShareInitiated", e)
        }
    }

    fun logDrawingShareCompleted(context: Context) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply { putLong("timestamp", System.currentTimeMillis()) }
            analytics.logEvent("drawing_share_completed", params)
        } catch (e: Exception) {
            Log.e(TAG, "Failed logDrawingShareCompleted", e)
        }
    }

    fun logRemoteDrawingLandingViewed(context: Context) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply { putLong("timestamp", System.currentTimeMillis()) }
            analytics.logEvent("remote_drawing_landing_viewed", params)
            Log.d(TAG, "Analytics: Remote drawing landing viewed")
        } catch (e: Exception) {
            Log.e(TAG, "Failed logRemoteDrawingLandingViewed", e)
        }
    }

    fun logRemoteQrScanInitiated(context: Context) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply { putLong("timestamp", System.currentTimeMillis()) }
            analytics.logEvent("remote_qr_scan_initiated", params)
            Log.d(TAG, "Analytics: Remote QR scan initiated")
        } catch (e: Exception) {
            Log.e(TAG, "Failed logRemoteQrScanInitiated", e)
        }
    }

    fun logRemoteQrScanResult(context: Context, success: Boolean) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            // Same "yes"/"no" encoding and timestamp as logImageImported, but with no error
            // detail.
            val params = Bundle().apply {
                putString("success", if (success) "yes" else "no")
                putLong("timestamp", System.currentTimeMillis())
            }
            analytics.logEvent("remote_qr_scan_result", params)
            Log.d(TAG, "Analytics: Remote QR scan result - success=$success")
        } catch (e: Exception) {
            Log.e(TAG, "Failed logRemoteQrScanResult", e)
        }
    }

    fun logRemoteSessionJoined(context: Context, pin: String, success: Boolean, errorReason: String? = null) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                // The PIN is attached to the event as a plain string and also appears in the debug
                // line below.
                putString("session_pin", pin)
                putString("success", if (success) "yes" else "no")
                // error_reason is only present when a reason is given, so successful joins
                // normally carry only session_pin, success and timestamp.
                errorReason?.let { putString("error_reason", it) }
                putLong("timestamp", System.currentTimeMillis())
            }
            analytics.logEvent("remote_session_joined", params)
            Log.d(TAG, "Analytics: Remote session join - PIN=$pin, success=$success")
        } catch (e: Exception) {
            Log.e(TAG, "Failed logRemoteSessionJoined", e)
        }
    }

    fun logRemoteSessionCreated(context: Context, pin: String, timeLimitMinutes: Int) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                putString("session_pin", pin)
                // Stored as an Int parameter, with no range check on the value passed in.
                putInt("time_limit_minutes", timeLimitMinutes)
                putLong("timestamp", System.currentTimeMillis())
            }
            analytics.logEvent("remote_session_created", params)
            Log.d(TAG, "Analytics: Remote session created - PIN=$pin, limit=$timeLimitMinutes min")
        } catch (e: Exception) {
            Log.e(TAG, "Failed logRemoteSessionCreated", e)
        }
    }

    // --- Remote Drawing Lifecycle Analytics ---

    fun logDrawingSessionStart(context: Context) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply { putLong("timestamp", System.currentTimeMillis()) }
            analytics.logEvent("drawing_session_start", params)
        } catch (e: Exception) {
            Log.e(TAG, "Failed logDrawingSessionStart", e)
        }
    }

    fun logDrawingSessionEnd(context: Context, durationMs: Long) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                // No timestamp parameter is added here; the event carries the duration in two
                // units instead.
                putLong("session_duration_ms", durationMs)
                // Integer division truncates toward zero: 2500 ms gives 2 seconds, and 999 ms
                // gives 0.
                putLong("session_duration_sec", durationMs / 1000)
            }
            analytics.logEvent("drawing_session_end", params)
        } catch (e: Exception) {
            Log.e(TAG, "Failed logDrawingSessionEnd", e)
        }
    }

    // --- Upgrade & Purchase Analytics ---

    /**
     * Track when a user views the upgrade prompt dialog.
     */
    fun logUpgradePromptShown(context: Context, source: String, featureId: String?) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                putString("source", source)
                // When featureId is null, the event carries only the source parameter.
                featureId?.let { putString("feature_id", it) }
            }
            analytics.logEvent("upgrade_prompt_shown", params)
            Log.d(TAG, "Analytics: Upgrade prompt shown from $source")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to log upgrade_prompt_shown", e)
        }
    }

    /**
     * Track when a user clicks the upgrade button.
     */
    fun logUpgradeClicked(context: Context, plan: String, source: String) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                // plan and source are both required strings here, so every upgrade_clicked event
                // has both parameters.
                putString("plan", plan)
                putString("source", source)
            }
            analytics.logEvent("upgrade_clicked", params)
            Log.d(TAG, "Analytics: Upgrade clicked - plan=$plan, source=$source")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to log upgrade_clicked", e)
        }
    }

    /**
     * Track when a purchase is started.
     */
    fun logPurchaseStarted(context: Context, productId: String) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                // The product id is stored under the key "plan", matching the key used by
                // logPurchaseCompleted and logPurchaseFailed, so the purchase events can be joined
                // on one parameter.
                putString("plan", productId)
            }
            analytics.logEvent("purchase_started", params)
            Log.d(TAG, "Analytics: Purchase started for $productId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to log purchase_started", e)
        }
    }

    /**
     * Track trial start.
     */
    fun logTrialStarted(context: Context, featureId: String) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            
            // The limit and type are fixed values, not derived from featureId, so every
            // trial_started event reports trial_limit=5 and trial_type="usage_limit".
            val trialLimit = 5
            val trialType = "usage_limit"
            
            val params = Bundle().apply {
                putString("feature_id", featureId)
                putString("trial_type", trialType)
                putInt("trial_limit", trialLimit)
            }
            analytics.logEvent("trial_started", params)
            Log.d(TAG, "Analytics: Trial started for $featureId (Usage Limit: $trialLimit)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to log trial_started", e)
        }
    }

    /**
     * Track successful purchase completion, with optional revenue, and update the user plan property.
     */
    fun logPurchaseCompleted(context: Context, productId: String, priceMicros: Double? = null) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                putString("plan", productId)
                // revenue and currency are only added when a price is passed; the number is put in
                // unchanged, so 4990000.0 is sent as revenue 4990000.0 with currency "USD".
                priceMicros?.let {
                    putDouble("revenue", it)
                    putString("currency", "USD")
                }
            }
            
            // Log custom event
            analytics.logEvent("purchase_completed", params)
            
            // Log standard purchase event
            analytics.logEvent("purchase", params)
            
            // Set user property
            val userPlan = when {
                // The order of checks decides overlapping ids: "premium_pro_yearly" becomes "pro"
                // because "pro" is tested first, and contains is case-sensitive, so "PRO_MONTHLY"
                // becomes "unknown".
                productId.contains("pro") -> "pro"
                productId.contains("premium") -> "premium"
                else -> "unknown"
            }
            // setUserPlan has its own try/catch, so a failure there is logged separately and does
            // not skip the debug line below.
            setUserPlan(context, userPlan)
            
            // Both events have been sent by this point; if either logEvent call throws, the user
            // plan is not set.
            Log.d(TAG, "Analytics: Purchase completed - $productId, revenue=$priceMicros")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to log purchase_completed", e)
        }
    }

    /**
     * Track purchase failure.
     */
    fun logPurchaseFailed(context: Context, productId: String, error: String) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                putString("plan", productId)
                // The error text is passed through as given, with no trimming or length handling
                // in this method.
                putString("error_message", error)
            }
            analytics.logEvent("purchase_failed", params)
            Log.d(TAG, "Analytics: Purchase failed - $productId, error=$error")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to log purchase_failed", e)
        }
    }

    /**
     * Set user plan property.
     */
    fun setUserPlan(context: Context, plan: String) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            // A user property rather than an event parameter, so Firebase attaches it to this
            // user's later events until it is set again.
            analytics.setUserProperty("user_plan", plan)
            Log.d(TAG, "Analytics: Set User Property user_plan=$plan")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set user property", e)
        }
    }

    // --- Dialog Impression Analytics ---

    /**
     * Track any dialog being shown.
     */
    fun logDialogShown(context: Context, dialogName: String) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                // dialogName is sent as given, so every caller's name becomes its own value in
                // dialog_shown reports.
                putString("dialog_name", dialogName)
            }
            analytics.logEvent("dialog_shown", params)
            Log.d(TAG, "Analytics: Dialog shown - $dialogName")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to log dialog_shown", e)
        }
    }

    // --- App Lifecycle Analytics ---

    /**
     * Track app launch events.
     */
    fun logAppLaunch(context: Context) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                putLong("timestamp", System.currentTimeMillis())
            }
            // Like the share and session-start events, this writes no debug line on success, only
            // on failure.
            analytics.logEvent("app_launch", params)
        } catch (e: Exception) {
            Log.e(TAG, "Failed logAppLaunch", e)
        }
    }
}
