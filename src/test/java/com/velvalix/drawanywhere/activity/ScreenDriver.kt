/*
 * Reads and drives Compose screens across every window under Robolectric by taking
 * WindowManagerGlobal's list of root views, finding the Compose roots in them and walking their
 * semantics trees. prepare must run before a test's first activity. After that, idle and until
 * advance the paused clock, so frames, recomposition and posted work happen only when asked. click
 * and toggle find nodes by text in a freshly laid-out tree, invoke their OnClick action, then idle
 * 50 ms so the result is composed before the next read.
 */
package com.velvalix.drawanywhere.activity

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** Reads and clicks the Compose screens of every window (activity and dialogs). */
object ScreenDriver {
    /**
     * Call in @Before: frames advance only with the clock (the tabs' infinite animation would idle
     * for ever), and Compose's process-wide UI dispatcher and frame clock are pointed at this
     * test's Choreographer, which Robolectric renews per test (else recomposition stops after the first test).
     */
    fun prepare() {
        ShadowChoreographer.setPaused(true)
        // AndroidUiDispatcher.Main is one process-wide context; its interceptor element is the
        // dispatcher instance whose fields are replaced below.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(main, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(main, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(main, "scheduledFrameDispatch", false)
        ReflectionHelpers.setField(main.frameClock, "choreographer", Choreographer.getInstance())
    }

    /** Runs the main looper for [ms] of clock time, letting background work finish on the way. */
    fun idle(ms: Long = 0) {
        var left = ms
        do {
            ShadowLooper.idleMainLooper()
            val step = minOf(left, 100)
            if (step > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(2)
            left -= step
        } while (left > 0)
        // Runs whatever the last clock step posted.
        ShadowLooper.idleMainLooper()
    }

    /** Idles until [cond] holds, at most [ms] of clock time. */
    fun until(ms: Long = 5000, cond: () -> Boolean): Boolean {
        var waited = 0L
        while (!cond() && waited < ms) { idle(100); waited += 100 }
        return cond()
    }

    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        return views.toList()
    }

    /**
     * Collects Compose owners depth first and stops descending at each one found.
     */
    private fun roots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // Laid out first, as the Compose test rules do: a Scaffold composes its content only in layout.
        windows().flatMap { roots(it) }.forEach { it.measureAndLayoutForTest(); walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    fun texts(): List<String> = nodes().flatMap { n ->
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    }

    /**
     * Substring match over texts and content descriptions in every window.
     */
    fun shows(text: String) = texts().any { it.contains(text) }

    /** Clicks the nearest clickable node holding [text] (or having it as content description). */
    fun click(text: String) {
        var node: SemanticsNode? = nodes().lastOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains(text) } == true ||
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.any { it.contains(text) } == true
        } ?: error("No node with \"$text\" in ${texts()}")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node) { "Nothing clickable around \"$text\"" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle(50)
    }

    /** Flips the switch in the row that shows [text]: the first switch after it in the tree (a Row has no node of its own). */
    fun toggle(text: String) {
        val all = nodes()
        val label = all.indexOfLast { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        all.drop(label + 1).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle(50)
    }

    /** Draws the activity's window and its dialogs on one bitmap and writes it as a PNG. */
    fun screenshot(activity: Activity, file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows().filter { it.isAttachedToWindow && it.width > 0 }.forEach { it.draw(canvas) }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
