/*
 * Holds one placed image's URI, position, scale and rotation.
 */
package com.velvalix.drawanywhere.model

import android.net.Uri
import java.util.UUID

data class ImageItem(
    val id: String = UUID.randomUUID().toString(),
    val uri: Uri,
    val x: Float,
    val y: Float,
    val scale: Float = 1.0f,
    val rotation: Float = 0.0f
)
