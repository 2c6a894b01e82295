/*
 * Gates start-up on a force-update check. Three SplashViewModel flows drive the screen. While
 * loading, only the background shows. If the update dialog is flagged and update data exists, a
 * dialog that cannot be dismissed sends the user to the store. Otherwise, once loading is false,
 * LaunchActivity starts and the splash finishes.
 */
package com.velvalix.drawanywhere.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.net.toUri
import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.ViewModel.SplashViewModel
import theme.AppTheme

/**
 * The launcher: runs SplashViewModel's force-update check, shows the update dialog when an update
 * is required, else opens LaunchActivity once loading has finished.
 */
class SplashActivity : ComponentActivity() {
    /**
     * viewModels() keeps the same SplashViewModel across configuration changes, so its flows keep
     * their values after rotation.
     */
    private val viewModel: SplashViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // savedInstanceState is null only on a fresh start, so recreating the activity does not
        // run the check a second time.
        if (savedInstanceState == null) viewModel.checkForceUpdate(this)

        setContent {
            AppTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val loading by viewModel.loadingFlow.collectAsState()
                    val showUpdate by viewModel.updateDialogFlow.collectAsState()
                    val forceUpdate by viewModel.forceUpdateFlow.collectAsState()

                    // The flag and the data must both be present. A flagged dialog with null data
                    // falls through to the loading branch instead.
                    if (showUpdate && forceUpdate != null) {
                        // A required update can't be dismissed: the only way on is the store.
                        AlertDialog(
                            onDismissRequest = { },
                            title = { Text(stringResource(R.string.update_required_title)) },
                            text = { Text(forceUpdate!!.message) },
                            confirmButton = {
                                Button(
                                    onClick = { openStore(forceUpdate!!.playStoreUrl) },
                                    content = SplashActivityComposables.updateNowButton
                                )
                            }
                        )
                    } else if (!loading) {
                        // The Unit key means LaunchActivity is started once, even if this branch
                        // recomposes before finish takes effect.
                        LaunchedEffect(Unit) {
                            startActivity(Intent(this@SplashActivity, LaunchActivity::class.java))
                            finish()
                        }
                    }
                }
            }
        }
    }

    private fun openStore(url: String) {
        // A blank store URL falls back to the store page built from this app's own package name.
        val target = url.ifBlank { "https://play.google.com/store/apps/details?id=$packageName" }
        startActivity(Intent(Intent.ACTION_VIEW, target.toUri()))
    }
}
