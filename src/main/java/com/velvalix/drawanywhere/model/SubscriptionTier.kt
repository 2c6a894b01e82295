/*
 * Describes one subscription offer read from JSON by Gson: its product and billing identifiers, an
 * enabled flag, the paywall texts, the benefit and feature lists, and an optional link for
 * managing the subscription.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SubscriptionTier(
    @SerializedName("product_id")
    val product_id: String = "",
    
    @SerializedName("billing_period")
    val billing_period: String = "",
    
    @SerializedName("enabled")
    val enabled: Boolean = true,
    
    @SerializedName("title")
    val title: String = "",
    
    @SerializedName("subtitle")
    val subtitle: String = "",
    
    @SerializedName("badge")
    val badge: String? = null,
    
    @SerializedName("price_label")
    val price_label: String? = null,
    
    @SerializedName("benefits")
    val benefits: List<String> = emptyList(),
    
    @SerializedName("cta_button")
    val cta_button: String = "Subscribe",
    
    @SerializedName("legal_text")
    val legal_text: String = "Auto-renews. Cancel anytime.",

    @SerializedName("manage_subscription_url")
    val manage_subscription_url: String? = null,
    
    @SerializedName("features")
    val features: List<String> = emptyList(),
    
    @SerializedName("trial_duration_hours")
    val trial_duration_hours: Double = 168.0
)
