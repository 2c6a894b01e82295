package com.velvalix.drawanywhere.View

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvalix.drawanywhere.Util.AdPackageManager
import com.velvalix.drawanywhere.Util.RewardedAdManager
import com.velvalix.drawanywhere.model.AdPackage

/**
 * Every exit path hides the player: completion reports the ad-free hours, while cancellation and
 * failures call onDismiss.
 */
internal suspend fun runAdBatchPlayer(
    adPackage: AdPackage,
    context: Context,
    rewardedAdManager: RewardedAdManager,
    onDismiss: () -> Unit,
    completedCount: MutableIntState,
    totalCount: MutableIntState,
    onAllAdsCompleted: (Int) -> Unit,
    isShowing: MutableState<Boolean>
) {
    try {
        // The cast throws for a non-Activity context, which lands in the catch below.
        AdPackageManager.watchPackageVideos(
            adPackage = adPackage,
            activity = context as Activity,
            rewardedAdManager = rewardedAdManager,
            onProgress = { completed, total -> setCounters(completedCount, totalCount, completed, total) },
            onComplete = { totalHours -> hideAndComplete(isShowing, onAllAdsCompleted, totalHours) },
            onFinished = { hideAndDismiss(isShowing, onDismiss) }
        )
    } catch (e: Exception) {
        // Any failure (including a non-Activity context) closes the player
        isShowing.value = false
        onDismiss()
    }
}

private fun setCounters(completedCount: MutableIntState, totalCount: MutableIntState, completed: Int, total: Int) {
    completedCount.intValue = completed
    totalCount.intValue = total
}

/**
 * Hides the player before handing the ad-free hours to the caller.
 */
private fun hideAndComplete(isShowing: MutableState<Boolean>, onAllAdsCompleted: (Int) -> Unit, totalHours: Int) {
    isShowing.value = false
    onAllAdsCompleted(totalHours)
}

/**
 * Same closing order as the catch block: hide first, then dismiss.
 */
private fun hideAndDismiss(isShowing: MutableState<Boolean>, onDismiss: () -> Unit) {
    isShowing.value = false
    onDismiss()
}
