/*
 * Keeps each slot's content as one composable lambda on a single object, so every caller that
 * passes these into button, icon or dialog slots gets the same instances. The icons differ only in
 * image, content description and size (16, 18 or 20 dp), and the dialog entries are plain Text.
 */
package com.velvalix.drawanywhere.View

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velvalix.drawanywhere.R

/** The fixed slot contents of the drawing screen's buttons and text dialog. */
object DrawContainerViewSlots {
    /**
     * An empty lambda, so whatever slot receives it composes nothing.
     */
    val scaffoldFab: @Composable () -> Unit = {}
    val menuButtonIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, stringResource(R.string.desc_close), Modifier.size(18.dp))
    }
    val secondaryButtonIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ExitToApp, stringResource(R.string.desc_detach), Modifier.size(18.dp))
    }
    val cornerButtonIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Build, stringResource(R.string.desc_draw_tools), Modifier.size(20.dp))
    }
    val emojiDeleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, stringResource(R.string.desc_delete_emoji), Modifier.size(16.dp))
    }
    /**
     * These two descriptions are literal text, while the icons above read theirs from string
     * resources.
     */
    val crosshairDeleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Delete crosshair", Modifier.size(18.dp))
    }
    val textDeleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Delete text", Modifier.size(18.dp))
    }
    /**
     * The RowScope receiver matches Material3 button content slots, which lay out their children
     * in a row.
     */
    val confirmButtonContent: @Composable RowScope.() -> Unit = { Text("Add") }
    val dismissButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val dialogTitle: @Composable () -> Unit = { Text("Enter Text") }
    val textPlaceholder: @Composable () -> Unit = { Text("Type here...") }
}
