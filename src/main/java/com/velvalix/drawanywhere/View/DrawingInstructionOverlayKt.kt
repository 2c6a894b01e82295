/*
 * Renders an instruction card that turns back and forth between -2.0 and 2.0 through an endless
 * animation, but only while isBoardEmpty is true. drawingInstructionOverlay builds a dirty mask of
 * which inputs changed and uses bits of defaults to replace an omitted instruction with null and
 * an omitted modifier with j_2.c. When the board is not empty it registers a restart and returns
 * at once. Otherwise it builds the animation, keeps a rotation lambda in the composer, passes the
 * modifier through colour, corner-16 and padding calls, and emits a box that holds the text. Both
 * paths end by giving restartComposer.l() a lambda that calls the function again with changed or
 * 1.
 */
package com.velvalix.drawanywhere.View

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.e0_2
import androidx.compose.animation.core.h_2
import androidx.compose.animation.core.k0_2
import androidx.compose.animation.core.l0_2
import androidx.compose.animation.core.w0_2
import androidx.compose.foundation.layout.d_2
import androidx.compose.material3.k2_2
import androidx.compose.material3.q0_2
import androidx.compose.runtime.j2_2
import androidx.compose.runtime.m_2
import androidx.compose.runtime.y3_2
import androidx.compose.ui.graphics.b_2
import androidx.compose.ui.graphics.c_2
import androidx.compose.ui.j_2
import u0.w1_2

/**
 * Overlay with a drawing instruction on a rounded, bordered card that rocks back and forth.
 * Nothing is shown while [isBoardEmpty] is false.
 */
fun drawingInstructionOverlay(
    isBoardEmpty: Boolean,
    instruction: String?,
    modifier: j_2?,
    composer: m_2,
    changed: Int,
    defaults: Int,
) {
    // dirty starts as changed and gains two bits per parameter: 4 or 2 for isBoardEmpty, 32 or 16
    // (or 0x30) for instruction, and 256 or 128 (or 0x180) for modifier.
    var dirty = changed
    val restartComposer = composer.h(1306159728)
    if (changed and 6 == 0) {
        dirty = (if (restartComposer.a(isBoardEmpty)) 4 else 2) or changed
    }
    // Bit 2 of defaults marks instruction as omitted; dirty then gets 0x30 and text is set to null
    // further down. For example, defaults = 6 sets both this bit and the modifier bit.
    val instructionDefault = defaults and 2
    var text = instruction
    if (instructionDefault != 0) {
        dirty = dirty or 0x30
    } else if (changed and 0x30 == 0) {
        dirty = dirty or (if (restartComposer.T(instruction)) 32 else 16)
    }
    val modifierDefault = defaults and 4
    var cardModifier = modifier
    // Bit 4 of defaults marks modifier as omitted; dirty gets 0x180 and cardModifier becomes j_2.c
    // before it is used.
    if (modifierDefault != 0) {
        dirty = dirty or 0x180
    } else if (changed and 0x180 == 0) {
        dirty = dirty or (if (restartComposer.T(modifier)) 256 else 128)
    }
    if (dirty and 0x93 == 146 && restartComposer.j()) {
        restartComposer.K()
    } else {
        // Defaults are applied only here, after the dirty checks, so T and a were given the
        // caller's raw arguments.
        if (instructionDefault != 0) {
            text = null
        }
        if (modifierDefault != 0) {
            cardModifier = j_2.c
        }
        if (androidx.compose.runtime.p_2.H()) {
            androidx.compose.runtime.p_2.Q(
                1306159728,
                dirty,
                -1,
                "com.velvalix.drawanywhere.View.DrawingInstructionOverlay (DrawingInstructionOverlay.kt:25)"
            )
        }
        // The P call is made here because the one at the end is skipped on this path, and the
        // restart lambda captures the resolved text and modifier.
        if (!isBoardEmpty) {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
            val scope = restartComposer.l()
            if (scope != null) {
                val restartText = text
                val restartModifier = cardModifier
                // The restart calls this same function with the same isBoardEmpty, j2_2.a(changed
                // or 1) and the original defaults.
                scope.a { nextComposer: m_2, _: Int ->
                    drawingInstructionOverlay(isBoardEmpty, restartText, restartModifier, nextComposer, j2_2.a(changed or 1), defaults)
                }
            }
            // Returning here skips the registration at the bottom, so only one restart is
            // registered on this path.
            return
        }
        val shakeTransition = l0_2.c(
            "instructionShake",
            restartComposer,
            6,
            0,
        )
        // The value runs from -2.0 to 2.0 with h_2.l(150, ...) and w0_2.Reverse, labelled
        // shakeRotation; the transition above is labelled instructionShake.
        val shakeRotation = l0_2.a(
            shakeTransition,
            -2.0f,
            2.0f,
            h_2.e(
                h_2.l(150, 0, e0_2.e(), 2, null),
                w0_2.Reverse,
                0L,
                4,
                null,
            ),
            "shakeRotation",
            restartComposer,
            InfiniteTransition.f or 0x6180 or (k0_2.d shl 9),
            0,
        )
        // The lambda is rebuilt and stored with t when T reports that shakeRotation changed or the
        // slot still holds m_2.a.a(); otherwise the stored one is reused. It reads
        // shakeRotation.value when it is invoked, not when it is built.
        val rotationChanged = restartComposer.T(shakeRotation)
        var applyRotation = restartComposer.B()
        if (rotationChanged || applyRotation == m_2.a.a()) {
            applyRotation = { layer: c_2 -> layer.i(shakeRotation.value) }
            restartComposer.t(applyRotation)
        }
        // When defaults bit 4 is set, cardModifier is never null at this point, because it was
        // replaced with j_2.c above.
        val rotatedModifier = b_2.a(cardModifier!!, applyRotation as (c_2) -> Unit)
        val theme = q0_2.a
        val themeKey = q0_2.b
        // The card colour is the theme's U() passed through w1_2.m with 0.9; the outline further
        // down uses B() with 0.2 in the same way.
        val cardColor = w1_2.m(theme.a(restartComposer, themeKey).U(), 0.9f, 0.0f, 0.0f, 0.0f, 14, null)
        val corner = 16f
        // The same corner value of 16 is used for both y.g_2.c shapes and as the second padding
        // value, after 24.
        val boxModifier = androidx.compose.foundation.layout.l0_2.j(
            androidx.compose.foundation.j_2.f(
                androidx.compose.foundation.c_2.c(
                    rotatedModifier,
                    cardColor,
                    y.g_2.c(b2.h_2.k(corner)),
                ),
                b2.h_2.k(1f),
                w1_2.m(theme.a(restartComposer, themeKey).B(), 0.2f, 0.0f, 0.0f, 0.0f, 14, null),
                y.g_2.c(b2.h_2.k(corner)),
            ),
            b2.h_2.k(24f),
            b2.h_2.k(corner),
        )
        val boxPolicy = d_2.h(androidx.compose.ui.c_2.a.o(), false)
        val boxHash = androidx.compose.runtime.j_2.a(restartComposer, 0)
        val boxLocals = restartComposer.q()
        val materializedModifier = androidx.compose.ui.h_2.e(restartComposer, boxModifier)
        val node = j1.g_2.s
        val boxFactory = node.a()
        // Emit the box layout node holding the text
        if (restartComposer.k() == null) {
            androidx.compose.runtime.j_2.c()
        }
        restartComposer.G()
        if (restartComposer.f()) {
            restartComposer.s(boxFactory)
        } else {
            restartComposer.r()
        }
        val boxUpdater = y3_2.a(restartComposer)
        y3_2.b(boxUpdater, boxPolicy, node.e())
        y3_2.b(boxUpdater, boxLocals, node.g())
        val boxSetHash = node.b()
        // The hash is written only when f() is true or B() differs from boxHash.
        if (boxUpdater.f() || boxUpdater.B() != boxHash) {
            boxUpdater.t(boxHash)
            boxUpdater.o(boxHash, boxSetHash)
        }
        y3_2.b(boxUpdater, materializedModifier, node.f())
        val boxScope = androidx.compose.foundation.layout.g_2.a
        // A null instruction, whether passed in or left to its default, shows this fixed English
        // fallback.
        val shownText = text ?: "Start moving finger here to draw"
        val style = theme.c(restartComposer, themeKey).n()
        k2_2.b(
            shownText,
            null,
            theme.a(restartComposer, themeKey).B(),
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            style,
            restartComposer,
            0,
            0,
            65530,
        )
        // Closes the box opened by G above; the text is its only child.
        restartComposer.v()
        if (androidx.compose.runtime.p_2.H()) {
            androidx.compose.runtime.p_2.P()
        }
    }
    // Without a scope from l() the function simply returns; otherwise the restart captures the
    // resolved text and modifier, as on the early-exit path.
    val scope = restartComposer.l() ?: return
    val restartText = text
    val restartModifier = cardModifier
    scope.a { nextComposer: m_2, _: Int ->
        drawingInstructionOverlay(isBoardEmpty, restartText, restartModifier, nextComposer, j2_2.a(changed or 1), defaults)
    }
}
