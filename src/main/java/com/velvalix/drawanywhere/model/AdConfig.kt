/*
 * Holds the ad settings and in-app purchase sections that Gson reads from JSON.
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AdConfig(
    @SerializedName("ad_config") val ad_config: AdSettings = AdSettings(),
    @SerializedName("iap") val iap: IapConfig = IapConfig()
)
