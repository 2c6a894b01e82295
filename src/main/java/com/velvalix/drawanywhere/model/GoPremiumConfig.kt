/*
 * Holds the title and subtitle text of the premium prompt, read from JSON by Gson, with English
 * defaults.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class GoPremiumConfig(
    @SerializedName("title")
    val title: String = "Go Ad Free",
    
    @SerializedName("subtitle")
    val subtitle: String = "Click here to go premium"
)
