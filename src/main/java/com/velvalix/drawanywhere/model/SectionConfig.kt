/*
 * Holds the host-side title and subtitle, read by Gson under the SerializedName keys, with
 * defaults.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class SectionConfig(
    @SerializedName("title") val title: String = "Share Screen",
    @SerializedName("subtitle") val subtitle: String = "Share your code to let others connect"
)
