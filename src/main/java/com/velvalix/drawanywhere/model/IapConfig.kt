/*
 * Holds in-app purchase settings parsed from JSON; absent fields fall back to disabled, no
 * subscription tiers and null optional values.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class IapConfig(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("subscriptions") val subscriptions: List<SubscriptionTier> = emptyList(),
    @SerializedName("premium_features") val premium_features: PremiumFeaturesConfig? = null,
    @SerializedName("manage_subscription_url") val manage_subscription_url: String? = null
)
