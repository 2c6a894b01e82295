package com.velvalix.drawanywhere.model

import androidx.compose.ui.graphics.Color

/**
 * 파티클 자체의 데이터 클래스
 */
data class Particle(
    var x: Float,
    var y: Float,
    var vx: Float,
    var vy: Float,
    var alpha: Float = 1.0f,
    var size: Float,
    val color: Color,
    val shape: ParticleShape,
    var rotation: Float = 0f,
    var rotationSpeed: Float = 0f,
    var age: Long = 0L,
    val maxAge: Long,
    val gravity: Float = 0.5f,
    var isFireworkRocket: Boolean = false,
    var hasExploded: Boolean = false
)
