/*
 * Defines five composable lambdas, each built once through c_2.c with a fixed integer key and kept
 * in a val of BottomSheetViewSingletons. Three of them take a w0_2 receiver and render one
 * resource string each: end_session, watch_video and cancel. The fourth, on a layout m_2 receiver,
 * builds a status row from RemoteSessionManager: a countdown when remainingSeconds holds a number,
 * the live_session text otherwise, then a button that calls RemoteSessionManager.disconnect and
 * uses lambda_1494091282 as its content. The fifth, of type p_2, takes only composer and changed
 * and passes a close string and an 18-unit modifier to o0_2.b.
 */
package com.velvalix.drawanywhere.View

import androidx.compose.foundation.layout.a1_2
import androidx.compose.foundation.layout.b_2
import androidx.compose.foundation.layout.d_2
import androidx.compose.foundation.layout.l0_2
import androidx.compose.foundation.layout.w0_2
import androidx.compose.foundation.layout.x0_2
import androidx.compose.foundation.layout.y0_2
import androidx.compose.material3.i_2
import androidx.compose.material3.k2_2
import androidx.compose.material3.q0_2
import androidx.compose.runtime.k3_2
import androidx.compose.runtime.m_2
import androidx.compose.runtime.y3_2
import androidx.compose.ui.j_2
import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.remote.RemoteSessionManager
import gg.p_2
import gg.q_2
import m0.c_2
import u0.w1_2
import u0.y1_2

/**
 * Being a Kotlin object, its vals are initialized once, in declaration order, on first access, so
 * lambda_1494091282 already exists when the status row refers to it.
 */
internal object BottomSheetViewSingletons {
    // ── BottomSheetViewKt composable lambdas ──────────────────────────────────
    val lambda_1494091282: q_2<w0_2, m_2, Int, Unit> = c_2.c(1494091282, false) { it: w0_2, composer: m_2, changed: Int ->
        if (changed and 0x11 == 16 && composer.j()) {
            composer.K()
        } else {
            // The Q call here and the P call at the end both sit behind p_2.H(), and the same
            // pairing repeats in every lambda of this object.
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    1494091282,
                    changed,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$BottomSheetViewKt.lambda$1494091282.<anonymous> (BottomSheetView.kt:1254)",
                )
            }
            // The label comes from the app's string resources through n1.g_2.a, so translations
            // follow R.string.end_session; the style is the .l() entry of the q0_2 theme lookup.
            val label = n1.g_2.a(R.string.end_session, composer, 6)
            val style = q0_2.a.c(composer, q0_2.b).l()
            // Only the label, the weight from m_2.B.a() and the style are set; every other slot is
            // null, 0 or false.
            k2_2.b(
                label,
                null,
                0L,
                0L,
                null,
                androidx.compose.ui.text.font.m_2.B.a(),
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
                composer,
                196608,
                0,
                65502,
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }

    val lambda_1614305214: q_2<androidx.compose.foundation.layout.m_2, m_2, Int, Unit> =
        c_2.c(1614305214, false) { it: androidx.compose.foundation.layout.m_2, composer: m_2, changed: Int ->
            if (changed and 0x11 == 16 && composer.j()) {
                composer.K()
            } else {
                if (androidx.compose.runtime.p_2.H()) {
                    androidx.compose.runtime.p_2.Q(
                        1614305214,
                        changed,
                        -1,
                        "com.velvalix.drawanywhere.View.ComposableSingletons\$BottomSheetViewKt.lambda$1614305214.<anonymous> (BottomSheetView.kt:1199)",
                    )
                }
                // j_2.c is the base modifier that every child modifier in this lambda starts from.
                val modifier2 = j_2.c
                // Reused below as the first content padding of the button, so changing it moves
                // the row edges and the button text together.
                val horizontalPadding = 12f
                // y0_2.f is applied to the base first, then l0_2.j with 12 and 6 from b2.h_2.k.
                val modifier3 = l0_2.j(
                    y0_2.f(modifier2, 0.0f, 1, null),
                    b2.h_2.k(horizontalPadding),
                    b2.h_2.k(6f),
                )
                val arrangements = b_2.a
                val rowArrangement = arrangements.d()
                val alignments = androidx.compose.ui.c_2.a
                val rowPolicy = androidx.compose.foundation.layout.u0_2.b(rowArrangement, alignments.i(), composer, 54)
                val rowHash = androidx.compose.runtime.j_2.a(composer, 0)
                val rowLocals = composer.q()
                val rowModifier = androidx.compose.ui.h_2.e(composer, modifier3)
                val node = j1.g_2.s
                val rowFactory = node.a()
                // Emit the outer row layout node
                if (composer.k() == null) {
                    androidx.compose.runtime.j_2.c()
                }
                // Each G opens a node that a later v closes: the first v below closes the inner
                // row and the second closes this outer row, so the closings must stay in the
                // reverse order of the openings.
                composer.G()
                // composer.f() chooses between s with the factory and r; in both cases the updater
                // calls that follow run on the node.
                if (composer.f()) {
                    composer.s(rowFactory)
                } else {
                    composer.r()
                }
                val rowUpdater = y3_2.a(composer)
                y3_2.b(rowUpdater, rowPolicy, node.e())
                y3_2.b(rowUpdater, rowLocals, node.g())
                val rowSetHash = node.b()
                // The hash is written only when rowUpdater.f() is true or B() differs from
                // rowHash, so an unchanged hash skips t and o.
                if (rowUpdater.f() || rowUpdater.B() != rowHash) {
                    rowUpdater.t(rowHash)
                    rowUpdater.o(rowHash, rowSetHash)
                }
                // The modifier goes in last, after policy, locals and hash, in the same order used
                // for the inner row.
                y3_2.b(rowUpdater, rowModifier, node.f())
                val rowScope = x0_2.a
                val innerAlignment = alignments.i()
                // The inner row uses arrangements.f() rather than d(), with the same alignment and
                // 48 instead of 54 as the flag.
                val innerPolicy = androidx.compose.foundation.layout.u0_2.b(arrangements.f(), innerAlignment, composer, 48)
                val innerHash = androidx.compose.runtime.j_2.a(composer, 0)
                val innerLocals = composer.q()
                val innerModifier = androidx.compose.ui.h_2.e(composer, modifier2)
                val innerFactory = node.a()
                // Emit the inner row holding the status dot and text
                if (composer.k() == null) {
                    androidx.compose.runtime.j_2.c()
                }
                composer.G()
                if (composer.f()) {
                    composer.s(innerFactory)
                } else {
                    composer.r()
                }
                val innerUpdater = y3_2.a(composer)
                y3_2.b(innerUpdater, innerPolicy, node.e())
                y3_2.b(innerUpdater, innerLocals, node.g())
                val innerSetHash = node.b()
                if (innerUpdater.f() || innerUpdater.B() != innerHash) {
                    innerUpdater.t(innerHash)
                    innerUpdater.o(innerHash, innerSetHash)
                }
                y3_2.b(innerUpdater, innerModifier, node.f())
                // Both flows are read through k3_2.b(...).value; only remainingSeconds decides
                // which text branch runs below.
                val sessionManager = RemoteSessionManager
                val value = k3_2.b(sessionManager.sessionState, null, composer, 0, 1).value
                val value2: Int? = k3_2.b(sessionManager.remainingSeconds, null, composer, 0, 1).value
                // A 10-unit box is filled with colors.e() in shape y.g_2.f() and emitted by d_2.a
                // before the text.
                val modifier5 = y0_2.m(modifier2, b2.h_2.k(10f))
                val colors = w1_2.b
                d_2.a(
                    androidx.compose.foundation.c_2.c(
                        modifier5,
                        colors.e(),
                        y.g_2.f(),
                    ),
                    composer,
                    0,
                )
                // a1_2.a with an 8-unit y0_2.r modifier is placed between the box and the text.
                a1_2.a(
                    y0_2.r(modifier2, b2.h_2.k(8f)),
                    composer,
                    6,
                )
                // A null remainingSeconds selects the live_session text; any number, zero
                // included, selects the countdown.
                if (value2 != null) {
                    // Each branch opens with U under its own key and closes with O, so the two
                    // branches never share slots.
                    composer.U(2055714104)
                    // Whole minutes and leftover seconds, each padded to two digits: 125 gives
                    // 02:05, 59 gives 00:59 and 3600 gives 60:00, since minutes are not wrapped
                    // into hours.
                    val clock = String.format("%02d:%02d", value2 / 60, value2 % 60)
                    // The suffix is a fixed English literal, unlike the live branch, whose text
                    // comes from R.string.live_session.
                    val remainingText = clock + " remaining"
                    val style = q0_2.a.c(composer, q0_2.b).j()
                    val fontWeight = androidx.compose.ui.text.font.m_2.B.a()
                    // The color literal matches the live branch and the button content color; this
                    // branch styles with .j() and the live one with .k().
                    k2_2.b(
                        remainingText,
                        null,
                        y1_2.d(4290321436L),
                        0L,
                        null,
                        fontWeight,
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
                        composer,
                        196992,
                        0,
                        65498,
                    )
                    composer.O()
                } else {
                    composer.U(2056346163)
                    val liveText = n1.g_2.a(R.string.live_session, composer, 6)
                    val style = q0_2.a.c(composer, q0_2.b).k()
                    val fontWeight = androidx.compose.ui.text.font.m_2.B.a()
                    k2_2.b(
                        liveText,
                        null,
                        y1_2.d(4290321436L),
                        0L,
                        null,
                        fontWeight,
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
                        composer,
                        196992,
                        0,
                        65498,
                    )
                    composer.O()
                }
                // Closes the inner row, so the button that follows is a sibling of that row inside
                // the outer row.
                composer.v()
                val buttonPadding = 0f
                // l0_2.b receives 12 and 0, that is, the padding shared with the outer row and
                // buttonPadding.
                val contentPadding = l0_2.b(b2.h_2.k(horizontalPadding), b2.h_2.k(buttonPadding))
                // The button modifier is the base passed through y0_2.g with 32.
                val buttonModifier = y0_2.g(modifier2, b2.h_2.k(32f))
                val buttonDefaults = i_2.a
                val containerColor = colors.h()
                val contentColor = y1_2.d(4290321436L)
                val defaultsFlags = i_2.o
                // Both flag arguments come from i_2.o: shifted left by 12 and combined with 0x36
                // for the colors call, shifted by 15 and combined with 6 for the elevation call.
                val buttonColors = buttonDefaults.b(containerColor, contentColor, 0L, 0L, composer, defaultsFlags shl 12 or 0x36, 12)
                // buttonPadding (0) is reused as the first elevation argument, and the other four
                // are 0.0f as well.
                val elevation = buttonDefaults.c(b2.h_2.k(buttonPadding), 0.0f, 0.0f, 0.0f, 0.0f, composer, defaultsFlags shl 15 or 6, 30)
                // The click lambda is kept in the composer slot: on the first pass B() returns
                // m_2.a.a(), so a new lambda is made and saved with t, and later passes read back
                // the saved one.
                var onEndSession = composer.B()
                if (onEndSession == m_2.a.a()) {
                    onEndSession = { RemoteSessionManager.disconnect() }
                    composer.t(onEndSession)
                }
                // A click ends the session through RemoteSessionManager.disconnect, and the
                // content slot gets lambda_1494091282, which holds the end_session label.
                androidx.compose.material3.j_2.a(
                    onEndSession as () -> Unit,
                    buttonModifier,
                    false,
                    null,
                    buttonColors,
                    elevation,
                    null,
                    contentPadding,
                    null,
                    lambda_1494091282,
                    composer,
                    817889334,
                    332,
                )
                // Closes the outer row, the first node opened in this lambda.
                composer.v()
                if (androidx.compose.runtime.p_2.H()) {
                    androidx.compose.runtime.p_2.P()
                }
            }
        }

    val lambda_342319336: q_2<w0_2, m_2, Int, Unit> = c_2.c(342319336, false) { it: w0_2, composer: m_2, changed: Int ->
        if (changed and 0x11 == 16 && composer.j()) {
            composer.K()
        } else {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    342319336,
                    changed,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$BottomSheetViewKt.lambda$342319336.<anonymous> (BottomSheetView.kt:1425)",
                )
            }
            // Only the watch_video string is passed, with no weight or style; every other slot
            // stays null, 0 or false, and 131070 is the last flag.
            k2_2.b(
                n1.g_2.a(R.string.watch_video, composer, 6),
                null,
                0L,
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
                null,
                composer,
                0,
                0,
                131070,
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }

    val lambda_1865072022: q_2<w0_2, m_2, Int, Unit> = c_2.c(-1865072022, false) { it: w0_2, composer: m_2, changed: Int ->
        if (changed and 0x11 == 16 && composer.j()) {
            composer.K()
        } else {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    -1865072022,
                    changed,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$BottomSheetViewKt.lambda$-1865072022.<anonymous> (BottomSheetView.kt:1434)",
                )
            }
            // Same call as in the watch_video lambda, with R.string.cancel as the text.
            k2_2.b(
                n1.g_2.a(R.string.cancel, composer, 6),
                null,
                0L,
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
                null,
                composer,
                0,
                0,
                131070,
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }

    /**
     * Unlike the other four, this lambda has no receiver, only composer and changed.
     */
    val lambda_n1201512510: p_2<m_2, Int, Unit> = c_2.c(-1201512510, false) { composer: m_2, changed: Int ->
        if (changed and 3 == 2 && composer.j()) {
            composer.K()
        } else {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    -1201512510,
                    changed,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$BottomSheetViewKt.lambda$-1201512510.<anonymous> (BottomSheetView.kt:1456)",
                )
            }
            // The first argument is built by e0.h_2.a from c0.b_2.a.a(), followed by the close
            // string and the base modifier passed through y0_2.m with 18.
            androidx.compose.material3.o0_2.b(
                e0.h_2.a(c0.b_2.a.a()),
                n1.g_2.a(R.string.close, composer, 6),
                y0_2.m(
                    j_2.c,
                    b2.h_2.k(18f),
                ),
                0L,
                composer,
                384,
                8,
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }
}
