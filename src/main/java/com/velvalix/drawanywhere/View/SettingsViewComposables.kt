/*
 * Builds the labels for six settings entries as lambdas, each held in a property of one object and
 * created once through c_2.c with its own integer key and false. Every lambda takes a RowScope,
 * the Composer and an Int of change bits. It then either runs composer.K() alone or emits its
 * content between ComposerKt.Q and ComposerKt.P, which are guarded by ComposerKt.H().
 * drawIconItem, shareItem, aboutItem and privacyPolicyItem each build a full-width row inline:
 * measure policy, node start, four Updater writes, two children, then composer.v().
 * configDebugItem and adInspectorItem emit a single text and nothing else.
 */
package com.velvalix.drawanywhere.View

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier

import com.velvalix.drawanywhere.R

import gg.q_2

import m0.c_2

import u0.w1_2

/**
 * The object has no state besides its six properties, each assigned once when the object
 * initializes, so every caller gets the same lambda instance.
 */
object SettingsViewComposables {
  /**
   * Shows a literal string beside the settings_show_draw_icon text. The same row-building steps
   * are copied in shareItem, aboutItem and privacyPolicyItem, so keep the copies in step when
   * editing one.
   */
  val drawIconItem: q_2 =
    c_2.c(-1846059341, false) {
      // This parameter is not read. The body builds its own row and takes RowScopeInstance.a as
      // its scope.
      textButtonScope: RowScope,
      composer: Composer,
      changed: Int,
      ->
      if (changed and 0x11 == 0x10 && composer.j()) {
        // Taken only when changed masked with 0x11 equals 0x10 and composer.j() is true. For
        // example, changed = 0x10 masks to 0x10 and lands here, while 0x11 or 0 mask to 0x11 or 0
        // and go to the else branch, which emits the content.
        composer.K()
      } else {
        // ComposerKt.Q here and ComposerKt.P at the end of this branch are each guarded by a
        // ComposerKt.H() check.
        if (ComposerKt.H()) {
          ComposerKt.Q(
            -1846059341,
            changed,
            -1,
            "com.velvalix.drawanywhere.View.ComposableSingletons${'$'}SettingsViewKt.lambda${'$'}-1846059341.<anonymous> (SettingsView.kt:285)",
          )
        }
        // Modifier.c starts two chains: the row's modifier through SizeKt.f and the first child's
        // padding through PaddingKt.m.
        val modifier = Modifier.c
        val fillWidthModifier = SizeKt.f(modifier, 0f, 1, null)
        // The measure policy comes from Arrangement.a.f() and Alignment.a.i() and is the first
        // value written through the updater once the node exists.
        val measurePolicy = RowKt.b(Arrangement.a.f(), Alignment.a.i(), composer, 54)
        // The key hash, the composition local map and the materialized modifier are all read
        // before composer.G(), so they are ready to write into the node right after it starts.
        var compositeKeyHash = ComposablesKt.a(composer, 0)
        val currentCompositionLocalMap = composer.q()
        val materializedModifier = ComposedModifierKt.e(composer, fillWidthModifier)
        val companion = j1.g_2.s
        var nodeFactory = companion.a()
        // ComposablesKt.c() runs only when composer.k() returns null, and before any node work.
        if (composer.k() == null) {
          ComposablesKt.c()
        }
        composer.G()
        // nodeFactory from companion.a() reaches composer.s only when composer.f() is true.
        // Otherwise composer.r() runs and the factory goes unused.
        if (composer.f()) {
          composer.s(nodeFactory)
        } else {
          composer.r()
        }
        // Each Updater write pairs a value with a setter from companion: e() for the measure
        // policy, g() for the local map, b() for the key hash and f() for the modifier. The
        // modifier is written last.
        var updater = Updater.a(composer)
        Updater.b(updater, measurePolicy, companion.e())
        Updater.b(updater, currentCompositionLocalMap, companion.g())
        var setCompositeKeyHash = companion.b()
        // The hash is written only when updater.f() is true or updater.B() differs from
        // compositeKeyHash. An unchanged hash skips both updater.t and updater.o.
        if (updater.f() || updater.B() != compositeKeyHash) {
          updater.t(compositeKeyHash)
          updater.o(compositeKeyHash, setCompositeKeyHash)
        }
        Updater.b(updater, materializedModifier, companion.f())
        var rowScope = RowScopeInstance.a
        // The literal string is padded with PaddingKt.m. Of its four value arguments only the
        // third is non-zero: 12 passed through b2.h_2.k. The icons in the other row items use the
        // same padding.
        TextKt.b(
          "\uD83D\uDD04",
          PaddingKt.m(modifier, 0.0f, 0.0f, b2.h_2.k(12), 0.0f, 11, null),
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
          54,
          0,
          0x1fffc,
        )
        // Reads settings_show_draw_icon through n1.g_2.a, passes w1_2.b.h() as its third argument
        // and takes its style from MaterialTheme.a.c(...).a().
        TextKt.b(
          n1.g_2.a(R.string.settings_show_draw_icon, composer, 6),
          null,
          w1_2.b.h(),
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
          MaterialTheme.a.c(composer, MaterialTheme.b).a(),
          composer,
          0x180,
          0,
          0xfffa,
        )
        // composer.v() is the counterpart of composer.G() above. Both sit in the else branch, so
        // the skip branch calls neither.
        composer.v()
        if (ComposerKt.H()) {
          ComposerKt.P()
        }
      }
      // Both branches reach Unit, so the lambda returns Unit whether it emitted content or
      // skipped.
      Unit
    }

  /**
   * Emits only the settings_show_config_debug text, with no row, icon or padding of its own, and
   * never calls composer.G() or composer.v().
   */
  val configDebugItem: q_2 =
    c_2.c(327239498, false) {
      textButtonScope: RowScope,
      composer: Composer,
      changed: Int,
      ->
      if (changed and 0x11 == 0x10 && composer.j()) {
        composer.K()
      } else {
        if (ComposerKt.H()) {
          ComposerKt.Q(
            327239498,
            changed,
            -1,
            "com.velvalix.drawanywhere.View.ComposableSingletons${'$'}SettingsViewKt.lambda${'$'}327239498.<anonymous> (SettingsView.kt:533)",
          )
        }
        // Takes .b() from MaterialTheme.a.c(...) where the row items take .a(), and passes
        // w1_2.b.h() third as drawIconItem does.
        TextKt.b(
          n1.g_2.a(R.string.settings_show_config_debug, composer, 6),
          null,
          w1_2.b.h(),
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
          MaterialTheme.a.c(composer, MaterialTheme.b).b(),
          composer,
          0x180,
          0,
          0xfffa,
        )
        if (ComposerKt.H()) {
          ComposerKt.P()
        }
      }
      Unit
    }

  /**
   * Same shape as configDebugItem. Only its c_2.c key, the matching ComposerKt.Q key and the
   * settings_open_ad_inspector string differ.
   */
  val adInspectorItem: q_2 =
    c_2.c(77035955, false) {
      textButtonScope: RowScope,
      composer: Composer,
      changed: Int,
      ->
      if (changed and 0x11 == 0x10 && composer.j()) {
        composer.K()
      } else {
        if (ComposerKt.H()) {
          ComposerKt.Q(
            77035955,
            changed,
            -1,
            "com.velvalix.drawanywhere.View.ComposableSingletons${'$'}SettingsViewKt.lambda${'$'}77035955.<anonymous> (SettingsView.kt:547)",
          )
        }
        TextKt.b(
          n1.g_2.a(R.string.settings_open_ad_inspector, composer, 6),
          null,
          w1_2.b.h(),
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
          MaterialTheme.a.c(composer, MaterialTheme.b).b(),
          composer,
          0x180,
          0,
          0xfffa,
        )
        if (ComposerKt.H()) {
          ComposerKt.P()
        }
      }
      Unit
    }

  /**
   * Puts an icon before the settings_share_with_friends text, in a row built exactly as
   * drawIconItem's is.
   */
  val shareItem: q_2 =
    c_2.c(-682786239, false) {
      textButtonScope: RowScope,
      composer: Composer,
      changed: Int,
      ->
      if (changed and 0x11 == 0x10 && composer.j()) {
        composer.K()
      } else {
        if (ComposerKt.H()) {
          ComposerKt.Q(
            -682786239,
            changed,
            -1,
            "com.velvalix.drawanywhere.View.ComposableSingletons${'$'}SettingsViewKt.lambda${'$'}-682786239.<anonymous> (SettingsView.kt:594)",
          )
        }
        val modifier = Modifier.c
        val fillWidthModifier = SizeKt.f(modifier, 0f, 1, null)
        val measurePolicy = RowKt.b(Arrangement.a.f(), Alignment.a.i(), composer, 54)
        var compositeKeyHash = ComposablesKt.a(composer, 0)
        val currentCompositionLocalMap = composer.q()
        val materializedModifier = ComposedModifierKt.e(composer, fillWidthModifier)
        val companion = j1.g_2.s
        var nodeFactory = companion.a()
        if (composer.k() == null) {
          ComposablesKt.c()
        }
        composer.G()
        if (composer.f()) {
          composer.s(nodeFactory)
        } else {
          composer.r()
        }
        var updater = Updater.a(composer)
        Updater.b(updater, measurePolicy, companion.e())
        Updater.b(updater, currentCompositionLocalMap, companion.g())
        var setCompositeKeyHash = companion.b()
        // As in drawIconItem, the hash write is skipped when updater.f() is false and updater.B()
        // already equals compositeKeyHash.
        if (updater.f() || updater.B() != compositeKeyHash) {
          updater.t(compositeKeyHash)
          updater.o(compositeKeyHash, setCompositeKeyHash)
        }
        Updater.b(updater, materializedModifier, companion.f())
        var rowScope = RowScopeInstance.a
        // The icon comes from e0.y_2.a applied to c0.b_2.a.a(), with settings_share_title as its
        // second argument. Its fourth argument, MaterialTheme.a.a(...).G(), is the same value the
        // text below passes third.
        IconKt.b(
          e0.y_2.a(c0.b_2.a.a()),
          n1.g_2.a(R.string.settings_share_title, composer, 6),
          PaddingKt.m(modifier, 0.0f, 0.0f, b2.h_2.k(12), 0.0f, 11, null),
          MaterialTheme.a.a(composer, MaterialTheme.b).G(),
          composer,
          0x180,
          0,
        )
        // The third argument here is the theme's .G() instead of w1_2.b.h(), and the int after
        // composer is 0 where the text-only items pass 0x180.
        TextKt.b(
          n1.g_2.a(R.string.settings_share_with_friends, composer, 6),
          null,
          MaterialTheme.a
            .a(composer, MaterialTheme.b)
            .G(),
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
          MaterialTheme.a
            .c(composer, MaterialTheme.b)
            .a(),
          composer,
          0,
          0,
          0xfffa,
        )
        composer.v()
        if (ComposerKt.H()) {
          ComposerKt.P()
        }
      }
      Unit
    }

  /**
   * Differs from shareItem only in its keys, its icon source e0.m_2.a and the settings_about_title
   * and settings_about_app strings.
   */
  val aboutItem: q_2 =
    c_2.c(1495982442, false) {
      textButtonScope: RowScope,
      composer: Composer,
      changed: Int,
      ->
      if (changed and 0x11 == 0x10 && composer.j()) {
        composer.K()
      } else {
        if (ComposerKt.H()) {
          ComposerKt.Q(
            1495982442,
            changed,
            -1,
            "com.velvalix.drawanywhere.View.ComposableSingletons${'$'}SettingsViewKt.lambda${'$'}1495982442.<anonymous> (SettingsView.kt:644)",
          )
        }
        val modifier = Modifier.c
        val fillWidthModifier = SizeKt.f(modifier, 0f, 1, null)
        val measurePolicy = RowKt.b(Arrangement.a.f(), Alignment.a.i(), composer, 54)
        var compositeKeyHash = ComposablesKt.a(composer, 0)
        val currentCompositionLocalMap = composer.q()
        val materializedModifier = ComposedModifierKt.e(composer, fillWidthModifier)
        val companion = j1.g_2.s
        var nodeFactory = companion.a()
        if (composer.k() == null) {
          ComposablesKt.c()
        }
        composer.G()
        if (composer.f()) {
          composer.s(nodeFactory)
        } else {
          composer.r()
        }
        var updater = Updater.a(composer)
        Updater.b(updater, measurePolicy, companion.e())
        Updater.b(updater, currentCompositionLocalMap, companion.g())
        var setCompositeKeyHash = companion.b()
        if (updater.f() || updater.B() != compositeKeyHash) {
          updater.t(compositeKeyHash)
          updater.o(compositeKeyHash, setCompositeKeyHash)
        }
        Updater.b(updater, materializedModifier, companion.f())
        var rowScope = RowScopeInstance.a
        // This is the same icon call privacyPolicyItem makes, e0.m_2.a on c0.b_2.a.a(), so the two
        // rows share an icon.
        IconKt.b(
          e0.m_2.a(c0.b_2.a.a()),
          n1.g_2.a(R.string.settings_about_title, composer, 6),
          PaddingKt.m(modifier, 0.0f, 0.0f, b2.h_2.k(12), 0.0f, 11, null),
          MaterialTheme.a.a(composer, MaterialTheme.b).G(),
          composer,
          0x180,
          0,
        )
        TextKt.b(
          n1.g_2.a(R.string.settings_about_app, composer, 6),
          null,
          MaterialTheme.a
            .a(composer, MaterialTheme.b)
            .G(),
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
          MaterialTheme.a
            .c(composer, MaterialTheme.b)
            .a(),
          composer,
          0,
          0,
          0xfffa,
        )
        composer.v()
        if (ComposerKt.H()) {
          ComposerKt.P()
        }
      }
      Unit
    }

  /**
   * Uses settings_privacy_policy both for the icon's second argument and for the visible text,
   * with the same icon source as aboutItem.
   */
  val privacyPolicyItem: q_2 =
    c_2.c(319458515, false) {
      textButtonScope: RowScope,
      composer: Composer,
      changed: Int,
      ->
      if (changed and 0x11 == 0x10 && composer.j()) {
        composer.K()
      } else {
        if (ComposerKt.H()) {
          ComposerKt.Q(
            319458515,
            changed,
            -1,
            "com.velvalix.drawanywhere.View.ComposableSingletons${'$'}SettingsViewKt.lambda${'$'}319458515.<anonymous> (SettingsView.kt:678)",
          )
        }
        val modifier = Modifier.c
        val fillWidthModifier = SizeKt.f(modifier, 0f, 1, null)
        val measurePolicy = RowKt.b(Arrangement.a.f(), Alignment.a.i(), composer, 54)
        var compositeKeyHash = ComposablesKt.a(composer, 0)
        val currentCompositionLocalMap = composer.q()
        val materializedModifier = ComposedModifierKt.e(composer, fillWidthModifier)
        val companion = j1.g_2.s
        var nodeFactory = companion.a()
        if (composer.k() == null) {
          ComposablesKt.c()
        }
        composer.G()
        if (composer.f()) {
          composer.s(nodeFactory)
        } else {
          composer.r()
        }
        var updater = Updater.a(composer)
        Updater.b(updater, measurePolicy, companion.e())
        Updater.b(updater, currentCompositionLocalMap, companion.g())
        var setCompositeKeyHash = companion.b()
        if (updater.f() || updater.B() != compositeKeyHash) {
          updater.t(compositeKeyHash)
          updater.o(compositeKeyHash, setCompositeKeyHash)
        }
        Updater.b(updater, materializedModifier, companion.f())
        var rowScope = RowScopeInstance.a
        IconKt.b(
          e0.m_2.a(c0.b_2.a.a()),
          n1.g_2.a(R.string.settings_privacy_policy, composer, 6),
          PaddingKt.m(modifier, 0.0f, 0.0f, b2.h_2.k(12), 0.0f, 11, null),
          MaterialTheme.a.a(composer, MaterialTheme.b).G(),
          composer,
          0x180,
          0,
        )
        // Unlike the share and about rows, the third argument reads .A() from the theme object.
        // The icon above still passes .G(), so the label and the icon get different values.
        TextKt.b(
          n1.g_2.a(R.string.settings_privacy_policy, composer, 6),
          null,
          MaterialTheme.a
            .a(composer, MaterialTheme.b)
            .A(),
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
          MaterialTheme.a
            .c(composer, MaterialTheme.b)
            .a(),
          composer,
          0,
          0,
          0xfffa,
        )
        // As in the other rows, composer.v() follows the last child and comes before the
        // ComposerKt.P check.
        composer.v()
        if (ComposerKt.H()) {
          ComposerKt.P()
        }
      }
      Unit
    }
}
