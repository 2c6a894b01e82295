/*
 * Maps premium-feature JSON by serialized key; since every parameter has a default, keys absent
 * from the JSON keep their defaults, such as a trial of 168.0 hours.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PremiumFeaturesConfig(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("features") val features: List<String> = emptyList(),
    @SerializedName("trial_duration_hours") val trial_duration_hours: Double = 168.0,
    @SerializedName("trial_usage_limits") val trial_usage_limits: Map<String, Int> = emptyMap()
)
