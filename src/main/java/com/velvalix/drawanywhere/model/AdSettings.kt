package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Data class representing the ad_config section.
 */
@Keep
data class AdSettings(
    @SerializedName("ads_enabled") val ads_enabled: Boolean = true,
    @SerializedName("show_banner_ads") val show_banner_ads: Boolean = true,
    @SerializedName("show_app_open_ads") val show_app_open_ads: Boolean = true,
    @SerializedName("show_ad_on_close") val show_ad_on_close: Boolean = true,
    @SerializedName("show_ad_on_disconnect") val show_ad_on_disconnect: Boolean = false,
    @SerializedName("show_ad_on_share") val show_ad_on_share: Boolean = true,
    @SerializedName("min_drawing_time_seconds") val min_drawing_time_seconds: Long = 10L,
    @SerializedName("interstitial_ad_cooldown_seconds") val interstitial_ad_cooldown_seconds: Int = 120,
    @SerializedName("app_open_ad_cool_off_hours") val app_open_ad_cool_off_hours: Int = 24,
    @SerializedName("app_open_ad_frequency_seconds") val app_open_ad_frequency_seconds: Long = 300L,
    @SerializedName("exit_offer_frequency_seconds") val exit_offer_frequency_seconds: Long = 300L,
    @SerializedName("max_ad_free_hours") val max_ad_free_hours: Int = 24,
    @SerializedName("packages") val packages: PackageConfig = PackageConfig()
)
