package com.velvalix.drawanywhere.View

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import c0.b_2

import e0.z_2

import u0.w1_2

object LaunchViewComposables {

    /** Launch button icon */
    val launchViewContent: @Composable () -> Unit = {
        Box(
                modifier = Modifier,
                contentAlignment = Alignment.Center
        ) {
            // A null contentDescription gives accessibility services no label, so this icon is
            // treated as decorative.
            Icon(
                    imageVector = z_2.a(b_2.a.a()),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = w1_2.b.h())
        }
    }

    /** Dismiss button icon */
    val dismissIconContent: @Composable () -> Unit = {
        Icon(
                imageVector = e0.h_2.a(b_2.a.a()),
        contentDescription = "Dismiss",
        tint = MaterialTheme.colorScheme.A().copy(alpha = 0.7f))
    }
}
