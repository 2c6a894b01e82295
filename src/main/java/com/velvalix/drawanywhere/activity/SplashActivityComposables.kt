/*
 * Supplies the label for an update-now button as a RowScope composable lambda, so it can be passed
 * directly as a Material3 button's content.
 */
package com.velvalix.drawanywhere.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.velvalix.drawanywhere.R

object SplashActivityComposables {

    val updateNowButton: @Composable RowScope.() -> Unit = {
        updateNowButtonContent()
    }

    @Composable
    private fun RowScope.updateNowButtonContent() {
        Text(stringResource(R.string.update_now))
    }

}
