package com.velvalix.drawanywhere.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Models for remotely configurable features
 */
@Keep
data class RemoteFeatureConfig(
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("tabLabel") val tabLabel: String = "Remote",
    @SerializedName("landingTitle") val landingTitle: String = "Remote Drawing",
    @SerializedName("landingSubtitle") val landingSubtitle: String = "Connect to another device to draw together",
    @SerializedName("hostSection") val hostSection: SectionConfig = SectionConfig(),
    @SerializedName("remoteSection") val remoteSection: RemoteSectionConfig = RemoteSectionConfig(),
    @SerializedName("features") val features: FeatureToggles = FeatureToggles(),
    @SerializedName("statusMessages") val statusMessages: StatusMessages = StatusMessages(),
    @SerializedName("premiumSettings") val premiumSettings: PremiumSettings = PremiumSettings()
)
