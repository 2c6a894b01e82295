/*
 * Holds a gradient's start and end colours as hex strings, read from JSON keys by Gson.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class GradientColors(
    @SerializedName("start")
    val start: String = "#1A237E",
    
    @SerializedName("end")
    val end: String = "#0D47A1"
)
