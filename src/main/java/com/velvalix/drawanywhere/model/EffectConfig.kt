/*
 * Pairs an effect type with an intensity (default 1.0) and a particle shape (default MIX).
 */
package com.velvalix.drawanywhere.model

data class EffectConfig(
    val type: EffectType,
    val intensity: Float = 1.0f,
    val shape: ParticleShape = ParticleShape.MIX
)
