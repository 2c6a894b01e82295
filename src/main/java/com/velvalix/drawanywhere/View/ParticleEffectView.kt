/*
 * Animates and draws short-lived particles on a transparent View. addParticles appends to a shared
 * list and invalidates. Each onDraw then advances every particle by the elapsed time, removes
 * expired ones and draws the rest. It requests another frame while any particles remain, so the
 * loop stops by itself once the list is empty. One Paint is reused for every shape, so any drawing
 * step that changes its style must set it back.
 */
package com.velvalix.drawanywhere.View

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.Log
import android.view.View

import com.velvalix.drawanywhere.model.Particle
import com.velvalix.drawanywhere.model.ParticleShape

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

import androidx.compose.ui.graphics.Color as ComposeColor

/** Custom View for rendering particle effects on Canvas */
class ParticleEffectView
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    private val particles = mutableListOf<Particle>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // This is set at construction, so the first frame can see a long gap, which onDraw clamps.
    private var lastFrameTime = System.currentTimeMillis()
    var onSizeCallback: ((Float, Float) -> Unit)? = null

    init {
        // Set transparent background
        setBackgroundColor(Color.TRANSPARENT)
        // Without this call a plain View may skip onDraw, and particles would never be updated or
        // drawn.
        setWillNotDraw(false)
    }

    fun addParticles(newParticles: List<Particle>) {
        particles.addAll(newParticles)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val currentTime = System.currentTimeMillis()
        // Capping the step keeps a stall from throwing particles far: a 250 ms gap is applied as
        // 100 ms.
        val deltaTime = (currentTime - lastFrameTime).coerceAtMost(100L)
        lastFrameTime = currentTime

        val iterator = particles.iterator()
        while (iterator.hasNext()) {
            val particle = iterator.next()

            // Update particle physics
            particle.age += deltaTime

            if (particle.age >= particle.maxAge) {
                // Removing through the iterator lets the list shrink inside the loop. An expired
                // particle is dropped without being moved or drawn this frame.
                iterator.remove()
                continue
            }

            // Physics simulation
            particle.vy += (particle.gravity * deltaTime) / 15f
            particle.vx += 0f // No horizontal force
            // The 0.96 damping is applied once per frame and is not scaled by deltaTime.
            particle.vx *= 0.96f // Air resistance
            particle.vy *= 0.96f

            // Update position
            particle.x += (particle.vx * deltaTime) / 10f
            // Velocity is in units per 10 ms, so a vy of 5 over 16 ms moves y by 8.
            particle.y += (particle.vy * deltaTime) / 10f

            // Update rotation
            particle.rotation += particle.rotationSpeed * (deltaTime / 16f)

            // Update alpha based on age
            val progress = particle.age.toFloat() / particle.maxAge
            // A particle stays opaque for the first 60% of its life, then fades linearly: at
            // progress 0.8 its alpha is (1 - 0.8) / 0.4 = 0.5.
            particle.alpha =
                    if (progress < 0.6f) {
                        1f
                    } else {
                        ((1f - progress) / 0.4f).coerceIn(0f, 1f)
                    }

            // Render particle if visible
            if (particle.alpha > 0f) {
                drawParticle(canvas, particle)
            }
        }

        if (particles.isNotEmpty()) {
            postInvalidateOnAnimation()
        }
    }

    private fun drawParticle(canvas: Canvas, particle: Particle) {
        paint.color = particle.color.toArgbColor()
        // This replaces the alpha that setting the color took from the particle's colour, so only
        // the fade alpha is drawn.
        paint.alpha = (particle.alpha * 255).toInt()

        // save and restore keep one particle's translate and rotate from carrying over to the
        // next.
        canvas.save()
        canvas.translate(particle.x, particle.y)
        canvas.rotate(particle.rotation)

        when (particle.shape) {
            ParticleShape.CIRCLE -> {
                canvas.drawCircle(0f, 0f, particle.size / 2, paint)
            }
            ParticleShape.SQUARE -> {
                val halfSize = particle.size / 2
                canvas.drawRect(-halfSize, -halfSize, halfSize, halfSize, paint)
            }
            ParticleShape.STAR -> {
                drawStar(canvas, particle.size)
            }
            ParticleShape.BALLOON -> {
                drawBalloon(canvas, particle.size)
            }
            ParticleShape.MIX -> {
                canvas.drawCircle(0f, 0f, particle.size / 2, paint)
            }
        }

        canvas.restore()
    }

    private fun drawStar(canvas: Canvas, size: Float) {
        val path = Path()
        val outerRadius = size / 2
        // With size 20, the star's tips reach radius 10 and its inner corners reach radius 4.
        val innerRadius = outerRadius / 2.5f
        val angleIncrement = (2 * PI / 5).toFloat()

        path.moveTo((outerRadius * cos(-PI / 2)).toFloat(), (outerRadius * sin(-PI / 2)).toFloat())

        // Each of the five passes adds an inner corner halfway back toward the previous tip, then
        // the next tip. The fifth tip lands on the start point.
        for (i in 1 until 6) {
            val outerAngle = -PI / 2 + i * angleIncrement
            val innerAngle = outerAngle - angleIncrement / 2

            path.lineTo(
                    (innerRadius * cos(innerAngle)).toFloat(),
                    (innerRadius * sin(innerAngle)).toFloat()
            )
            path.lineTo(
                    (outerRadius * cos(outerAngle)).toFloat(),
                    (outerRadius * sin(outerAngle)).toFloat()
            )
        }

        path.close()
        canvas.drawPath(path, paint)
    }

    private fun drawBalloon(canvas: Canvas, size: Float) {
        // The balloon hangs below the particle's origin: the oval body spans y from -1.2×size to
        // 0, and the knot and string extend beneath it.
        val balloonWidth = size
        val balloonHeight = size * 1.2f

        // Balloon body (oval)
        canvas.drawOval(
                -balloonWidth / 2,
                -balloonHeight,
                balloonWidth / 2,
                0f,
                paint
        )

        // Balloon knot (triangle)
        val knotY = size * 0.15f
        val path = Path()
        path.moveTo(0f, 0f)
        path.lineTo(-size * 0.1f, knotY)
        path.lineTo(size * 0.1f, knotY)
        path.close()
        canvas.drawPath(path, paint)

        // Balloon string
        paint.style = Paint.Style.STROKE
        // Stroke settings change the shared Paint, so the style is set back to FILL after the
        // string is drawn.
        paint.strokeWidth = size * 0.05f
        // For a particle drawn at alpha 200, the string is drawn at 120.
        paint.alpha = (paint.alpha * 0.6f).toInt() // 0.6 of the particle's alpha, so it fades too

        val stringPath = Path()
        stringPath.moveTo(0f, knotY)
        stringPath.cubicTo(
                -size * 0.2f,
                size * 0.5f,
                size * 0.2f,
                size * 0.8f,
                0f,
                balloonHeight
        )
        canvas.drawPath(stringPath, paint)

        // Reset paint style
        paint.style = Paint.Style.FILL
    }

    // Each channel read from the colour is multiplied by 255 and truncated, so 1.0 becomes 255 and
    // 0.5 becomes 127.
    private fun ComposeColor.toArgbColor(): Int {
        val a = (alpha * 255).toInt()
        val r = (red * 255).toInt()
        val g = (green * 255).toInt()
        val b = (blue * 255).toInt()
        return Color.argb(a, r, g, b)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Reports the new size in pixels, as floats.
        onSizeCallback?.invoke(w.toFloat(), h.toFloat())
        Log.d("ParticleEffectView", "Size changed: ${w}x$h")
    }
}
