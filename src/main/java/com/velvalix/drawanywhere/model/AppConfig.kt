/*
 * Holds app-wide settings that Gson maps from JSON.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, which yields
 * an empty tile list.
 */
@Keep
data class AppConfig(
    @SerializedName("forceUpdate") val forceUpdate: ForceUpdate = ForceUpdate(),
    @SerializedName("tiles") val tiles: ArrayList<TileInfo> = arrayListOf(),
    @SerializedName("goPremium") val goPremium: GoPremiumConfig = GoPremiumConfig()
)
