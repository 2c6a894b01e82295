/*
 * A floating drawing toolbar that can be dragged and collapsed. It is placed by pixel offsets that
 * the caller holds. It reports drag movement through onDrag and onDragEnd, and it sends
 * DrawActivity.Action values for undo, redo and switching between drawing and erasing. The
 * composable keeps no state of its own: isExpanded, isErasing, offsetX and offsetY all come from
 * the caller. The caller must apply each onExpandedChanged, onDrag and action callback and pass
 * the new values back, or the bar will not move, expand or change mode. Small private helpers turn
 * button clicks into actions, while the close button calls onToggleMinimize directly.
 */
package com.velvalix.drawanywhere.View.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.activity.DrawActivity

import kotlin.math.roundToInt

/**
 * Each parameter is read fresh on every recomposition. For example, a drag only moves the bar
 * after the caller adds the reported deltas into offsetX and offsetY and recomposes.
 */
@Composable
fun FloatingToolBar(
    modifier: Modifier = Modifier,
    onAction: (DrawActivity.Action) -> Unit,
    isErasing: Boolean = false,
    onToggleMinimize: () -> Unit,
    isExpanded: Boolean,
    onExpandedChanged: (Boolean) -> Unit,
    offsetX: Float,
    offsetY: Float,
    onDrag: (Float, Float) -> Unit,
    onDragEnd: () -> Unit,
) {
    // offsetX/offsetY are pixel offsets, rounded to whole pixels
    Box(
        modifier = modifier.offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) },
    ) {
        // RoundedCornerShape(50) uses a 50 percent corner radius, which gives the bar a pill shape
        // at any width. The drag detector sits on this Surface, so the whole bar acts as the drag
        // handle. Because pointerInput is keyed on Unit, the detector starts once and is not
        // restarted when the onDrag or onDragEnd lambdas change.
        Surface(
            shape = RoundedCornerShape(50),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
            shadowElevation = 4.dp,
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)
            ),
            modifier = Modifier.padding(4.dp)
                .pointerInput(Unit) {
                    // detectDragGestures reports the movement since the previous event, not the
                    // total distance. Moving the finger 10 px right and then 5 px more gives
                    // onDrag(10, 0) and then onDrag(5, 0), so the caller must add these into its
                    // offsets. Consuming each change stops parent pointer handlers from also
                    // reacting to the same movement.
                    detectDragGestures(
                        onDragEnd = onDragEnd,
                        onDrag = { change, dragAmount ->
                            change.consume()
                            onDrag(dragAmount.x, dragAmount.y)
                        }
                    )
                },
        ) {
            // The chevron button stays visible at all times, so a collapsed bar can always be
            // expanded again. Only the group of actions after it is animated in and out.
            Row(
                modifier = Modifier
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Expand/Collapse button
                IconButton(
                    onClick = { onExpandedChanged(!isExpanded) },
                    modifier = Modifier.size(32.dp),
                ) {
                    // The icon shows the direction of the next change, not the current state.
                    Icon(
                        imageVector =
                            when (isExpanded) {
                                // While expanded, the left chevron signals that a click will
                                // collapse the bar, because the click sends !isExpanded, which is
                                // false.
                                true -> Icons.Default.ChevronLeft
                                false -> Icons.Default.ChevronRight
                            },
                        contentDescription = "Expand/Collapse",
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                }

                // Main tool bar actions (hidden when collapsed)
                AnimatedVisibility(
                    visible = isExpanded,
                    enter = fadeIn() + expandHorizontally(),
                    exit = fadeOut() + shrinkHorizontally(),
                ) {
                    // Action buttons
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Undo and redo go through helpers that only forward a fixed action. Any
                        // undo history lives with whoever handles onAction.
                        IconButton(
                            onClick = { onUndoClick(onAction) },
                            modifier = Modifier.size(32.dp),
                        ) {
                            Icon(
                                Icons.AutoMirrored.Filled.Undo,
                                contentDescription = "Undo",
                                tint = LocalContentColor.current,
                            )
                        }
                        IconButton(
                            onClick = { onRedoClick(onAction) },
                            modifier = Modifier.size(32.dp),
                        ) {
                            Icon(
                                Icons.AutoMirrored.Filled.Redo,
                                contentDescription = "Redo",
                                tint = LocalContentColor.current,
                            )
                        }
                        // Draw/erase toggle, highlighted while erasing
                        IconButton(
                            onClick = { onEraseOrDrawToggle(isErasing, onAction) },
                            modifier = Modifier
                                .size(32.dp)
                                .background(
                                    color =
                                        when {
                                            // A translucent primary circle, at 20 percent alpha,
                                            // marks the eraser mode. Otherwise the background is
                                            // transparent, so the button looks like the others.
                                            isErasing -> MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                                            else -> Color.Transparent
                                        },
                                    shape = CircleShape,
                                ),
                        ) {
                            // The icon, its description and its tint all follow isErasing
                            // together. They show the current mode, while a click switches to the
                            // other one.
                            Icon(
                                painter = painterResource(
                                    if (isErasing) R.drawable.ic_action_eraser else R.drawable.ic_action_brush
                                ),
                                contentDescription =
                                    when (isErasing) {
                                        true -> stringResource(R.string.tool_erase)
                                        false -> stringResource(R.string.tool_draw)
                                    },
                                modifier = Modifier.size(20.dp),
                                tint =
                                    when (isErasing) {
                                        true -> MaterialTheme.colorScheme.primary
                                        false -> MaterialTheme.colorScheme.onSurface
                                    },
                            )
                        }
                        // close button
                        IconButton(
                            onClick = onToggleMinimize,
                            modifier = Modifier.size(32.dp),
                        ) {
                            // This button calls onToggleMinimize, not onExpandedChanged. It does
                            // something separate from the chevron's collapse.
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "Exit Setup",
                                tint = LocalContentColor.current,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Sends Undo to the caller's handler; nothing else happens locally.
 */
private fun onUndoClick(onAction: (DrawActivity.Action) -> Unit) {
    onAction(DrawActivity.Action.Undo)
}

/**
 * Sends Redo to the caller's handler; nothing else happens locally.
 */
private fun onRedoClick(onAction: (DrawActivity.Action) -> Unit) {
    onAction(DrawActivity.Action.Redo)
}

/**
 * Sends the action for the opposite of the current mode and does not change isErasing itself. The
 * highlight and icon only update once the caller handles the action and passes the new isErasing
 * back.
 */
private fun onEraseOrDrawToggle(
    isErasing: Boolean,
    onAction: (DrawActivity.Action) -> Unit,
) {
    // For example, isErasing true sends Pen, and isErasing false sends Eraser. If the caller never
    // updates isErasing, every click repeats the same action.
    when (isErasing) {
        true -> onAction(DrawActivity.Action.Pen)
        false -> onAction(DrawActivity.Action.Eraser)
    }
}
