/*
 * Holds the status texts for waiting, connected and hosting, read by Gson under the SerializedName
 * keys.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class StatusMessages(
    @SerializedName("waiting") val waiting: String = "Waiting for connection...",
    @SerializedName("connected") val connected: String = "Connected",
    @SerializedName("hostActive") val hostActive: String = "Sharing Screen"
)
