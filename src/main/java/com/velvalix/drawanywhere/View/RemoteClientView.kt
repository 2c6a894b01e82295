/*
 * Shows a black full-screen drawing surface whose strokes, tool switches and menu actions are sent
 * to a remote peer through one RemoteEventBroadcaster, which is remembered across recompositions.
 * When the native view is created, onViewCreated stores it in a Compose state and attaches the
 * path and tool listeners. The action callback later reads that state to scale stroke widths. Path
 * events and stroke widths are normalized against the view's current pixel size before sending,
 * and are dropped while that size is zero. The secondary button leaves this screen for
 * DrawActivity.
 */
package com.velvalix.drawanywhere.View

import android.content.Intent
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvalix.drawanywhere.Util.FloatingViewManager
import com.velvalix.drawanywhere.ViewModel.DrawSheetViewModel
import com.velvalix.drawanywhere.activity.DrawActivity
import com.velvalix.drawanywhere.drawview.views.DrawContainerView
import com.velvalix.drawanywhere.model.RemoteFeatureConfig
import com.velvalix.drawanywhere.remote.RemoteEvent
import com.velvalix.drawanywhere.remote.RemoteEventBroadcaster
import com.velvalix.drawanywhere.remote.RemoteGeometryHelper
import drawing.BrushType
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun RemoteClientView(config: RemoteFeatureConfig? = null) {
    val context = LocalContext.current
    // Without a ComponentActivity nothing is drawn, because both the drawing view and the detach
    // step need the activity itself.
    val activity = context as? ComponentActivity ?: return
    val viewModel = viewModel<DrawSheetViewModel>()
    val eventBroadcaster = remember { RemoteEventBroadcaster() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        Text(
            text = "Draw here to control the other device.\nClick the top right button to detach and draw over other apps.",
            modifier = Modifier.padding(16.dp),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )

        // The action callback receives no view argument, so it reads the view's width from here.
        // The value stays null until onViewCreated runs.
        val connectedNativeView = remember { mutableStateOf<DrawContainerView?>(null) }

        DrawContainerView(
            viewModel = viewModel,
            activity = activity,
            showMenuButton = true,
            onViewCreated = { nativeView ->
                connectedNativeView.setView(nativeView)
                nativeView.setOnPathEventListener { event ->
                    eventBroadcaster.forwardPathEvent(nativeView, event)
                }
                nativeView.onToolChanged = { tool ->
                    eventBroadcaster.forwardToolChange(tool)
                }
            },
            showSecondaryButton = true,
            onSecondaryClick = { activity.detachToOverlay() },
            action = { action -> eventBroadcaster.forwardAction(connectedNativeView, action) }
        )
    }
}

private fun MutableState<DrawContainerView?>.setView(nativeView: DrawContainerView) {
    value = nativeView
}

private fun MutableState<DrawContainerView?>.getView(): DrawContainerView? = value

private fun RemoteEventBroadcaster.forwardPathEvent(
    nativeView: DrawContainerView,
    event: RemoteEvent
) {
    val viewWidth = nativeView.width.toFloat()
    val viewHeight = nativeView.height.toFloat()
    // A view that has not been laid out yet reports a width and height of zero. Its events are
    // logged and dropped instead of being normalized against a zero size.
    if (viewWidth <= 0f || viewHeight <= 0f) {
        Log.w("RemoteClient", "Ignored event from invalid view size: w=$viewWidth h=$viewHeight")
        return
    }

    val normalized = RemoteGeometryHelper.normalizeEvent(
        event = event,
        viewWidth = viewWidth,
        viewHeight = viewHeight
    )
    onPathEvent(normalized)
}

private fun RemoteEventBroadcaster.forwardToolChange(tool: BrushType) {
    // Only the enum constant's name string is sent, so both sides must share the same BrushType
    // constant names.
    sendToolChange(tool.name)
}

private fun ComponentActivity.detachToOverlay() {
    try {
        // The floating icon is shown before DrawActivity starts, so it is in place even if the
        // steps below throw.
        FloatingViewManager.showIcon(this)
        val intent = Intent(this, DrawActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("SMOOTH_TRANSITION", true)
        startActivity(intent)
        // Both arguments are zero, so no enter or exit animation plays and the switch to
        // DrawActivity has no visible transition.
        overridePendingTransition(0, 0)
        // Close this screen shortly after the overlay activity has started
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // finish() runs on the main thread 150 ms after startActivity, and the zero
                // transition that follows also suppresses this screen's exit animation.
                delay(150)
                finish()
                overridePendingTransition(0, 0)
            } catch (e: Exception) { e.printStackTrace() }
        }
    } catch (e: Exception) {
        Log.e("RemoteClient", "Failed to detach smoothly", e)
        // This screen is closed on any failure above, even if DrawActivity never started.
        finish()
    }
}

private fun RemoteEventBroadcaster.forwardAction(
    nativeView: MutableState<DrawContainerView?>,
    action: DrawActivity.Action
) {
    // Each menu action maps to exactly one send call. Color, effect and emoji values are passed
    // through, and action types not listed here are ignored.
    when (action) {
        is DrawActivity.Action.PickColor -> sendColorChange(action.value)
        is DrawActivity.Action.LineSize -> {
            val view = nativeView.getView()
            // A LineSize change is dropped until a view with a nonzero width is registered,
            // because the width is scaled relative to the view's width.
            if (view != null && view.width > 0) {
                sendStrokeWidthChange(
                    RemoteGeometryHelper.normalizeStrokeWidth(
                        width = action.value,
                        viewWidth = view.width.toFloat()
                    )
                )
            }
        }

        is DrawActivity.Action.Undo -> sendAction(RemoteEvent.EventType.Undo)
        is DrawActivity.Action.Redo -> sendAction(RemoteEvent.EventType.Redo)
        is DrawActivity.Action.Clear -> sendAction(RemoteEvent.EventType.Clear)
        is DrawActivity.Action.TriggerEffect -> sendEffect(action.type.name)
        is DrawActivity.Action.AddEmoji -> sendEmoji(action.emoji)
        else -> {}
    }
}
