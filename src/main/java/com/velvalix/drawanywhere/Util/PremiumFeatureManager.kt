package com.velvalix.drawanywhere.Util

import android.content.Context
import android.util.Log

/**
 * Manages premium feature access, integrating with AdConfigManager and AdFreeManager
 * Supports trial mode with limited usage before paywall
 */

object PremiumFeatureManager {

    // Pro features - advanced tools
    private val PRO_FEATURES = setOf(
        "text_tool",
        "grid_tool",
        "crosshair_tool",
        "ruler_tool",
        "fading_ink",
        "fibonacci_tool",
        "highlighter_tool",
        "blur_tool",
        "advanced_brushes",
        "effect_fireworks",
        "effect_sparkle",
        "effect_balloon",
        "image_import"
    )

    // Default trial limit per feature (successful invocations)
     private const val DEFAULT_TRIAL_LIMIT = 5

    /**
     * Check if a feature can be used (returns false only when not subscribed and the trial is used up)
      * Pro features need an active pro_monthly subscription; a premium (non-pro) one is not enough.
     */
    fun canUseFeature(
        context: Context,
        featureId: String,
        premiumStatus: AdFreeManager.AdFreeMode,
        activeSubscriptionIds: Set<String>
    ): Boolean {
        // If premium features are disabled globally, allow unconditional access
        if (!AdConfigManager.isPremiumFeaturesEnabled()) return true

        // If feature is not controlled by PREMIUM feature flags, always allow
        if (!AdConfigManager.hasFeature(featureId)) return true

        // Subscription check: Pro check only grants access if pro_monthly is active
        val hasAccess = if (isProFeature(featureId)) {
            // For Pro features only "pro_monthly" counts and premiumStatus is ignored, so a
            // Premium subscriber still goes through the trial below.
            activeSubscriptionIds.contains("pro_monthly") // Only Pro gets Pro features
        } else {
            // Non-Pro features open for any status other than FREE.
            premiumStatus != AdFreeManager.AdFreeMode.FREE // Premium or Pro gets others
        }

        if (hasAccess) return true

        // If not subscribed, check if still within trial limits
        val usageCount = FirebaseTrialManager.getUsageCount(featureId)
        val tryLimit = getTryLimit(featureId)
        // Usage below the limit allows one more use. With a limit of 5, counts 0 to 4 pass and 5
        // blocks. The global switch and the feature flag are checked first, so unflagged features
        // never need a trial.
        return usageCount < tryLimit
    }

    /**
     * Returns true if feature is premium-controlled and user is not paying.
     * When true, UI should show a paywall entry point.
     */
    fun shouldShowPaywall(
        context: Context,
        featureId: String,
        premiumStatus: AdFreeManager.AdFreeMode,
        activeSubscriptionIds: Set<String>
    ): Boolean {
        // Controlled by premium remote config and not subscribed -> show paywall
        if (!AdConfigManager.hasFeature(featureId)) return false

        // Unlike canUseFeature, this ignores the global premium switch and the trial count. A
        // flagged feature shows the paywall entry even while tries remain.
        val hasAccess = if (isProFeature(featureId)) {
            activeSubscriptionIds.contains("pro_monthly")
        } else {
            premiumStatus != AdFreeManager.AdFreeMode.FREE
        }

        return !hasAccess
    }

    /**
     * Check if a feature requires Pro subscription
     */
    fun isProFeature(featureId: String): Boolean = PRO_FEATURES.contains(featureId)

    /**
     * Check if feature has trial remaining (usage < trialTries) and requires paywall
     */
    fun hasTrialRemaining(
        context: Context,
        featureId: String,
        premiumStatus: AdFreeManager.AdFreeMode,
        activeSubscriptionIds: Set<String>
    ): Boolean {
        // If user has access (Pro or Premium), they have an "infinite" trial essentially
        val hasAccess = if (isProFeature(featureId)) {
            activeSubscriptionIds.contains("pro_monthly")
        } else {
            premiumStatus != AdFreeManager.AdFreeMode.FREE
        }

        // Subscribers get false here, the same answer as an exhausted trial, so callers must check
        // access separately. The feature flag is not consulted.
        if (hasAccess) return false // No need for trial remaining indicator if subscribed

        val usageCount = FirebaseTrialManager.getUsageCount(featureId)
        val tryLimit = getTryLimit(featureId)
        return usageCount < tryLimit
    }

    /**
     * Get the trial limit (successful invocations) for the feature
     */
    private fun getTryLimit(featureId: String): Int {
        // First check the configured trial limit
        val topLevelLimit = AdConfigManager.getTrialLimit(featureId)
        // A configured limit always wins, even 0, which leaves no trial at all. Without one,
        // advanced_brushes gets 15 and every other feature gets 5.
        if (topLevelLimit != null) return topLevelLimit

        // Second special case for advanced_brushes if not specified yet
        if (featureId == "advanced_brushes") return 15

        // Default limit
        return DEFAULT_TRIAL_LIMIT
    }

    /**
     * Get a human-readable message for why a feature is locked
     */
    fun getLockedFeatureMessage(featureId: String): String {
        // Premium tier messages
        val premiumMessages = mapOf(
            "gradient_brush" to "Gradient brushes are a Premium feature",
            "layer_support" to "Layer support is a Premium feature",
            "unlimited_colors" to "Get unlimited colors with Premium",
            "pattern_fill" to "Pattern fills require Premium subscription",
            "unlimited_undo" to "Unlimited undo history with Premium",
            "advanced_shapes" to "Unlock advanced shapes with Premium",
            "precision_tools" to "Precision tools require Premium",
            "export_svg" to "Export to SVG with Premium subscription",
            "export_pdf" to "Export to PDF with Premium subscription",
            "animation_tools" to "Animation tools available with Premium",
            "cloud_sync" to "Cloud sync is available with Premium"
        )

        // Pro tier messages
        val proMessages = mapOf(
            "grid_tool" to "Grid Overlay requires Pro subscription",
            "ruler_tool" to "Ruler is a Pro feature",
            "crosshair_tool" to "Crosshair is a Pro feature",
            "text_tool" to "Text Tool is available with Pro",
            "fibonacci_tool" to "Fibonacci is a Pro feature",
            "image_import" to "Image Import is a Pro feature",
            "laser_tool" to "Laser Pointer is a Pro feature",
            "effect_fireworks" to "Fireworks are a Pro feature",
            "effect_sparkle" to "Sparkles are a Pro feature",
            "effect_balloon" to "Balloons are a Pro feature",
            "fading_ink" to "Fading Ink is a Pro feature",
            "advanced_brushes" to "Advanced Brushes are a Pro feature"
        )

        // Check Pro messages first
        proMessages[featureId]?.let { return it }

        // Then Premium messages
        premiumMessages[featureId]?.let { return it }

        // Generic message for other premium features
        return "This feature requires Premium subscription"
    }



    /**
     * Get remaining tries message for a feature
     */
    fun getRemainingTriesMessage(featureId: String): String {
        val usageCount = FirebaseTrialManager.getUsageCount(featureId)
        val tryLimit = getTryLimit(featureId)
        // Usage past the limit would give a negative number. Clamping shows "0 tries remaining"
        // instead, e.g. with a limit of 5 and 7 uses.
        val remaining = (tryLimit - usageCount).coerceAtLeast(0)
        return "$remaining tries remaining"
    }

    /**
     * Record feature usage
     */
    fun recordUsage(context: Context, featureId: String) {
        // Check whether the feature is a Pro or a Premium feature
        val isProFeature = PRO_FEATURES.contains(featureId)
        // Any id outside PRO_FEATURES counts as Premium here, including ids the remote flags do
        // not control.
        val isPremiumFeature = !isProFeature

        // Usage is counted only while the user lacks the needed tier. This asks AdFreeManager
        // directly rather than using the subscription ids the check methods take.
        if ((isProFeature && !com.velvalix.drawanywhere.Util.AdFreeManager.getInstance(context)
                .isPro()) ||
            (isPremiumFeature && !com.velvalix.drawanywhere.Util.AdFreeManager.getInstance(context)
                .isPremium())
        ) {
            // User is in trial mode, increment usage counter and log start if new
            val newCount = FirebaseTrialManager.recordUsage(context, featureId)
            Log.d("PremiumFeatureManager", "recordUsage: Incremented usage for $featureId to $newCount")
            // A new count of 1 marks the first recorded use, so the trial-start event is logged
            // once per counter run.
            if (newCount == 1) {
                com.velvalix.drawanywhere.Util.ConversionAnalytics.logTrialStarted(context, featureId)
            }
        }
    }

    /**
     * Mark feature usage and record local start time
     */
    fun trackFeatureUse(context: Context, featureId: String) {
        // Sync runs before the start time is recorded. The trial-start event fires only if
        // getStartTime still returns 0 after both steps.
        FirebaseTrialManager.syncFeatureFromServer(context, featureId)
        FirebaseTrialManager.recordStartTime(context, featureId)

        // Check for analytics
        val startTime = FirebaseTrialManager.getStartTime(featureId)
        if (startTime == 0L) {
            com.velvalix.drawanywhere.Util.ConversionAnalytics.logTrialStarted(context, featureId)
        }
    }

    /**
     * Reset all feature usage
     */
    fun resetAllFeatureUsage(context: Context) {
        // Only Pro features are synced here; ids outside PRO_FEATURES are not touched.
        val keys = PRO_FEATURES
        for (featureId in keys) {
            FirebaseTrialManager.syncFeatureFromServer(context, featureId)
        }
    }
}
