/*
 * Holds two reusable composable lambdas for icons: a white star centred in a Box for a launch
 * button, and a translucent close icon for a dismiss button.
 */
package com.velvalix.drawanywhere.View

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.Color

/**
 * Both members are values rather than functions, so callers pass them directly where a composable
 * slot lambda is expected.
 */
object LaunchViewComposables {

    /** Launch button icon */
    val launchViewContent: @Composable () -> Unit = {
        Box(
                modifier = Modifier,
                contentAlignment = Alignment.Center
        ) {
            // The icon is fixed at 24dp and white, and its null content description leaves it
            // without an accessibility label.
            Icon(
                    imageVector = Icons.Default.Star,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White)
        }
    }

    /** Dismiss button icon */
    val dismissIconContent: @Composable () -> Unit = {
        Icon(
                imageVector = Icons.Default.Close,
        contentDescription = "Dismiss",
        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
    }
}
