/*
 * Holds the landing page's text and tiles as parsed from JSON. Every parameter has a default, so
 * Kotlin generates a no-argument constructor and keys missing from the JSON keep these fallbacks.
 * Four GoPremiumConfig blocks are built with custom strings, while goPremium uses that class's own
 * defaults.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LandingPageConfig(
    @SerializedName("title") val title: String = "Welcome to DrawAnywhere",
    @SerializedName("subtitle") val subtitle: String = "Draw, create, and share your artwork anywhere on your screen",
    @SerializedName("goPremium") val goPremium: GoPremiumConfig = GoPremiumConfig(),
    @SerializedName("packageSelection") val packageSelection: GoPremiumConfig = GoPremiumConfig(
        "Choose Your Ad-Free Time",
        "Select a package to watch videos upfront"
    ),
    @SerializedName("extendAdFree") val extendAdFree: GoPremiumConfig = GoPremiumConfig(
        "Extend Ad-Free Time",
        "Watch another video to add more time"
    ),
    @SerializedName("premiumSubscriber") val premiumSubscriber: GoPremiumConfig = GoPremiumConfig(
        "Premium Subscribed",
        "Click here to check status"
    ),
    @SerializedName("proSubscriber") val proSubscriber: GoPremiumConfig = GoPremiumConfig(
        "Pro Subscribed",
        "Click here to check status"
    ),
    @SerializedName("tiles") val tiles: ArrayList<TileInfo> = arrayListOf()
)
