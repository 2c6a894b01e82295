/*
 * Provides the fixed Compose slot content for the dialogs of LaunchActivity: titles, messages and
 * buttons, with every text taken from a string resource. Each public val is a lambda that
 * delegates to a private @Composable function. The button labels are typed as RowScope lambdas so
 * that they can serve as the content of other buttons. Two buttons have side effects. The
 * trial-expired Close button clears the expired-timer state in RemoteSessionManager. The quick tip
 * OK button writes to LaunchActivity's shared showQuickTipDialog holder.
 */
package com.velvalix.drawanywhere.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.remote.RemoteSessionManager

/**
 * Composable content used by the dialogs of [LaunchActivity].
 */
object LaunchActivityComposables {
    /**
     * The RowScope receiver matches the content parameter of Material3 Button and TextButton, so
     * this lambda and the other RowScope vals can be passed directly as a button's content.
     */
    val upgradeNowButton: @Composable RowScope.() -> Unit = {
        upgradeNowButtonContent()
    }

    @Composable
    private fun RowScope.upgradeNowButtonContent() {
        Text(stringResource(R.string.upgrade_now))
    }

    val closeButton: @Composable RowScope.() -> Unit = {
        closeButtonContent()
    }

    @Composable
    private fun RowScope.closeButtonContent() {
        Text(stringResource(R.string.close))
    }

    val trialExpiredDismissButton: @Composable () -> Unit = {
        trialExpiredDismissContent()
    }

    @Composable
    private fun trialExpiredDismissContent() {
        // The click handler only calls RemoteSessionManager.clearTimerExpired. Unlike
        // dismissButton, it sets no dialog flag.
        TextButton(
            onClick = { clearTimerExpired() },
            content = closeButton
        )
    }

    private fun clearTimerExpired() {
        RemoteSessionManager.clearTimerExpired()
    }

    val trialExpiredTitle: @Composable () -> Unit = {
        trialExpiredTitleContent()
    }

    @Composable
    private fun trialExpiredTitleContent() {
        Text(stringResource(R.string.trial_expired_title))
    }

    val trialExpiredMessage: @Composable () -> Unit = {
        trialExpiredMessageContent()
    }

    @Composable
    private fun trialExpiredMessageContent() {
        Text(stringResource(R.string.remote_trial_expired_message))
    }

    val okButton: @Composable RowScope.() -> Unit = {
        okButtonContent()
    }

    @Composable
    private fun RowScope.okButtonContent() {
        Text(stringResource(R.string.ok))
    }

    val dismissButton: @Composable () -> Unit = {
        dismissButtonContent()
    }

    @Composable
    private fun dismissButtonContent() {
        // This button is the filled counterpart of the trial dialog's TextButton, and it reuses
        // okButton as its label.
        Button(
            onClick = { hideDialog() },
            content = okButton
        )
    }

    // Closes the quick tip dialog.
    private fun hideDialog() {
        // The dialog's visibility lives in a holder on LaunchActivity, not in this object, so the
        // write takes effect wherever that holder is read.
        LaunchActivity.showQuickTipDialog.value = false
    }

    val quickTipTitle: @Composable () -> Unit = {
        quickTipTitleContent()
    }

    @Composable
    private fun quickTipTitleContent() {
        Text(stringResource(R.string.quick_tip_title))
    }

    val quickTipMessage: @Composable () -> Unit = {
        quickTipMessageContent()
    }

    @Composable
    private fun quickTipMessageContent() {
        Text(stringResource(R.string.quick_tip_message))
    }

    val confirmButton: @Composable RowScope.() -> Unit = {
        confirmButtonContent()
    }

    @Composable
    private fun RowScope.confirmButtonContent() {
        Text(stringResource(R.string.ok))
    }

    val infoTitle: @Composable () -> Unit = {
        infoTitleContent()
    }

    @Composable
    private fun infoTitleContent() {
        Text(stringResource(R.string.info_title))
    }

    val overlayPermissionRationale: @Composable () -> Unit = {
        overlayPermissionRationaleContent()
    }

    @Composable
    private fun overlayPermissionRationaleContent() {
        Text(stringResource(R.string.overlay_permission_rationale))
    }
}
