/*
 * Places one emoji string at a changeable position, scale and rotation.
 */
package com.velvalix.drawanywhere.model

data class EmojiItem(
    val emoji: String,
    var x: Float,
    var y: Float,
    var scale: Float = 1.0f,
    var rotation: Float = 0.0f
)
