/*
 * Holds fixed lambda values, each built once by c_2.c from an integer key and a function in this
 * object, for DrawContainerView to use. Every function has the same shape: it checks the low bits
 * of changed together with composer.j(), and then either runs its body or calls composer.K(). Each
 * body wraps its work in p_2.Q and p_2.P, which are called only when p_2.H() returns true. Most
 * bodies make one call with fixed text, a string resource or an icon size. drawContainer alone
 * builds a node through the composer and places DrawContainerView inside it, with a new
 * DrawSheetViewModel and a remembered callback.
 */
package com.velvalix.drawanywhere.View

import androidx.activity.i_2
import androidx.compose.foundation.layout.d_2
import androidx.compose.foundation.layout.w0_2
import androidx.compose.foundation.layout.y0_2
import androidx.compose.material3.k2_2
import androidx.compose.material3.o0_2
import androidx.compose.runtime.m_2
import androidx.compose.runtime.y3_2
import androidx.compose.runtime.y_2
import androidx.compose.ui.h_2
import androidx.compose.ui.j_2
import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.ViewModel.DrawSheetViewModel
import com.velvalix.drawanywhere.activity.DrawActivity
import c0.b_2
import gg.l_2
import gg.p_2
import gg.q_2
import h1.f0_2
import m0.c_2
import u0.w1_2

/**
 * Composable lambda singletons used by DrawContainerView.
 */
object Companion {

    /**
     * The key passed to c_2.c here matches the key that emptyContent passes to p_2.Q, and every
     * field below keeps the same pairing with its function, so a key changed in one place must be
     * changed in the other.
     */
    val EmptyContent: p_2 = c_2.c(-1147305833, false) { composer: m_2, changed: Int ->
        emptyContent(composer, changed)
    }

    val CloseIconLambda: p_2 = c_2.c(-1109919771, false) { composer: m_2, changed: Int ->
        closeIconButton(composer, changed)
    }

    val DetachIconLambda: p_2 = c_2.c(1349364238, false) { composer: m_2, changed: Int ->
        detachIcon(composer, changed)
    }

    val DrawToolsIconLambda: p_2 = c_2.c(-32443700, false) { composer: m_2, changed: Int ->
        drawToolsIcon(composer, changed)
    }

    val DeleteEmojiIconLambda: p_2 = c_2.c(-511950017, false) { composer: m_2, changed: Int ->
        deleteEmojiIcon(composer, changed)
    }

    val DeleteCrosshairIconLambda: p_2 = c_2.c(-1573192508, false) { composer: m_2, changed: Int ->
        deleteCrosshairIcon(composer, changed)
    }

    val DeleteTextIconLambda: p_2 = c_2.c(2072816470, false) { composer: m_2, changed: Int ->
        deleteTextIcon(composer, changed)
    }

    /**
     * AddButtonLambda and CancelButtonLambda are typed q_2 and pass a w0_2 scope ahead of the
     * composer, unlike the p_2 fields, which pass only composer and changed.
     */
    val AddButtonLambda: q_2 = c_2.c(-455841065, false) { scope: w0_2, composer: m_2, changed: Int ->
        addButton(scope, composer, changed)
    }

    val CancelButtonLambda: q_2 = c_2.c(-1367506215, false) { scope: w0_2, composer: m_2, changed: Int ->
        cancelButton(scope, composer, changed)
    }

    val EnterTextFieldLambda: p_2 = c_2.c(2102504286, false) { composer: m_2, changed: Int ->
        enterTextField(composer, changed)
    }

    val TypeHereFieldLambda: p_2 = c_2.c(-1285731942, false) { composer: m_2, changed: Int ->
        typeHereField(composer, changed)
    }

    @JvmField
    val DrawContainerLambda: p_2 = c_2.c(510397552, false) { composer: m_2, changed: Int ->
        drawContainer(composer, changed)
    }

    /**
     * The body runs unless bits 0–1 of changed equal 2 and composer.j() also returns true. For
     * example, changed = 6 gives 6 and 3 = 2, so the body is bypassed only if j() is true, while
     * changed = 1 gives 1 and always runs it. The label comes from R.string.desc_close through
     * n1.g_2.a, with size 18.
     */
    fun closeIconButton(composer: m_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.j()) {
            // H() is read again before P below, and each Q must stay matched with its P, so
            // neither call should be moved out of its check.
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(-1109919771, changed, -1, "com.velvalix.drawanywhere.View.ComposableSingletons\$DrawContainerViewKt.lambda\$-1109919771.<anonymous> (DrawContainerView.kt:617)")
            }
            o0_2.b(
                e0.h_2.a(b_2.a.a()),
                n1.g_2.a(R.string.desc_close, composer, 6),
                y0_2.m(j_2.c, b2.h_2.k(18)),
                0L, composer, 384, 8
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        } else {
            composer.K()
        }
    }

    /**
     * Apart from the guard and the Q/P pair it does nothing, so EmptyContent produces no calls of
     * its own.
     */
    fun emptyContent(composer: m_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.j()) {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(-1147305833, changed, -1, "com.velvalix.drawanywhere.View.ComposableSingletons\$DrawContainerViewKt.lambda\$-1147305833.<anonymous> (DrawContainerView.kt:275)")
            }
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        } else {
            composer.K()
        }
    }

    /**
     * Passes the literal "Type here..." to k2_2.b, where the icon functions look up their labels
     * by resource ID.
     */
    fun typeHereField(composer: m_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.j()) {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(-1285731942, changed, -1, "com.velvalix.drawanywhere.View.ComposableSingletons\$DrawContainerViewKt.lambda\$-1285731942.<anonymous> (DrawContainerView.kt:1184)")
            }
            k2_2.b(
                "Type here...", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer,
                6, 0, 131070
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        } else {
            composer.K()
        }
    }

    /**
     * Masks changed with 0x11 and compares it with 16, so bits 0 and 4 are checked where the p_2
     * functions check bits 0–1. For example, changed = 16 gives 16 and 17 = 16, which allows the
     * bypass, while changed = 17 gives 17 and always runs the body. The scope parameter is never
     * read.
     */
    fun cancelButton(scope: w0_2, composer: m_2, changed: Int) {
        if ((changed and 0x11) != 16 || !composer.j()) {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(-1367506215, changed, -1, "com.velvalix.drawanywhere.View.ComposableSingletons\$DrawContainerViewKt.lambda\$-1367506215.<anonymous> (DrawContainerView.kt:1211)")
            }
            k2_2.b(
                "Cancel", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 131070
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        } else {
            composer.K()
        }
    }

    /**
     * Unlike closeIconButton, it passes the literal "Delete crosshair" in place of a resource
     * lookup and 432 in place of 384 before the trailing 8.
     */
    fun deleteCrosshairIcon(composer: m_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.j()) {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(-1573192508, changed, -1, "com.velvalix.drawanywhere.View.ComposableSingletons\$DrawContainerViewKt.lambda\$-1573192508.<anonymous> (DrawContainerView.kt:981)")
            }
            o0_2.b(
                e0.h_2.a(b_2.a.a()),
                "Delete crosshair",
                y0_2.m(j_2.c, b2.h_2.k(18)),
                0L, composer, 432, 8
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        } else {
            composer.K()
        }
    }

    /**
     * Builds the first argument with e0.c_2.a instead of e0.h_2.a and uses size 20, the largest of
     * the icon functions.
     */
    fun drawToolsIcon(composer: m_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.j()) {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(-32443700, changed, -1, "com.velvalix.drawanywhere.View.ComposableSingletons\$DrawContainerViewKt.lambda\$-32443700.<anonymous> (DrawContainerView.kt:799)")
            }
            o0_2.b(
                e0.c_2.a(b_2.a.a()),
                n1.g_2.a(R.string.desc_draw_tools, composer, 6),
                y0_2.m(j_2.c, b2.h_2.k(20)),
                0L, composer, 384, 8
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        } else {
            composer.K()
        }
    }

    /**
     * Uses the same 0x11 guard as cancelButton and ignores scope in the same way; only the text
     * "Add" differs.
     */
    fun addButton(scope: w0_2, composer: m_2, changed: Int) {
        if ((changed and 0x11) != 16 || !composer.j()) {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(-455841065, changed, -1, "com.velvalix.drawanywhere.View.ComposableSingletons\$DrawContainerViewKt.lambda\$-455841065.<anonymous> (DrawContainerView.kt:1201)")
            }
            k2_2.b(
                "Add", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 131070
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        } else {
            composer.K()
        }
    }

    /**
     * Uses the same calls as closeIconButton but takes R.string.desc_delete_emoji and size 16, the
     * smallest of the icon functions.
     */
    fun deleteEmojiIcon(composer: m_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.j()) {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(-511950017, changed, -1, "com.velvalix.drawanywhere.View.ComposableSingletons\$DrawContainerViewKt.lambda\$-511950017.<anonymous> (DrawContainerView.kt:881)")
            }
            o0_2.b(
                e0.h_2.a(b_2.a.a()),
                n1.g_2.a(R.string.desc_delete_emoji, composer, 6),
                y0_2.m(j_2.c, b2.h_2.k(16)),
                0L, composer, 384, 8
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        } else {
            composer.K()
        }
    }

    /**
     * Its first argument comes from d0.c_2.a(c0.a_2.a), not from b_2.a.a() through an e0 function
     * as in the other icon functions.
     */
    fun detachIcon(composer: m_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.j()) {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(1349364238, changed, -1, "com.velvalix.drawanywhere.View.ComposableSingletons\$DrawContainerViewKt.lambda\$1349364238.<anonymous> (DrawContainerView.kt:650)")
            }
            o0_2.b(
                d0.c_2.a(c0.a_2.a),
                n1.g_2.a(R.string.desc_detach, composer, 6),
                y0_2.m(j_2.c, b2.h_2.k(18)),
                0L, composer, 384, 8
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        } else {
            composer.K()
        }
    }

    /**
     * Matches deleteCrosshairIcon except for the literal label: both pass 432 and size 18.
     */
    fun deleteTextIcon(composer: m_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.j()) {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(2072816470, changed, -1, "com.velvalix.drawanywhere.View.ComposableSingletons\$DrawContainerViewKt.lambda\$2072816470.<anonymous> (DrawContainerView.kt:1062)")
            }
            o0_2.b(
                e0.h_2.a(b_2.a.a()),
                "Delete text",
                y0_2.m(j_2.c, b2.h_2.k(18)),
                0L, composer, 432, 8
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        } else {
            composer.K()
        }
    }

    /**
     * Same shape as typeHereField, with the literal "Enter Text".
     */
    fun enterTextField(composer: m_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.j()) {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(2102504286, changed, -1, "com.velvalix.drawanywhere.View.ComposableSingletons\$DrawContainerViewKt.lambda\$2102504286.<anonymous> (DrawContainerView.kt:1178)")
            }
            k2_2.b(
                "Enter Text", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 131070
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        } else {
            composer.K()
        }
    }

    /**
     * Builds one node whose modifier, measure policy and locals are written through y3_2.b, then
     * calls DrawContainerView with the composer between G() and v().
     */
    fun drawContainer(composer: m_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.j()) {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(510397552, changed, -1, "com.velvalix.drawanywhere.View.ComposableSingletons\$DrawContainerViewKt.lambda\$510397552.<anonymous> (DrawContainerView.kt:1244)")
            }
            // The modifier chain starts from j_2.c, goes through y0_2.d with 0.0f and mask 1, and
            // then through c_2.d with w1_2.b.h().
            val modifier = androidx.compose.foundation.c_2.d(
                y0_2.d(j_2.c, 0.0f, 1, null),
                w1_2.b.h(),
                null, 2, null
            )
            val measurePolicy: f0_2 = d_2.h(
                androidx.compose.ui.c_2.a.o(), false
            )
            // compositeKeyHash and localMap are read before G() opens the node, so both reflect
            // the surrounding position.
            val compositeKeyHash = androidx.compose.runtime.j_2.a(composer, 0)
            val localMap: y_2 = composer.q()
            val materialized = h_2.e(composer, modifier)
            val node = j1.g_2.s
            val factory = node.a()
            // When composer.k() returns null, j_2.c() is called before any node work begins.
            if (composer.k() == null) {
                androidx.compose.runtime.j_2.c()
            }
            // G() opens the node and v() after DrawContainerView closes it, so any content added
            // for this node must go between the two calls.
            composer.G()
            // When f() is true, the node comes from factory (node.a()); otherwise r() is called
            // instead.
            if (composer.f()) {
                composer.s(factory)
            } else {
                composer.r()
            }
            // Each y3_2.b call pairs a value with the setter taken from node: e() for
            // measurePolicy, g() for localMap, and f() for the materialized modifier.
            val innerComposer = y3_2.a(composer)
            y3_2.b(innerComposer, measurePolicy, node.e())
            y3_2.b(innerComposer, localMap, node.g())
            val blockFn = node.b()
            // The hash is written only when f() is true or the stored B() differs. On a later pass
            // where the stored value equals compositeKeyHash, both t and o are skipped.
            if (innerComposer.f() || innerComposer.B() != compositeKeyHash) {
                innerComposer.t(compositeKeyHash)
                innerComposer.o(compositeKeyHash, blockFn)
            }
            y3_2.b(innerComposer, materialized, node.f())
            val columnScope = androidx.compose.foundation.layout.g_2.a
            // owner and model are created anew each time this body runs, unlike the callback
            // below, which is stored in the composer.
            val owner = i_2()
            val model = DrawSheetViewModel()
            // Remembered no-op action callback
            var o: Any? = composer.B()
            // The composer slot read through B() is compared with the m_2.a.a() sentinel. On the
            // first pass the lambda is built and stored with t, and later passes reuse that same
            // instance, so DrawContainerView receives an unchanged callback.
            if (o == m_2.a.a()) {
                o = l_2 { action: DrawActivity.Action -> onAction(action) }
                composer.t(o)
            }
            // model, owner and the callback go in the second, third and twelfth positions; all
            // other arguments are null or false.
            DrawContainerView(
                null,
                model,
                owner,
                false,
                null,
                false,
                null,
                false,
                null,
                null,
                false,
                o as l_2,
                composer,
                0, 48, 2041
            )
            composer.v()
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        } else {
            composer.K()
        }
    }

    /**
     * It has an empty body, so every action passed in through the stored callback is dropped.
     */
    fun onAction(action: DrawActivity.Action) {}
}
