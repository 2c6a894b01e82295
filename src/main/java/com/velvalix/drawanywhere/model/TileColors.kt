/*
 * Optional gradient colors for the dark and light themes, read by Gson. Either one may be null.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TileColors(
    @SerializedName("dark")
    val dark: GradientColors? = null,
    @SerializedName("light")
    val light: GradientColors? = null
)
