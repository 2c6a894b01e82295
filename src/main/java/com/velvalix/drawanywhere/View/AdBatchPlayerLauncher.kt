package com.velvalix.drawanywhere.View

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvalix.drawanywhere.Util.RewardedAdManager
import com.velvalix.drawanywhere.model.AdPackage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * UI-level wiring that starts the ad-batch playback: flips the showing state and launches the
 * player coroutine. The heavy lifting lives in AdPackageManager (Util).
 */
fun launchAdBatchPlayer(
    scope: CoroutineScope,
    isShowing: MutableState<Boolean>,
    adPackage: AdPackage,
    context: Context,
    rewardedAdManager: RewardedAdManager,
    onDismiss: () -> Unit,
    completedCount: MutableIntState,
    totalCount: MutableIntState,
    onAllAdsCompleted: (Int) -> Unit
) {
    // Flipped synchronously, before launch, so the player shows even if the coroutine is
    // dispatched later.
    isShowing.value = true
    // Playback runs in the caller's scope; cancelling that scope stops it.
    scope.launch {
        runAdBatchPlayer(adPackage, context, rewardedAdManager, onDismiss, completedCount, totalCount, onAllAdsCompleted, isShowing)
    }
}
