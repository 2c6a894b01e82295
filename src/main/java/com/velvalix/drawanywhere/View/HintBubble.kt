/*
 * Draws a rounded, slightly transparent card that keeps wobbling to draw the eye to the drawing
 * hint. An infinite transition produces a rotation value, and the graphics layer reads it every
 * frame, so the shake does not recompose the card's content.
 */
package com.velvalix.drawanywhere.View

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * The drawing hint: while show is true, a gently shaking card saying where to start drawing
 * (text replaces the default wording).
 */
@Composable
fun HintBubble(show: Boolean, text: String? = null, modifier: Modifier = Modifier) {
    // Because this returns before the transition is remembered, hiding the bubble discards the
    // animation, and showing it again starts it afresh.
    if (!show) return
    val shake = rememberInfiniteTransition(label = "instructionShake")
    // The angle swings from -2 to 2 degrees in 150 ms and back in reverse, so one full shake takes
    // 300 ms.
    val rotation = shake.animateFloat(
        -2.0f, 2.0f,
        infiniteRepeatable(tween(150, easing = LinearEasing), RepeatMode.Reverse),
        label = "shakeRotation"
    )
    val shape = RoundedCornerShape(16.dp)
    // Order matters here. The rotation comes first, so the background, border and padded text all
    // tilt together as one card.
    Box(
        modifier
            .graphicsLayer { rotationZ = rotation.value }
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.9f), shape)
            .border(1.dp, MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f), shape)
            .padding(horizontal = 24.dp, vertical = 16.dp)
    ) {
        Text(
            text ?: "Start moving finger here to draw",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
