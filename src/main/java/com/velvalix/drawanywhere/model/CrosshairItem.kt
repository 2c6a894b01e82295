/*
 * Holds a crosshair's changeable position and size; its color is fixed once it is built.
 */
package com.velvalix.drawanywhere.model

import android.graphics.Color

data class CrosshairItem(
    var x: Float,
    var y: Float,
    var size: Float = 80f,
    val color: Int = Color.RED
)
