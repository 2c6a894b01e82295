/*
 * Maps premium timing settings from JSON; absent keys keep defaults: 10 session minutes, 43200
 * trial minutes.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PremiumSettings(
    @SerializedName("remote_session_limit_minutes") val remote_session_limit_minutes: Int = 10,
    @SerializedName("trialDurationMinutes") val trialDurationMinutes: Int = 43200
)
