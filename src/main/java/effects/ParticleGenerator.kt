/*
 * Creates the particle list for one EffectType. Confetti, fireworks and sparkle burst outward from
 * the point in random directions and at random speeds. Balloons instead start scattered around and
 * below it and move upward. All randomness comes from the injected Random, so a seeded instance
 * gives repeatable output.
 */
package effects

import androidx.compose.ui.graphics.Color
import com.velvalix.drawanywhere.model.EffectType
import com.velvalix.drawanywhere.model.Particle
import com.velvalix.drawanywhere.model.ParticleShape
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** Builds the particles of one effect burst around (x, y) for ParticleEffectView. */
class ParticleGenerator(private val random: Random = Random.Default) {
    /**
     * Each particle picks one of these six colours uniformly.
     */
    private val palette = listOf(
        Color(0xFFE53935), Color(0xFFFDD835), Color(0xFF43A047),
        Color(0xFF1E88E5), Color(0xFF8E24AA), Color(0xFFFF7043)
    )

    fun generate(type: EffectType, x: Float, y: Float): List<Particle> = when (type) {
        // Shapes alternate by index, with even indices square, so 40 squares and 40 circles.
        EffectType.CONFETTI -> List(80) {
            // Speed lies in [15, 40) and size in [10, 20). For example, a draw of 0.5 gives a
            // speed of 27.5.
            burst(x, y, speed = 15f + random.nextFloat() * 25f, size = 10f + random.nextFloat() * 10f,
                shape = if (it % 2 == 0) ParticleShape.SQUARE else ParticleShape.CIRCLE, maxAge = 2500L, gravity = 0.5f)
        }
        // Fireworks are the largest burst at 100 particles, the fastest at speed [20, 50), and
        // live for 1800 ms.
        EffectType.FIREWORKS -> List(100) {
            burst(x, y, speed = 20f + random.nextFloat() * 30f, size = 6f + random.nextFloat() * 6f,
                shape = ParticleShape.CIRCLE, maxAge = 1800L, gravity = 0.2f)
        }
        // Sparkles are few, slow at speed [5, 15) and large at size [14, 28), with almost no
        // gravity.
        EffectType.SPARKLE -> List(40) {
            burst(x, y, speed = 5f + random.nextFloat() * 10f, size = 14f + random.nextFloat() * 14f,
                shape = ParticleShape.STAR, maxAge = 1500L, gravity = 0.05f)
        }
        // x spreads over ±200 around the point, and y lies up to 200 below it. vy in (-20, -10]
        // moves upward, and gravity is negative, unlike the bursts.
        EffectType.BALLOON -> List(15) {
            Particle(
                x = x + (random.nextFloat() - 0.5f) * 400f, y = y + random.nextFloat() * 200f,
                vx = (random.nextFloat() - 0.5f) * 4f, vy = -10f - random.nextFloat() * 10f,
                size = 50f + random.nextFloat() * 30f, color = palette[random.nextInt(palette.size)],
                shape = ParticleShape.BALLOON, maxAge = 4000L, gravity = -0.1f
            )
        }
    }

    private fun burst(x: Float, y: Float, speed: Float, size: Float, shape: ParticleShape, maxAge: Long, gravity: Float): Particle {
        // The angle is uniform in [0, 2π). For example, an angle of π/2 gives vx ≈ 0 and vy =
        // speed. rotationSpeed lies in [-10, 10).
        val angle = random.nextFloat() * 2f * Math.PI.toFloat()
        return Particle(
            x = x, y = y, vx = cos(angle) * speed, vy = sin(angle) * speed, size = size,
            color = palette[random.nextInt(palette.size)], shape = shape,
            rotationSpeed = (random.nextFloat() - 0.5f) * 20f, maxAge = maxAge, gravity = gravity
        )
    }
}
