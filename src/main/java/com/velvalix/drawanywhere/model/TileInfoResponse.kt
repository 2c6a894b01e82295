/*
 * Top-level JSON wrapper that holds the list of tiles under the key "tiles".
 */
package com.velvalix.drawanywhere.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

@Keep
data class TileInfoResponse(
    @SerializedName("tiles")
    val tiles: ArrayList<TileInfo>
)
