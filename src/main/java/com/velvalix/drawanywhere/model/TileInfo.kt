/*
 * Describes one tile read from JSON: its title and subtitle, plus an optional click URL and icon
 * name.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TileInfo(
    @SerializedName("title")
    val title: String = "",
    @SerializedName("subTitle")
    val subTitle: String = "",
    @SerializedName("clickURL")
    val clickURL: String? = null,
    @SerializedName("iconName")
    val iconName: String? = null
)
