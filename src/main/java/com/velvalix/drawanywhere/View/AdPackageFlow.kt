/*
 * Runs a two-step ad package flow. An intro dialog picks an AdPackage, then a batch player shows
 * that package's ads. Three remembered values decide which step composes. Both steps end by
 * calling the caller's onComplete or onDismiss, and each exit from the player also shows a Toast.
 */
package com.velvalix.drawanywhere.View

import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.velvalix.drawanywhere.model.AdPackage

/**
 * Ad package viewing flow
 *
 * Shows the package selection intro first, then the ad batch player for the selected package.
 */
@Composable
fun AdPackageFlowView(onComplete: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The intro shows first, and nothing here sets this flag back to true once a package is
    // chosen.
    var showIntroDialog by remember { mutableStateOf(true) }
    var selectedPackage by remember { mutableStateOf<AdPackage?>(null) }
    var showDetailsDialog by remember { mutableStateOf(false) }

    when {
        // Step 1: Show package selection intro
        showIntroDialog -> {
            // Arguments are positional: the first and third both forward to onDismiss, and the
            // middle lambda receives the chosen package.
            AdPackageIntroDialog(
                    onDismiss,
                    { selectedPackageFromDialog ->
                        selectedPackage = selectedPackageFromDialog
                        showIntroDialog = false
                        // Both flags flip in the same callback, so the next recomposition takes
                        // the player branch.
                        showDetailsDialog = true
                    },
                    onDismiss
            )
        }

        // Step 2: Show ad batch player
        showDetailsDialog && selectedPackage != null -> {
            // The branch condition has already checked selectedPackage for null, and the !! below
            // relies on that check.
            AdBatchPlayerView(
                    adPackage = selectedPackage!!,
                    onAllAdsCompleted = { totalDuration ->
                        // Show success and complete flow
                        Toast.makeText(
                                        context,
                                        "🎉 Success! ${totalDuration}h ad-free time earned!",
                                        Toast.LENGTH_LONG
                                )
                                .show()
                        onComplete()
                    },
                    onDismiss = {
                        // Handle early dismiss
                        Toast.makeText(context, "Progress saved", Toast.LENGTH_SHORT).show()
                        onDismiss()
                    }
            )
        }
    }
}
