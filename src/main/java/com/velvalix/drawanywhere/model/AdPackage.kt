/*
 * One package entry that Gson maps from JSON, with hours, a video count, a label and a recommended
 * flag.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AdPackage(
    @SerializedName("hours") val hours: Double,
    @SerializedName("videos") val videos: Int,
    @SerializedName("label") val label: String,
    @SerializedName("recommended") val recommended: Boolean = false
)
