package com.velvalix.drawanywhere.View

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvalix.drawanywhere.Util.AdPackageManager
import com.velvalix.drawanywhere.Util.RewardedAdManager
import com.velvalix.drawanywhere.model.AdPackage

/**
 * Every exit path hides the player: completion reports the chosen index, while cancellation and
 * failures call onDismiss.
 */
internal suspend fun runAdBatchPlayer(
    adPackage: AdPackage,
    context: Context,
    batchCallback: RewardedAdManager,
    onDismiss: () -> Unit,
    countState: MutableIntState,
    indexState: MutableIntState,
    onIndexChange: (Int) -> Unit,
    isShowing: MutableState<Boolean>
) {
    try {
        // The cast throws for a non-Activity context, which lands in the catch below.
        AdPackageManager.watchPackageVideos(
            adPackage = adPackage,
            activity = context as Activity,
            rewardedAdManager = batchCallback,
            onProgress = { count, index -> setCounters(countState, indexState, count, index) },
            onComplete = { index -> selectAndHide(isShowing, onIndexChange, index) },
            onFinished = { hideAndDismiss(isShowing, onDismiss) }
        )
    } catch (e: Exception) {
        // Any failure (including a non-Activity context) closes the player
        isShowing.value = false
        onDismiss()
    }
}

private fun setCounters(countState: MutableIntState, indexState: MutableIntState, count: Int, index: Int) {
    countState.intValue = count
    indexState.intValue = index
}

/**
 * Hides the player before handing the index to the caller.
 */
private fun selectAndHide(isShowing: MutableState<Boolean>, onIndexChange: (Int) -> Unit, index: Int) {
    isShowing.value = false
    onIndexChange(index)
}

/**
 * Same closing order as the catch block: hide first, then dismiss.
 */
private fun hideAndDismiss(isShowing: MutableState<Boolean>, onDismiss: () -> Unit) {
    isShowing.value = false
    onDismiss()
}
