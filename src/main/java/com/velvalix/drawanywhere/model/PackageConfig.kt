/*
 * Holds ad-package options from JSON; packages default to enabled with an empty option list.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PackageConfig(
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("options") val options: List<AdPackage> = emptyList()
)
