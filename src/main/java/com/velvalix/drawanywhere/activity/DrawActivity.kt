/*
 * Runs the drawing screen as Compose content and routes each canvas action to local effects,
 * sharing, navigation or, for a remote client, a broadcast to the host. onCreate builds the
 * managers before setContent, and SessionContent then watches RemoteSessionManager to show the
 * trial and session-limit dialogs and to choose the hint. When the native canvas is created,
 * bindCanvas wires it one of two ways: as host it applies incoming events, and as client it
 * forwards local strokes and tool changes. Every exit path ends in finishNow, usually through
 * handleBackPress. The lifecycle callbacks show and hide the floating icon, fire save and load
 * triggers on the view model, and consume a one-time restore flag in PrefsStore.
 */
package com.velvalix.drawanywhere.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.Util.AdConfigManager
import com.velvalix.drawanywhere.Util.AdFreeManager
import com.velvalix.drawanywhere.Util.AppOpenAdManager
import com.velvalix.drawanywhere.Util.ConversionAnalytics
import com.velvalix.drawanywhere.Util.FloatingViewManager
import com.velvalix.drawanywhere.Util.OverlayModeHelper
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.Util.RewardedAdManager
import com.velvalix.drawanywhere.Util.ScreenCaptureManager
import com.velvalix.drawanywhere.Util.SmartAdManager
import com.velvalix.drawanywhere.View.DrawContainerView
import com.velvalix.drawanywhere.drawview.views.DrawContainerView
import com.velvalix.drawanywhere.ViewModel.DrawSheetViewModel
import com.velvalix.drawanywhere.model.EffectType
import com.velvalix.drawanywhere.remote.ConnectionStatus
import com.velvalix.drawanywhere.remote.RemoteEvent
import com.velvalix.drawanywhere.remote.RemoteEventBroadcaster
import com.velvalix.drawanywhere.remote.RemoteEventProcessor
import com.velvalix.drawanywhere.remote.RemoteGeometryHelper
import com.velvalix.drawanywhere.remote.RemoteSessionManager
import com.velvalix.drawanywhere.remote.RemoteSessionState
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import theme.AppTheme
import drawing.BrushType
import drawing.SymmetryAxis

/**
 * Owns the managers and the exit flow; the composables reach the view model and the managers
 * through the activity instance passed to them.
 */
class DrawActivity : ComponentActivity() {
    /**
     * Scoped to this activity, so it survives configuration changes, and every composable and
     * handler here shares this one instance.
     */
    private val viewModel: DrawSheetViewModel by viewModels()
    private lateinit var interstitialAdManager: SmartAdManager
    /**
     * Comes from a shared instance; the only thing read from it at exit is whether ad-free is
     * active.
     */
    private lateinit var rewardedAdManager: RewardedAdManager
    private lateinit var screenCaptureManager: ScreenCaptureManager

    // Timestamp when the activity started
    private var startTimeMillis: Long = 0
    /**
     * startTimeMillis is set first because handleBackPress measures session length from it. The
     * lateinit managers are assigned before setContent so that no action can reach them
     * uninitialised.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Record Start Time
        startTimeMillis = System.currentTimeMillis()
        
        // Initialize interstitial ad manager
        interstitialAdManager = SmartAdManager(this, getString(R.string.interstitial_ad_id))
        // Initialize Rewarded Ad Manager (singleton)
        rewardedAdManager = RewardedAdManager.getInstance(this, getString(R.string.rewarded_ad_id))
        rewardedAdManager.loadAdIfNeeded()
        
        // Log app launch for conversion analytics
        ConversionAnalytics.logAppLaunch(this)

        // The grant callback clears only the loading flag, while a denial also hides the dialog.
        // The captured bitmap itself arrives later through onScreenshotCaptured, which resets both
        // flags.
        screenCaptureManager = ScreenCaptureManager(
            activity = this,
            onGrantedCallback = { clearLoadingState() },
            onDeniedCallback = { hideDialogs() }
        )

        // Check for smooth transition extra
        if (intent.getBooleanExtra("SMOOTH_TRANSITION", false)) {
            // Passing zero for both animations suppresses the enter transition, which a caller can
            // request with the extra.
            overridePendingTransition(0, 0)
        }

        setContent {
            ContentWrapper {
                SessionContent(activity = this)
            }
        }
    }
    
    /**
     * Wraps every screen in AppTheme so that dialogs and canvas share one theme.
     */
    @Composable
    private fun ContentWrapper(
        content: @Composable () -> Unit
    ) {
        AppTheme(
            content = content
        )
    }

    /**
     * The flags are collected with an initial value of false, so each dialog stays hidden until
     * its flow emits true.
     */
    @Composable
    private fun SessionContent(activity: DrawActivity) {
        if (RemoteSessionManager.timerExpired.collectAsState(false).value) {
            // Both dismissing and confirming clear the shared flag, and clearing it is what hides
            // the dialog. Confirming also replaces the whole task with LaunchActivity and finishes
            // this screen.
            AlertDialog(
                onDismissRequest = { RemoteSessionManager.clearTimerExpired() },
                title = DrawActivityComposables.trialExpiredTitle,
                dismissButton = DrawActivityComposables.clearTimerExpiredButton,
                text = DrawActivityComposables.trialExpiredMessage,
                confirmButton = {
                    Button(onClick = {
                        RemoteSessionManager.clearTimerExpired()
                        val intent = Intent(activity, LaunchActivity::class.java).apply {
                            // Start the launcher in a fresh task
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            // Ask the launcher to show the package selection
                            putExtra("SHOW_PACKAGE_SELECTION", true)
                        }
                        activity.startActivity(intent)
                        activity.finish()
                    }, content = DrawActivityComposables.upgradeNowButton)
                }
            )
        }

        // This dialog has only a confirm button, and an outside dismiss clears the same flag.
        if (RemoteSessionManager.sessionLimitReached.collectAsState(false).value) {
            AlertDialog(
                onDismissRequest = { RemoteSessionManager.clearSessionLimitReached() },
                confirmButton = DrawActivityComposables.clearSessionLimitButton,
                title = DrawActivityComposables.sessionEndedTitle,
                text = DrawActivityComposables.sessionLimitMessage
            )
        }

        // The surface draws no background of its own, so only the canvas content paints the area.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Transparent
        ) {
            // Reading through the delegate recomposes on every session change, and each
            // composition passes its own snapshot on to bindCanvas.
            val sessionState by RemoteSessionManager.sessionState.collectAsState()

            // The guidance text exists only for a client; in every other state it is null, so no
            // message is passed.
            val clientGuidance = if (sessionState.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT) {
                stringResource(R.string.remote_client_instruction)
            } else null
            
            val isClientSession = sessionState.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT
            // Clients count against the remote instruction quota and hosts against the local one, so
            // the two roles can differ in showHint.
            val showHint = remember(isClientSession) { if (isClientSession) activity.viewModel.hasRemoteInstructionQuota(activity) else activity.viewModel.hasLocalInstructionQuota(activity) }
            
            // The hint shown is counted for the role, once per role, not per recomposition.
            LaunchedEffect(isClientSession) {
                // showHint was remembered under the same key, so a use is recorded only when the
                // hint was actually offered for the role.
                if (showHint) {
                    if (isClientSession) activity.viewModel.recordRemoteInstructionShown(activity) else activity.viewModel.recordLocalInstructionShown(activity)
                }
            }
            
            // This lambda captures the sessionState of the composition it was built in, and that
            // snapshot decides host or client wiring when the view calls back.
            val onBindCanvas = { nativeView: DrawContainerView ->
                bindCanvas(activity, sessionState, nativeView)
            }
            val onAction = { action: Action ->
                handleAction(activity, action)
            }

            DrawContainerView(
                modifier = Modifier,
                viewModel = activity.viewModel,
                activity = activity,
                onViewCreated = onBindCanvas,
                hintMessage = clientGuidance,
                showHint = showHint,
                action = onAction
            )
        }
    }

    /**
     * The host check comes before the client check, and a state that is neither leaves the canvas
     * purely local.
     */
    private fun bindCanvas(
        activity: DrawActivity,
        sessionState: RemoteSessionState,
        nativeView: DrawContainerView
    ) {
        if (sessionState.isHost) {
            // HOST (Viewer): Process incoming events
            val processor = RemoteEventProcessor(nativeView)
            
            // Start observing remote events
            activity.lifecycleScope.launch(Dispatchers.Main) {
                // The collector runs on Main inside lifecycleScope, so it ends with the activity
                // and touches the view only on the UI thread.
                RemoteSessionManager.observeEvents().collect { event: RemoteEvent ->
                    if (event.type == RemoteEvent.EventType.TriggerEffect) {
                        val effectTypeStr = event.effectType
                        if (effectTypeStr != null) {
                            try {
                                // valueOf throws for a name with no matching constant; the catch
                                // logs it and drops that single event while collection goes on.
                                val effectType = EffectType.valueOf(effectTypeStr)
                                // Spawn at the center of the canvas once its size is known
                                if (activity.viewModel.canvasWidth > 0f && activity.viewModel.canvasHeight > 0f) {
                                    // For example, a 1080×1920 canvas gives a centre of (540,
                                    // 960). If either dimension is still 0, the effect is skipped
                                    // without any log.
                                    val centerX = activity.viewModel.canvasWidth / 2f
                                    val centerY = activity.viewModel.canvasHeight / 2f
                                    activity.viewModel.spawnEffect(effectType, centerX, centerY)
                                }
                            } catch (e: Exception) {
                                Log.e("DrawActivity", "Unknown effect type: " + effectTypeStr)
                            }
                        }
                    } else {
                        // Every non-effect event, such as a stroke, undo or tool change, goes to
                        // the processor that is bound to this view.
                        processor.process(event)
                    }
                }
            }
        } else if (sessionState.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT) {
            // CLIENT (Drawer): Broadcast local events
            val broadcaster = RemoteEventBroadcaster()
            
            // Each local path event goes through forwardPathEvent, so the host receives it
            // together with this view's size context.
            nativeView.setOnPathEventListener { event: RemoteEvent ->
                forwardPathEvent(nativeView, broadcaster, event)
            }
            
            nativeView.onToolChanged = { tool: BrushType ->
                forwardToolChange(broadcaster, tool)
            }
        }
    }

    private fun forwardPathEvent(
        view: DrawContainerView,
        broadcaster: RemoteEventBroadcaster,
        event: RemoteEvent
    ) {
        // The view's measured pixel size is used here, not the view model's canvas size, and
        // events that arrive before layout, with width or height 0, are dropped.
        val width = view.width.toFloat()
        val height = view.height.toFloat()
        
        if (width > 0f && height > 0f) {
            val normalized = RemoteGeometryHelper.normalizeEvent(event, width, height)
            broadcaster.onPathEvent(normalized)
        }
    }

    private fun forwardToolChange(broadcaster: RemoteEventBroadcaster, tool: BrushType) {
        // The tool travels as its enum name, so the receiver has to map that name back to a
        // BrushType.
        broadcaster.sendToolChange(tool.name)
    }

    /**
     * Actions with no branch here, such as Save, Reset, Pen or ToggleGrid, do nothing in this
     * method. Forwarding to the host happens only while connected as a client, and each send
     * builds a new broadcaster.
     */
    private fun handleAction(activity: DrawActivity, action: Action) {
        when (action) {
            // Remote Effect Trigger
            is Action.TriggerEffect -> {
                 // Delay the trigger by 500ms, then calculate position
                 activity.lifecycleScope.launch(Dispatchers.Main) {
                     // The canvas size is read after the wait, so a canvas that gets sized during
                     // those 500 ms still qualifies. If the activity is destroyed first,
                     // lifecycleScope cancels the spawn.
                     delay(500L)
                     if (activity.viewModel.canvasWidth > 0f && activity.viewModel.canvasHeight > 0f) {
                         // Spawn at center of canvas
                         val centerX = activity.viewModel.canvasWidth / 2f
                         val centerY = activity.viewModel.canvasHeight / 2f
                         Log.d("DrawActivity", "Canvas: " + activity.viewModel.canvasWidth + "x" + activity.viewModel.canvasHeight + ", Spawning " + action.type + " at (" + centerX + ", " + centerY + ")")
                         activity.viewModel.spawnEffect(action.type, centerX, centerY)
                     } else {
                         Log.w("DrawActivity", "Canvas size not ready, skipping effect")
                     }
                 }
                 
                 // Haptic feedback (uses effect's pattern)
                 try {
                     // The haptic feedback fires at once, without waiting for the delayed spawn,
                     // and any exception it throws is ignored.
                     activity.window.decorView.performHapticFeedback(action.type.hapticFeedback)
                 } catch (ignored: Exception) {}
                 
                 // Broadcast to the remote host when connected as client
                 if (RemoteSessionManager.sessionState.value.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT) {
                     // The broadcast also goes out immediately; the host spawns the effect at the
                     // centre of its own canvas when it receives it.
                     RemoteEventBroadcaster().sendEffect(action.type.name)
                 }
            }
            
            is Action.Close -> {
                // Close and BackPressed share one exit path, so both log the session and may show
                // the interstitial.
                activity.handleBackPress()
            }
            
            else -> {
                if (action == Action.Undo) {
                    if (RemoteSessionManager.sessionState.value.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT) {
                        RemoteEventBroadcaster().sendAction(RemoteEvent.EventType.Undo)
                    }
                } else if (action == Action.Redo) {
                    if (RemoteSessionManager.sessionState.value.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT) {
                        RemoteEventBroadcaster().sendAction(RemoteEvent.EventType.Redo)
                    }
                } else if (action == Action.Clear) {
                    if (RemoteSessionManager.sessionState.value.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT) {
                        RemoteEventBroadcaster().sendAction(RemoteEvent.EventType.Clear)
                    }
                } else if (action == Action.ScreenCapture) {
                    ConversionAnalytics.logDrawingShareInitiated(activity)
                    // The share start is logged before the request, but completion is logged only
                    // when a non-null bitmap arrives.
                    activity.screenCaptureManager.requestScreenCapture { bitmap: Bitmap? ->
                        onScreenshotCaptured(activity, bitmap)
                    }
                } else if (action is Action.BackPressed) {
                    activity.handleBackPress()
                } else if (action == Action.OpenLauncher) {
                    // REORDER_TO_FRONT brings an existing launcher instance forward, and this
                    // screen then finishes directly without the session-end logging or the ad
                    // check.
                    val intent = Intent(activity, LaunchActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    }
                    activity.startActivity(intent)
                    activity.finish()
                } else if (action is Action.AddEmoji) {
                    val client = RemoteSessionManager.sessionState.value.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT
                    if (client) {
                        RemoteEventBroadcaster().sendEmoji(action.emoji)
                    }
                } else if (action is Action.PickColor) {
                    if (RemoteSessionManager.sessionState.value.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT) {
                        RemoteEventBroadcaster().sendColorChange(action.value)
                    }
                } else if (action is Action.LineSize) {
                    if (RemoteSessionManager.sessionState.value.connectionStatus == ConnectionStatus.CONNECTED_AS_CLIENT) {
                        // The width is scaled against the view model's canvas width before
                        // sending, so the host can interpret it for its own canvas.
                        RemoteEventBroadcaster().sendStrokeWidthChange(RemoteGeometryHelper.normalizeStrokeWidth(action.value, activity.viewModel.canvasWidth))
                    }
                } else {
                }
            }
        }
    }

    /**
     * Both flags are reset whatever the outcome, and a null bitmap means nothing is shared.
     */
    private fun onScreenshotCaptured(activity: DrawActivity, bitmap: Bitmap?) {
        activity.viewModel.isLoading.value = false
        activity.viewModel.isDialogShown.value = false
        if (bitmap != null) {
            activity.shareBitmap(activity, bitmap)
            ConversionAnalytics.logDrawingShareCompleted(activity)
        }
    }

    /**
     * For example, a 45 s session with a 30 s minimum reaches the threshold, but the interstitial
     * appears only if the config allows it on close and ad-free is not active.
     */
    private fun handleBackPress() {
        val drawingDuration = System.currentTimeMillis() - startTimeMillis
        
        // Log conversion analytics
        ConversionAnalytics.logDrawingSessionEnd(this, drawingDuration)
        
        val isAdFree = rewardedAdManager.isAdFreeActive()
        val minDrawingTime = AdConfigManager.getMinDrawingTimeMillis()
        val minTimeReached = drawingDuration >= minDrawingTime
        val shouldShowAd = AdConfigManager.shouldShowAdOnClose() && minTimeReached && !isAdFree
        val isPendingUpgrade = AppOpenAdManager.isAdSuppressed()
        
        // Integer division truncates to whole seconds, so 45 678 ms is logged as 45s.
        Log.d("DrawActivity", "Exit: Duration=" + (drawingDuration / 1000) + "s, Min=" + (minDrawingTime / 1000) + "s, ShowInterstitial=" + shouldShowAd + ", AdFree=" + isAdFree + ", PendingUpgradeDialog=" + isPendingUpgrade)

        if (shouldShowAd) {
             // The activity stays open until the manager invokes this callback, and only then does
             // it finish.
             interstitialAdManager.showAdIfEligible(this, drawingDuration, false) {
                 finishNow()
             }
        } else {
             // While suppression is pending for a user who is not ad-free, the suppression flag is
             // cleared before finishing; every branch then finishes the same way.
             if (isPendingUpgrade && !isAdFree) {
                 AppOpenAdManager.setAdSuppressed(false)
                 finishNow()
             } else {
                 finishNow()
             }
        }
    }

    /**
     * The floating icon is shown right after finish is requested, so it stays available once the
     * screen closes.
     */
    private fun finishNow() {
        finish()
        FloatingViewManager.showIcon(this)
    }
    
    private fun clearLoadingState() {
        viewModel.isLoading.value = false
    }
    
    private fun hideDialogs() {
        viewModel.isLoading.value = false
        viewModel.isDialogShown.value = false
    }
    
    private fun dismissProgressDialog() {
        // The null-safe call makes this a no-op when no dialog exists, and the field is cleared so
        // the dialog is not referenced again.
        progressDialog?.dismiss()
        progressDialog = null
    }

    // Writes the bitmap to the cache and opens the share chooser for it
    private fun shareBitmap(context: Context, bitmap: Bitmap) {
        try {
            // The file name is fixed, so each share overwrites the previous image in the cache.
            val cachePath = File(context.cacheDir, "images")
            cachePath.mkdirs()
            val stream = FileOutputStream("$cachePath/image.png")
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.close()
            val imagePath = File(context.cacheDir, "images")
            val imageFile = File(imagePath, "image.png")
            // The authority must match a FileProvider that is declared for this package and
            // exposes the cache images directory.
            val contentUri: Uri? = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", imageFile)
            if (contentUri != null) {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // This grant lets the receiving app read the cache file through the content URI
                // without any broader access.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareIntent.setDataAndType(contentUri, context.contentResolver.getType(contentUri))
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                // The promo text is formatted with the package name.
                val shareText = getString(R.string.share_created_with_promo, context.packageName)
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_share_subject))
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                shareIntent.type = "image/*"
                context.startActivity(Intent.createChooser(shareIntent, getString(R.string.settings_share_chooser)))
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(context, getString(R.string.share_failed), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is forwarded so the capture manager can complete its consent flow and fire
        // the grant or deny callback set in onCreate.
        screenCaptureManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // Together with onStop and onDestroy, this keeps the icon hidden only while this screen is
        // in the foreground.
        FloatingViewManager.hideIcon(this)
        // The ad-free state is refreshed on every resume, so the exit check in handleBackPress
        // reads a current value.
        AdFreeManager.getInstance(this).refresh()
    }

    override fun onStart() {
        super.onStart()
        // Update Edit time only if pending restore (one-time)
        if (PrefsStore.isPendingRestore(this)) {
            viewModel.updateEditTime()
            viewModel.loadTrigger.value = System.currentTimeMillis()
            PrefsStore.setPendingRestore(this, false)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent makes later reads of intent see the newest extras.
        setIntent(intent)
        OverlayModeHelper.setOverlayMode(this, false, viewModel)
        // Update Edit time only if pending restore
        if (PrefsStore.isPendingRestore(this)) {
            // onNewIntent can arrive without a following onStart, so the restore check is repeated
            // here; whichever callback runs first consumes the flag.
            viewModel.updateEditTime()
            viewModel.loadTrigger.value = System.currentTimeMillis()
            PrefsStore.setPendingRestore(this, false)
        }
    }
    
    override fun onPause() {
        super.onPause()
        // Leaving saves the drawing, so a return after overlay mode can restore it
        viewModel.saveTrigger.value = System.currentTimeMillis()
    }

    override fun onStop() {
        super.onStop()
        // Show the icon when the activity stops without finishing
        if (!isFinishing) {
            FloatingViewManager.showIcon(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dismissProgressDialog()
        // If finishing completely (BACK), show icon
        if (isFinishing) {
             FloatingViewManager.showIcon(this)
        }
    }

    override fun onBackPressed() {
        handleBackPress()
    }
    
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
         // Checking the repeat count filters out the key-repeat events of a held key.
         if (keyCode == KeyEvent.KEYCODE_BACK) {
             if (event.repeatCount == 0) handleBackPress()
             return true
         }
         // Only BACK is consumed, and a held BACK exits once; other keys go on to the default
         // handling.
         return super.onKeyDown(keyCode, event)
    }

    // Progress dialog, dismissed when the activity is destroyed
    private var progressDialog: ProgressDialog? = null
    
    
    /**
     * Every UI event that the canvas reports to handleAction; objects are matched by equality or
     * by type.
     */
    sealed class Action {
        // Navigation & System
        object Close : Action()
        object Save : Action()
        object Reset : Action()
        object ScreenCapture : Action()
        object OpenLauncher : Action()
        object BackPressed : Action()
        object Undock : Action()
        
        // Remote / Effects - Triggers a visual effect
        data class TriggerEffect(val type: EffectType) : Action()
        
        // Drawing History
        object Undo : Action()
        object Redo : Action()
        object Clear : Action()
        
        // Tools
        data class Shape(val value: BrushType) : Action()
        
        // Settings / State
        data class ToggleGrid(val show: Boolean) : Action()
        /**
         * Only the line size is forwarded to a remote host, after normalisation; EraserSize has no
         * branch in handleAction.
         */
        data class LineSize(val value: Float) : Action()
        data class EraserSize(val value: Float) : Action()
        data class ToggleFadingInk(val enabled: Boolean, val durationMs: Long) : Action()
        /**
         * The colour is sent to the host as the raw Int.
         */
        data class PickColor(val value: Int) : Action()
        /**
         * The emoji string is forwarded unchanged when connected as a client.
         */
        data class AddEmoji(val emoji: String) : Action()
        
        /**
         * Takes the empty fallback branch in handleAction.
         */
        object NoOpAction : Action()

        sealed class ActionCategory : Action()
        
        /**
         * Every subclass must supply a SymmetryAxis as its shape.
         */
        sealed class ToolAction : Action() {
            abstract val shape: SymmetryAxis
        }

        object Pen : Action()
        object Highlighter : Action()
        object Eraser : Action()
        object Help : Action()
        /**
         * Defaults to a size of 80 and a red colour when only a position is given.
         */
        data class AddCrosshair(val x: Float, val y: Float, val size: Float = 80f, val color: Int = android.graphics.Color.RED) : Action()
        object OpenSheet : Action()
        object ClosePanel : Action()
        object FillMode : Action()
        object ColorPickerMode : Action()
        object AddText : Action()
        object ImportImage : Action()
        /**
         * Carries both the on/off state and the axis, so a single action can switch the mirror
         * axis.
         */
        data class Symmetry(val enabled: Boolean, val axis: SymmetryAxis) : Action()
    }

}
