package com.velvalix.drawanywhere.model

/**
 * 파티클 모양 Enum
 */
enum class ParticleShape {
    CIRCLE,
    SQUARE,
    STAR,
    BALLOON,
    MIX
}
