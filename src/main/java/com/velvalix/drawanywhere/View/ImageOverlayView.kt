package com.velvalix.drawanywhere.View

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage

import com.velvalix.drawanywhere.model.ImageItem

/**
 * Displays imported images over the drawing Canvas.
 *
 * Each image is positioned based on its ImageItem, and supports
 * gesture transforms via:
 * - Pinch-to-zoom
 * - Rotate
 * - Drag
 *
 * On long press: selects the image and displays an overlapping (X) button at its corner.
 * A tap deselects it.
 *
 * @param images List of ImageItem models that were imported
 * @param scale Global scale factor applied on top of each image's own scale
 * @param onTransform Callback to persist new transformations back into the ViewModel.
 * @param onRemove Callback to delete the image model from the list
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalGlideComposeApi::class)
@Composable
fun ImageOverlayView(
    images: List<ImageItem>,
    scale: Float,
    onTransform: (index: Int, x: Float, y: Float, scale: Float, rotation: Float) -> Unit,
    onRemove: (index: Int) -> Unit
) {
    // Holds the index of the currently selected image (long press to show X button)
    var selectedIndex by remember { mutableStateOf<Int?>(null) }

    images.forEachIndexed { index, item ->
        // Per-item state for X, Y, scale and rotation transforms.
        // Keyed on item.id so state persists correctly across re-renders.
        key(item.id) {
            // remember reads the model only on first composition for this id. Later model changes
            // reach these states through the LaunchedEffect below.
            val offsetX = remember { mutableFloatStateOf(item.x) }
            val offsetY = remember { mutableFloatStateOf(item.y) }
            val itemScale = remember { mutableFloatStateOf(item.scale) }
            val itemRotation = remember { mutableFloatStateOf(item.rotation) }

            // Keep state in sync when ViewModel updates the model from outside composition
            // without recreating the state object.
            LaunchedEffect(item) {
                // Only fields that differ from the model are written. Values the gesture already
                // set and reported are left as they are.
                if (offsetX.floatValue != item.x) offsetX.floatValue = item.x
                if (offsetY.floatValue != item.y) offsetY.floatValue = item.y
                if (itemScale.floatValue != item.scale) itemScale.floatValue = item.scale
                if (itemRotation.floatValue != item.rotation) itemRotation.floatValue = item.rotation
            }

            Box(
                modifier = Modifier
                    // Absolute position on screen using IntOffset
                    .offset {
                        // The pixel offset truncates toward zero (12.7 becomes 12, -3.9 becomes
                        // -3). The state keeps the fraction, so small pans still accumulate.
                        IntOffset(offsetX.floatValue.toInt(), offsetY.floatValue.toInt())
                    }
                    // Apply zoom + rotation transforms visually without re-layouting
                    .graphicsLayer {
                        // The image's own scale multiplies the global scale, so 1.5 at a global
                        // scale of 2 draws at 3x. The 200dp layout size does not change.
                        scaleX = itemScale.floatValue * scale
                        scaleY = scale * itemScale.floatValue
                        rotationZ = itemRotation.floatValue
                    }
            ) {
                Box(
                    modifier = Modifier
                        // All gesture detection: drag, pinch zoom, and rotate
                        .pointerInput(index) {
                            // Keyed on the index, so after a delete the block restarts and reports
                            // the item's new position in the list.
                            detectTransformGestures { _, pan, zoom, rotation ->
                                // Accumulate transforms into local Compose state for immediate feedback
                                offsetX.floatValue += pan.x
                                offsetY.floatValue += pan.y
                                // Zoom is a ratio per gesture event, so it multiplies: 1.2 then
                                // 0.5 leaves a scale of 0.6. Rotation is in degrees and adds.
                                itemScale.floatValue *= zoom
                                itemRotation.floatValue += rotation

                                // Report the new transform back to the caller
                                onTransform(index, offsetX.floatValue, offsetY.floatValue, itemScale.floatValue, itemRotation.floatValue)
                            }
                        }
                        .combinedClickable(
                            onLongClick = { selectedIndex = index },
                            onClick = { selectedIndex = null } // Tapping deselects
                        )
                ) {
                    // Render the image from local Uri
                    GlideImage(
                        model = item.uri,
                        contentDescription = "Imported Image",
                        modifier = Modifier.size(200.dp)
                    )
                }

                // Selection is stored by list position, not by item id.
                if (selectedIndex == index) {
                    // The button sits inside the transformed Box, so it scales and rotates with
                    // the image. It sits beside the gesture Box, so its taps never reach
                    // combinedClickable.
                    FloatingActionButton(
                        onClick = {
                            onRemove(index)
                            selectedIndex = null
                        },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 12.dp, y = (-12).dp)
                            .size(32.dp),
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    ) {
                        Icon(imageVector = Icons.Filled.Clear, contentDescription = "")
                    }
                }
            }
        }
    }
}
