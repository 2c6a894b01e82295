/*
 * Renders one selectable chip per bottom-sheet mode in a lazy list. The list supplies a scope and
 * an index, and the index picks a BottomSheetMode from items. A FilterChip then shows that mode's
 * label and a check mark when the mode equals the tab read from tabState. Tapping the chip gives
 * click feedback through the view and writes the mode back into tabState, so the next composition
 * reselects the chip. Composition is skipped when neither scope nor index changed, and the click
 * handler stays cached in the composer until the view or mode changes.
 */
package com.velvalix.drawanywhere.View

import android.view.View
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velvalix.drawanywhere.R

/**
 * Every element of items must be a BottomSheetMode, since each is cast on composition; tabState is
 * read to decide selection and written on each click.
 */
class ArrayItemsContent(private val items: Array<out Any?>, private val view: View, private val tabState: MutableState<BottomSheetMode?>) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, flags: Int) {
        var bitmask = flags
        // The composer is asked only when the caller has not already supplied these bits (flags
        // and 6 is zero); it adds 4 if the scope changed and 2 if not.
        if ((flags and 6) == 0) bitmask = bitmask or (if (composer.changed(scope)) 4 else 2)
        // Index uses the same pattern on bits 48, adding 32 on change and 16 otherwise; with flags
        // 0 and nothing changed this gives 2 or 16 = 18.
        if ((flags and 48) == 0) bitmask = bitmask or (if (composer.changed(index)) 32 else 16)
        // Skipping needs bits 128, 16 and 2 set with bit 1 clear; bit 128 only comes in with
        // flags, so the value 18 above gives 18 and 147 = 18, not 146, and still composes.
        if ((bitmask and 147) == 146 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress()) traceEventStart(-1043393750, bitmask, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:224)")
            // An index past the array throws, and an element of another type fails this cast with
            // ClassCastException.
            val mode = items[index] as BottomSheetMode
            composer.startReplaceableGroup(87306297)
            // Selection is plain equality with whatever getSheetTab reads from tabState, so a null
            // tab selects no chip.
            val selected = getSheetTab(tabState) == mode
            // The click lambda is rebuilt when the view instance or the mode's ordinal changes, or
            // when nothing is stored yet; otherwise the stored lambda, with the mode it captured,
            // is reused.
            val changed = composer.changedInstance(view) or composer.changed(mode.ordinal)
            var rememberedValue = composer.rememberedValue()
            if (changed || rememberedValue === Composer.Empty) {
                rememberedValue = {
                    performClickFeedback(view)
                    setSheetTab(tabState, mode)
                }
                composer.updateRememberedValue(rememberedValue)
            }
            // rememberedValue is untyped, so the cached handler is cast back to () -> Unit before
            // it reaches the chip.
            @Suppress("UNCHECKED_CAST")
            FilterChip(
                selected,
                rememberedValue as () -> Unit,
                rememberComposableLambda(-1359764216, true, { labelComposer: Composer, labelFlags: Int ->
                    if ((labelFlags and 3) == 2 && labelComposer.skipping) {
                        labelComposer.skipToGroupEnd()
                    } else {
                        if (isTraceInProgress()) {
                            traceEventStart(-1359764216, labelFlags, -1, "com.velvalix.drawanywhere.View.BottomSheetContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BottomSheetView.kt:750)")
                        }
                        // Each mode resolves its own string resource inside its own replaceable
                        // group, so switching modes swaps whole groups rather than mixing their
                        // contents.
                        val str = when (mode) {
                            BottomSheetMode.STANDARD -> {
                                labelComposer.startReplaceableGroup(-1063348498)
                                val text = stringResource(R.string.mode_standard, labelComposer, 6)
                                labelComposer.endReplaceableGroup()
                                text
                            }
                            BottomSheetMode.TEACHING -> {
                                labelComposer.startReplaceableGroup(-1063344786)
                                val text = stringResource(R.string.mode_teaching, labelComposer, 6)
                                labelComposer.endReplaceableGroup()
                                text
                            }
                            BottomSheetMode.FINANCE -> {
                                labelComposer.startReplaceableGroup(-1063341107)
                                val text = stringResource(R.string.mode_finance, labelComposer, 6)
                                labelComposer.endReplaceableGroup()
                                text
                            }
                            BottomSheetMode.GAMING -> {
                                labelComposer.startReplaceableGroup(-1063337492)
                                val text = stringResource(R.string.mode_gaming, labelComposer, 6)
                                labelComposer.endReplaceableGroup()
                                text
                            }
                            else -> {
                                // Any mode other than the four listed opens and closes an empty
                                // group and then throws NoWhenBranchMatchedException, so a new
                                // enum value needs its own branch here.
                                labelComposer.startReplaceableGroup(-1063350916)
                                labelComposer.endReplaceableGroup()
                                throw NoWhenBranchMatchedException()
                            }
                        }
                        Text(str, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, MaterialTheme.typography.k(), labelComposer, 0, 0, 65534)
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    }
                }, composer, 54),
                null,
                false,
                rememberComposableLambda(1896309259, true, { iconComposer: Composer, iconFlags: Int ->
                    if ((iconFlags and 3) == 2 && iconComposer.skipping) {
                        iconComposer.skipToGroupEnd()
                    } else {
                        if (isTraceInProgress()) {
                            traceEventStart(1896309259, iconFlags, -1, "com.velvalix.drawanywhere.View.BottomSheetContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BottomSheetView.kt:761)")
                        }
                        // The check mark is only drawn on the currently selected mode
                        if (getSheetTab(tabState) == mode) {
                            iconComposer.startReplaceableGroup(1244352025)
                            Icon(Icons.Default.Check, null, Modifier.padding(16.dp), 0L, iconComposer, 432, 8)
                            iconComposer.endReplaceableGroup()
                        } else {
                            // The unselected case still opens and closes an empty group, keeping
                            // the group structure of both branches matched.
                            iconComposer.startReplaceableGroup(1244657623)
                            iconComposer.endReplaceableGroup()
                        }
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    }
                }, composer, 54),
                null, null, null, null, null, null,
                composer, 196992, 0, 4056
            )
            // Closes the group opened before the chip; the trace end mirrors the start and runs
            // only while tracing.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
