/*
 * Holds the join-side texts for the remote screen, read from JSON by Gson under the SerializedName
 * keys.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also gives Gson a no-argument constructor.
 */
@Keep
data class RemoteSectionConfig(
    @SerializedName("title") val title: String = "Connect",
    @SerializedName("subtitle") val subtitle: String = "Enter the code to join a session",
    @SerializedName("instructionText") val instructionText: String = "Draw here to control the connected screen.\nMake sure the pencil icon is selected on the other device to see your drawing."
)
