/*
 * Describes a forced-update rule that Gson reads from JSON: off by default, with a minimum version
 * string, an optional build number, a message and a store link.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ForceUpdate(
    @SerializedName("enabled")
    val enabled: Boolean = false,
    
    @SerializedName("minRequiredVersion")
    val minRequiredVersion: String = "1.0.0",
    
    @SerializedName("minRequiredBuildNumber")
    val minRequiredBuildNumber: Int? = null,
    
    @SerializedName("message")
    val message: String = "",
    
    @SerializedName("playStoreUrl")
    val playStoreUrl: String = ""
)
