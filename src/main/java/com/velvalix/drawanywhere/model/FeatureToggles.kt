package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

// Data classes for config
@Keep
data class FeatureToggles(
    @SerializedName("enableQrCode")
    val enableQrCode: Boolean = true,
    
    @SerializedName("enableShareCode")
    val enableShareCode: Boolean = true
)
