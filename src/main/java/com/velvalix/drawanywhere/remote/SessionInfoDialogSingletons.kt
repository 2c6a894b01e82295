/*
 * Holds slot content for the session info dialog as fields of an object. Each field is created
 * once, when the object is first used.
 */
package com.velvalix.drawanywhere.remote

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close

internal object SessionInfoDialogSingletons {

	/**
	 * Held once so the same lambda instance is reused on every recomposition.
	 */
	internal val closeIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.Close, contentDescription = "Close"
		)
	}
}
