/*
 * Holds one text label on the canvas, with a fixed id and style and an x, y position that can
 * change.
 */
package com.velvalix.drawanywhere.model

import android.graphics.Color
import java.util.UUID

data class TextItem(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    var x: Float,
    var y: Float,
    val fontSize: Float = 48f,
    val color: Int = Color.BLACK
)
