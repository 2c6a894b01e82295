/*
 * Holds Compose content lambdas for the ad package screens as fields of one object, each built
 * once by c_2.c with its own integer key and a false flag, then handed out to callers. Every
 * lambda has the same shape: a bit test on its Int argument combined with it.j() decides whether
 * to call it.K() and skip the body. Otherwise the body runs between a p_2.Q and p_2.P pair,
 * entered only while p_2.H() is true. The bodies read string resources through n1.g_2.a and pass
 * them to k2_2.b, o0_2.b or AppBarKt.d, and the two card lambdas also emit a layout node directly
 * on the composer. Because every field is a var and appBar reads earningAdFreeTitle when it runs,
 * assigning a new value to a field changes what later invocations render.
 */
package com.velvalix.drawanywhere.View

import androidx.compose.foundation.layout.a1_2
import androidx.compose.foundation.layout.b_2
import androidx.compose.foundation.layout.l0_2
import androidx.compose.foundation.layout.n_2
import androidx.compose.foundation.layout.w0_2
import androidx.compose.foundation.layout.x0_2
import androidx.compose.foundation.layout.y0_2
import androidx.compose.material3.AppBarKt
import androidx.compose.material3.k2_2
import androidx.compose.material3.o0_2
import androidx.compose.material3.q0_2
import androidx.compose.material3.r2_2
import androidx.compose.runtime.m_2
import androidx.compose.runtime.y3_2
import androidx.compose.runtime.y_2
import androidx.compose.ui.j_2

import b2.h_2

import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.model.AdPackage

import h1.f0_2

import m0.c_2

import u0.w1_2

import z0.d_2

/**
 * Composable lambdas of the ad package views, created once and reused.
 */
internal object AdPackageViewsSingletons {
    /**
     * Shows the R.string.tab_premium text with k2_2.b. The key 1541828966 given to c_2.c is the
     * same one later passed to p_2.Q, and every field in this object keeps that pairing with its
     * own key.
     */
    var premiumTabLabel: (m_2, Int) -> Any? = c_2.c(1541828966, false) { it: m_2, i: Int ->
        if ((i and 3) == 2 && it.j()) {
            // Skip path, taken only when the two low bits of i equal 2 and it.j() returns true.
            // For example, i = 6 gives 6 and 3 = 2, so it.K() runs and k2_2.b is not called; i = 7
            // gives 3, so the body runs.
            it.K()
        } else {
            // This p_2.Q is matched by the p_2.P at the end of the branch under the same p_2.H()
            // check. Keep both checks when editing the body so the two calls stay paired.
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    1541828966,
                    i,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$AdPackageViewsKt.lambda\$1541828966.<anonymous> (AdPackageViews.kt:110)",
                )
            }
            // Only the text and the composer are real values; every other k2_2.b argument is a
            // null, 0L, 0 or false placeholder.
            k2_2.b(
                n1.g_2.a(R.string.tab_premium, it, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, it, 0, 0, 131070,
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }

    /**
     * Icon content built from e0.b_2.a(c0.b_2.a.a()) with the R.string.back text. It is the only
     * o0_2.b call in this object given a non-null second argument.
     */
    var backButton: (m_2, Int) -> Any? = c_2.c(-2043089561, false) { it: m_2, i: Int ->
        if ((i and 3) == 2 && it.j()) {
            it.K()
        } else {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    -2043089561,
                    i,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$AdPackageViewsKt.lambda\$-2043089561.<anonymous> (AdPackageViews.kt:113)",
                )
            }
            // The last three values are the composer and two integer masks; the 0L and null slots
            // are left as placeholders.
            o0_2.b(
                e0.b_2.a(c0.b_2.a.a()),
                n1.g_2.a(R.string.back, it, 6),
                null,
                0L,
                it, 0, 12,
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }

    /**
     * Card body built as a column, as the node comment below says. It holds an icon, an a1_2.a
     * call, the R.string.you_have_premium title, a second a1_2.a call and the
     * R.string.enjoy_ad_free line, all emitted straight on the composer.
     */
    var premiumCard: (androidx.compose.foundation.layout.m_2, m_2, Int) -> Any? =
        c_2.c(616437996, false) { cardScope: androidx.compose.foundation.layout.m_2, it: m_2, i: Int ->
            if ((i and 0x11) == 16 && it.j()) {
                // Three-argument lambdas test i against 0x11 instead of 3. With it.j() true, i =
                // 16 gives 16 and 17 = 16 and skips, while i = 17 gives 17 and the card is built.
                it.K()
            } else {
                if (androidx.compose.runtime.p_2.H()) {
                    androidx.compose.runtime.p_2.Q(
                        616437996,
                        i,
                        -1,
                        "com.velvalix.drawanywhere.View.ComposableSingletons\$AdPackageViewsKt.lambda\$616437996.<anonymous> (AdPackageViews.kt:194)",
                    )
                }
                // contentModifier is y0_2.f on j_2.c (with 0f and mask 1) wrapped by l0_2.i with
                // h_2.k(16). It is materialized by h_2.e below and written to the node last.
                val contentModifier: j_2 = l0_2.i(y0_2.f(j_2.c, 0f, 1, null), h_2.k(16))
                val horizontalAlignment: androidx.compose.ui.c_2.b_2 = androidx.compose.ui.c_2.a.g()
                val arrangement = b_2.a.g()

                // measurePolicy comes from the arrangement and horizontal alignment chosen above.
                // It is the first value written through the updater after the node is emitted.
                val measurePolicy: f0_2 = androidx.compose.foundation.layout.k_2.a(arrangement, horizontalAlignment, it, 48)
                // compositeKeyHash and localMap are read from the composer before it.G() and then
                // written to the node through the updater.
                val compositeKeyHash: Int = androidx.compose.runtime.j_2.a(it, 0)
                val localMap: y_2 = it.q()
                val materializedModifier: j_2 = androidx.compose.ui.h_2.e(it, contentModifier)
                val nodeCompanion: j1.g_2.a_2 = j1.g_2.s
                val nodeFactory = nodeCompanion.a()

                // Runs before the node is emitted; j_2.c() is called only when it.k() returns
                // null.
                if (it.k() == null) {
                    androidx.compose.runtime.j_2.c()
                }

                // Emit the column node and apply its measure policy, locals, key hash and modifier.
                it.G()
                // nodeFactory is passed to it.s only on the branch where it.f() is true; on the
                // other branch it.r() is called instead.
                if (it.f()) {
                    it.s(nodeFactory)
                } else {
                    it.r()
                }

                // All four node values go through this updater in a fixed order: measure policy,
                // locals, key hash, modifier. Each is paired with the nodeCompanion member that
                // receives it (e, g, b, f).
                val updater: m_2 = y3_2.a(it)

                y3_2.b(updater, measurePolicy, nodeCompanion.e())

                y3_2.b(updater, localMap, nodeCompanion.g())

                val setCompositeKeyHash = nodeCompanion.b()
                // The key hash is written only when updater.f() is true or the stored updater.B()
                // differs. With a stored 42, a new hash of 42 and f() false, both t and o are
                // skipped; a new hash of 43 triggers both.
                if (updater.f() || updater.B() != compositeKeyHash) {
                    updater.t(compositeKeyHash)
                    updater.o(compositeKeyHash, setCompositeKeyHash)
                }

                // The modifier materialized from contentModifier by h_2.e is applied last, after
                // the key hash.
                y3_2.b(updater, materializedModifier, nodeCompanion.f())

                val columnScopeInstance: n_2 = n_2.a

                // Same c0.b_2.a.a() source as the adFreeActiveCard icon, with no description text.
                // It is sized through y0_2.m with h_2.k(48) and takes w1_2.b.h() as its fourth
                // argument, the same value both texts below use.
                val icon: d_2 = e0.d_2.a(c0.b_2.a.a())
                o0_2.b(
                    icon,
                    null,
                    y0_2.m(j_2.c, h_2.k(48)),
                    w1_2.b.h(),
                    it,
                    3504, 0,
                )

                // a1_2.a receives y0_2.g(j_2.c, h_2.k(8)) between the icon and the title; the
                // later call between the title and the body passes 4 instead of 8.
                a1_2.a(y0_2.g(j_2.c, h_2.k(8)), it, 6)

                // Title text takes m_2.B.a() from the font package and the style from q0_2.a.c(it,
                // q0_2.b).m(). The body text below takes .b() from the same source.
                k2_2.b(
                    n1.g_2.a(R.string.you_have_premium, it, 6),
                    null,
                    w1_2.b.h(),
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
                    q0_2.a.c(it, q0_2.b).m(),
                    it, 196992, 0,
                    65498,
                )

                a1_2.a(y0_2.g(j_2.c, h_2.k(4)), it, 6)

                // Unlike the title, these arguments are read into locals first. The third argument
                // is w1_2.b.h() run through w1_2.m with 0.9f, and a2.j_2.h(a2.j_2.b.a()) fills the
                // slot the title leaves null.
                val enjoyText: String = n1.g_2.a(R.string.enjoy_ad_free, it, 6)
                val enjoyStyle: q1.o0_2 = q0_2.a.c(it, q0_2.b).b()
                k2_2.b(
                    enjoyText,
                    null,
                    w1_2.m(w1_2.b.h(), 0.9f, 0f, 0f, 0f, 14, null),
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    a2.j_2.h(a2.j_2.b.a()),
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    enjoyStyle,
                    it, 384, 0,
                    65018,
                )

                // Closes the card body after all children. The icon, the texts and both a1_2.a
                // calls are emitted between it.G() and this it.v().
                it.v()
                if (androidx.compose.runtime.p_2.H()) {
                    androidx.compose.runtime.p_2.P()
                }
            }
        }

    /**
     * Follows the same node-building sequence as premiumCard but uses u0_2.b with a vertical
     * alignment from c_2.a.i() and b_2.a.f(). Its children are the icon, an a1_2.a call with
     * y0_2.r and 12, and the R.string.ad_free_active text.
     */
    var adFreeActiveCard: (androidx.compose.foundation.layout.m_2, m_2, Int) -> Any? =
        c_2.c(-1487879779, false) { cardScope: androidx.compose.foundation.layout.m_2, it: m_2, i: Int ->
            if ((i and 0x11) == 16 && it.j()) {
                it.K()
            } else {
                if (androidx.compose.runtime.p_2.H()) {
                    androidx.compose.runtime.p_2.Q(
                        -1487879779,
                        i,
                        -1,
                        "com.velvalix.drawanywhere.View.ComposableSingletons\$AdPackageViewsKt.lambda\$-1487879779.<anonymous> (AdPackageViews.kt:308)",
                    )
                }
                val contentModifier: j_2 = l0_2.i(y0_2.f(j_2.c, 0f, 1, null), h_2.k(16))
                val verticalAlignment: androidx.compose.ui.c_2.c_3 = androidx.compose.ui.c_2.a.i()
                val arrangement = b_2.a.f()

                // The u0_2.b call with a vertical alignment is what separates this row from the
                // column in premiumCard. The rest of the emission sequence is written out again
                // here, so an edit to one copy is not seen by the other.
                val measurePolicy: f0_2 = androidx.compose.foundation.layout.u0_2.b(arrangement, verticalAlignment, it, 48)
                val compositeKeyHash: Int = androidx.compose.runtime.j_2.a(it, 0)
                val localMap: y_2 = it.q()
                val materializedModifier: j_2 = androidx.compose.ui.h_2.e(it, contentModifier)
                val nodeCompanion: j1.g_2.a_2 = j1.g_2.s
                val nodeFactory = nodeCompanion.a()

                if (it.k() == null) {
                    androidx.compose.runtime.j_2.c()
                }

                // Emit the row node and apply its measure policy, locals, key hash and modifier.
                it.G()
                if (it.f()) {
                    it.s(nodeFactory)
                } else {
                    it.r()
                }

                val updater: m_2 = y3_2.a(it)

                y3_2.b(updater, measurePolicy, nodeCompanion.e())

                y3_2.b(updater, localMap, nodeCompanion.g())

                val setCompositeKeyHash = nodeCompanion.b()
                // Same key-hash rule as in premiumCard: written only when f() is true or the
                // stored hash differs.
                if (updater.f() || updater.B() != compositeKeyHash) {
                    updater.t(compositeKeyHash)
                    updater.o(compositeKeyHash, setCompositeKeyHash)
                }

                y3_2.b(updater, materializedModifier, nodeCompanion.f())

                val rowScopeInstance: x0_2 = x0_2.a

                // The third argument is null here, where premiumCard passes y0_2.m with h_2.k(48).
                val icon: d_2 = e0.d_2.a(c0.b_2.a.a())
                o0_2.b(
                    icon,
                    null,
                    null,
                    w1_2.b.h(),
                    it,
                    3120, 4,
                )

                a1_2.a(y0_2.r(j_2.c, h_2.k(12)), it, 6)

                // Differs from premiumCard's title only in its resource and in taking .n() instead
                // of .m() from q0_2.a.c(it, q0_2.b); cancelButton uses the same .n() value.
                k2_2.b(
                    n1.g_2.a(R.string.ad_free_active, it, 6),
                    null,
                    w1_2.b.h(),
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
                    q0_2.a.c(it, q0_2.b).n(),
                    it, 196992, 0,
                    65498,
                )

                it.v()
                if (androidx.compose.runtime.p_2.H()) {
                    androidx.compose.runtime.p_2.P()
                }
            }
        }

    /**
     * Button content showing R.string.yes_cancel, with all other k2_2.b arguments left as
     * placeholders. Its three-argument signature brings the 0x11 skip test.
     */
    var yesCancelButton: (w0_2, m_2, Int) -> Any? = c_2.c(-218995630, false) { buttonScope: w0_2, it: m_2, i: Int ->
        if ((i and 0x11) == 16 && it.j()) {
            it.K()
        } else {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    -218995630,
                    i,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$AdPackageViewsKt.lambda\$-218995630.<anonymous> (AdPackageViews.kt:594)",
                )
            }
            k2_2.b(
                n1.g_2.a(R.string.yes_cancel, it, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, it, 0, 0, 131070,
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }

    /**
     * Same as yesCancelButton but shows R.string.keep_watching under its own key.
     */
    var keepWatchingButton: (w0_2, m_2, Int) -> Any? = c_2.c(-374976172, false) { buttonScope: w0_2, it: m_2, i: Int ->
        if ((i and 0x11) == 16 && it.j()) {
            it.K()
        } else {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    -374976172,
                    i,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$AdPackageViewsKt.lambda\$-374976172.<anonymous> (AdPackageViews.kt:599)",
                )
            }
            k2_2.b(
                n1.g_2.a(R.string.keep_watching, it, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, null, it, 0, 0, 131070,
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }

    /**
     * Two-argument title lambda for R.string.cancel_package_title, using the same i and 3 skip
     * test as tabs and titles.
     */
    var cancelPackageTitle: (m_2, Int) -> Any? = c_2.c(1714998873, false) { it: m_2, i: Int ->
        if ((i and 3) == 2 && it.j()) {
            it.K()
        } else {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    1714998873,
                    i,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$AdPackageViewsKt.lambda\$1714998873.<anonymous> (AdPackageViews.kt:587)",
                )
            }
            k2_2.b(
                n1.g_2.a(R.string.cancel_package_title, it, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, 0, null, null, it, 0, 0, 131070,
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }

    /**
     * Shows R.string.earning_ad_free_title. appBar passes this field as its first argument, so the
     * bar title comes from here.
     */
    var earningAdFreeTitle: (m_2, Int) -> Any? = c_2.c(-1794978616, false) { it: m_2, i: Int ->
        if ((i and 3) == 2 && it.j()) {
            it.K()
        } else {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    -1794978616,
                    i,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$AdPackageViewsKt.lambda\$-1794978616.<anonymous> (AdPackageViews.kt:608)",
                )
            }
            k2_2.b(
                n1.g_2.a(R.string.earning_ad_free_title, it, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, 0, null, null, it, 0, 0, 131070,
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }

    /**
     * Reads earningAdFreeTitle each time it runs, not when the object is initialized, so assigning
     * a new lambda to that var changes this bar's title on later invocations.
     */
    var appBar: (m_2, Int) -> Any? = c_2.c(2105874948, false) { it: m_2, i: Int ->
        if ((i and 3) == 2 && it.j()) {
            it.K()
        } else {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    2105874948,
                    i,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$AdPackageViewsKt.lambda\$2105874948.<anonymous> (AdPackageViews.kt:607)",
                )
            }
            // The seventh argument comes from r2_2.a.e, with q0_2.a.a(it, q0_2.b).L() as its first
            // value and 0L for the other four; r2_2.g shl 15 is part of the mask passed with it.
            AppBarKt.d(
                earningAdFreeTitle,
                null,
                null,
                null,
                0f,
                null,
                r2_2.a.e(q0_2.a.a(it, q0_2.b).L(), 0L, 0L, 0L, 0L, it, r2_2.g shl 15, 30),
                null,
                it, 6, 190,
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }

    /**
     * Unlike the other button lambdas, this one passes q0_2.a.c(it, q0_2.b).n() instead of null as
     * the seventeenth argument, with a different final mask.
     */
    var cancelButton: (w0_2, m_2, Int) -> Any? = c_2.c(1966434887, false) { buttonScope: w0_2, it: m_2, i: Int ->
        if ((i and 0x11) == 16 && it.j()) {
            it.K()
        } else {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    1966434887,
                    i,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$AdPackageViewsKt.lambda\$1966434887.<anonymous> (AdPackageViews.kt:698)",
                )
            }
            k2_2.b(
                n1.g_2.a(R.string.cancel, it, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, q0_2.a.c(it, q0_2.b).n(), it, 0, 0, 65534,
            )
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }

    // Ad package screen with remembered no-op callbacks.
    var adPackageListItemOne: (m_2, Int) -> Any? = c_2.c(333977983, false) { it: m_2, i: Int ->
        if ((i and 3) == 2 && it.j()) {
            it.K()
        } else {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    333977983,
                    i,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$AdPackageViewsKt.lambda\$333977983.<anonymous> (AdPackageViews.kt:724)",
                )
            }
            // it.B() is compared by identity with composerCompanion.a(). Only on a match is a new
            // empty lambda created and stored with it.t; otherwise the value from it.B() is used
            // as is.
            var rememberedAction: Any? = it.B()
            val composerCompanion: m_2.a_2 = m_2.a
            if (rememberedAction === composerCompanion.a()) {
                rememberedAction = {}
                it.t(rememberedAction)
            }
            // The cast expects a () -> Unit at this point; a value of any other type would make it
            // throw ClassCastException.
            val noOpAction = rememberedAction as () -> Unit

            // This second read holds an (AdPackage) -> Unit that ignores its argument. The three
            // reads happen in a fixed order, and each cast expects the type created at the same
            // position.
            var rememberedPackageAction: Any? = it.B()
            if (rememberedPackageAction === composerCompanion.a()) {
                rememberedPackageAction = { _: AdPackage -> }
                it.t(rememberedPackageAction)
            }
            val noOpPackageAction = rememberedPackageAction as (AdPackage) -> Unit

            var rememberedSecondAction: Any? = it.B()
            if (rememberedSecondAction === composerCompanion.a()) {
                rememberedSecondAction = {}
                it.t(rememberedSecondAction)
            }

            // AdPackageScreen gets two empty () -> Unit callbacks and one (AdPackage) -> Unit that
            // ignores its argument, so none of the callbacks it receives does anything.
            AdPackageViewsKt.AdPackageScreen(
                noOpAction, noOpPackageAction, rememberedSecondAction as () -> Unit,
                it, 438,
            )

            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }

    /**
     * Same body as adPackageListItemOne apart from its key 593470338; the four list item fields
     * differ only in key and trace label.
     */
    var adPackageListItemTwo: (m_2, Int) -> Any? = c_2.c(593470338, false) { it: m_2, i: Int ->
        if ((i and 3) == 2 && it.j()) {
            it.K()
        } else {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    593470338,
                    i,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$AdPackageViewsKt.lambda\$593470338.<anonymous> (AdPackageViews.kt:741)",
                )
            }
            var rememberedAction: Any? = it.B()
            val composerCompanion: m_2.a_2 = m_2.a
            if (rememberedAction === composerCompanion.a()) {
                rememberedAction = {}
                it.t(rememberedAction)
            }
            val noOpAction = rememberedAction as () -> Unit

            var rememberedPackageAction: Any? = it.B()
            if (rememberedPackageAction === composerCompanion.a()) {
                rememberedPackageAction = { _: AdPackage -> }
                it.t(rememberedPackageAction)
            }
            val noOpPackageAction = rememberedPackageAction as (AdPackage) -> Unit

            var rememberedSecondAction: Any? = it.B()
            if (rememberedSecondAction === composerCompanion.a()) {
                rememberedSecondAction = {}
                it.t(rememberedSecondAction)
            }

            AdPackageViewsKt.AdPackageScreen(
                noOpAction, noOpPackageAction, rememberedSecondAction as () -> Unit,
                it, 438,
            )

            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }

    /**
     * Another copy of adPackageListItemOne, under key 775636044.
     */
    var adPackageListItemThree: (m_2, Int) -> Any? = c_2.c(775636044, false) { it: m_2, i: Int ->
        if ((i and 3) == 2 && it.j()) {
            it.K()
        } else {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    775636044,
                    i,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$AdPackageViewsKt.lambda\$775636044.<anonymous> (AdPackageViews.kt:757)",
                )
            }
            var rememberedAction: Any? = it.B()
            val composerCompanion: m_2.a_2 = m_2.a
            if (rememberedAction === composerCompanion.a()) {
                rememberedAction = {}
                it.t(rememberedAction)
            }
            val noOpAction = rememberedAction as () -> Unit

            var rememberedPackageAction: Any? = it.B()
            if (rememberedPackageAction === composerCompanion.a()) {
                rememberedPackageAction = { _: AdPackage -> }
                it.t(rememberedPackageAction)
            }
            val noOpPackageAction = rememberedPackageAction as (AdPackage) -> Unit

            var rememberedSecondAction: Any? = it.B()
            if (rememberedSecondAction === composerCompanion.a()) {
                rememberedSecondAction = {}
                it.t(rememberedSecondAction)
            }

            AdPackageViewsKt.AdPackageScreen(
                noOpAction, noOpPackageAction, rememberedSecondAction as () -> Unit,
                it, 438,
            )

            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }

    /**
     * Another copy of adPackageListItemOne, under key -808356416.
     */
    var adPackageListItemFour: (m_2, Int) -> Any? = c_2.c(-808356416, false) { it: m_2, i: Int ->
        if ((i and 3) == 2 && it.j()) {
            it.K()
        } else {
            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.Q(
                    -808356416,
                    i,
                    -1,
                    "com.velvalix.drawanywhere.View.ComposableSingletons\$AdPackageViewsKt.lambda\$-808356416.<anonymous> (AdPackageViews.kt:773)",
                )
            }
            var rememberedAction: Any? = it.B()
            val composerCompanion: m_2.a_2 = m_2.a
            if (rememberedAction === composerCompanion.a()) {
                rememberedAction = {}
                it.t(rememberedAction)
            }
            val noOpAction = rememberedAction as () -> Unit

            var rememberedPackageAction: Any? = it.B()
            if (rememberedPackageAction === composerCompanion.a()) {
                rememberedPackageAction = { _: AdPackage -> }
                it.t(rememberedPackageAction)
            }
            val noOpPackageAction = rememberedPackageAction as (AdPackage) -> Unit

            var rememberedSecondAction: Any? = it.B()
            if (rememberedSecondAction === composerCompanion.a()) {
                rememberedSecondAction = {}
                it.t(rememberedSecondAction)
            }

            AdPackageViewsKt.AdPackageScreen(
                noOpAction, noOpPackageAction, rememberedSecondAction as () -> Unit,
                it, 438,
            )

            if (androidx.compose.runtime.p_2.H()) {
                androidx.compose.runtime.p_2.P()
            }
        }
    }
}
