/*
 * Settings for a what's-new notice: a maxVersion number, a title, an enabled flag and a list of
 * feature entries.
 */
package com.velvalix.drawanywhere.model

import com.google.gson.annotations.SerializedName

data class WhatsNewConfig(
    @SerializedName("maxVersion")
    val maxVersion: Int = 0,
    val title: String = "",
    val enabled: Boolean = true,
    val features: List<WhatsNewFeature> = emptyList()
)
