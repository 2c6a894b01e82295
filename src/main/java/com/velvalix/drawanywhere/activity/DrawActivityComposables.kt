/*
 * Holds ready-made composable lambdas that fill the title, text and button slots of the session
 * and trial dialogs, each showing one string resource. The two button lambdas wrap the label
 * lambdas and send their clicks through private handlers to RemoteSessionManager.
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
 * Composable content shared by the session and trial dialogs of [DrawActivity].
 */
object DrawActivityComposables {

    /**
     * Has a RowScope receiver so it can be passed straight as a Material button's content, but it
     * carries no click action of its own.
     */
    val upgradeNowButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.upgrade_now))
    }

    val closeButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.close))
    }

    /**
     * Uses closeButton as its label, and its click reaches onClearTimerExpired by function
     * reference.
     */
    val clearTimerExpiredButton: @Composable () -> Unit = {
            TextButton(
                onClick = ::onClearTimerExpired,
                content = closeButton
            )
    }

    private fun onClearTimerExpired() {
        RemoteSessionManager.clearTimerExpired()
    }

    val trialExpiredTitle: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.trial_expired_title))
    }

    val trialExpiredMessage: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.remote_trial_expired_message))
    }

    val okButton: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.ok))
    }

    /**
     * A filled Button, unlike the TextButton above, with okButton as its label; its click reaches
     * RemoteSessionManager.clearSessionLimitReached.
     */
    val clearSessionLimitButton: @Composable () -> Unit = {
            Button(
                onClick = ::onClearSessionLimitReached,
                content = okButton
            )
    }

    private fun onClearSessionLimitReached() {
        RemoteSessionManager.clearSessionLimitReached()
    }

    val sessionEndedTitle: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.session_ended_title))
    }

    val sessionLimitMessage: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.session_limit_message))
    }
}
