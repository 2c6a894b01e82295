/*
 * Shows a full-screen black surface that turns raw touches into drawing events and sends them to
 * the remote session. The overlay forwards each MotionEvent to handleTouchEvent. That function
 * maps it to a path event, takes color, width and brush from the drawing view when one is given,
 * and hands the result to RemoteSessionManager.
 */
package com.velvalix.drawanywhere.remote

import android.view.MotionEvent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvalix.drawanywhere.ViewModel.DrawSheetViewModel
import com.velvalix.drawanywhere.drawview.views.DrawContainerView

@Composable
fun BlindTouchOverlay(
	model: DrawSheetViewModel?,
	view: DrawContainerView?,
	color: Int = 0,
	brush: String = "PEN",
	size: Float = 10f,
	onTouchDown: () -> Unit = { },
) {
	Box(
		modifier = Modifier
			.fillMaxSize()
			.background(Color.Black)
			.pointerInteropFilter {
				// onTouchDown runs before the down event is converted and sent.
				if (it.action == MotionEvent.ACTION_DOWN) {
					onTouchDown.invoke()
				}
				handleTouchEvent(it, model, view, color, brush, size)
				// Returning true consumes every touch, so nothing beneath the overlay receives
				// input.
				true
			},
	) {
		Column(
			horizontalAlignment = Alignment.CenterHorizontally,
			verticalArrangement = Arrangement.Top,
		) {
			Spacer(modifier = Modifier.height(32.dp))
			Text(
				"Connected as Client.\nUse the toolbar below to draw.",
				modifier = Modifier.padding(horizontal = 32.dp),
				color = Color.Gray,
				fontSize = 16.sp,
				textAlign = TextAlign.Center,
			)
		}
	}
}

private fun handleTouchEvent(
	event: MotionEvent,
	viewModel: DrawSheetViewModel?,
	drawViewInstance: DrawContainerView?,
	overrideColor: Int,
	overrideBrush: String,
	overrideSize: Float,
) {
	val x = event.x
	val y = event.y
	// Only down, move and up produce events. Cancel and multi-pointer actions return here and send
	// nothing. The x and y values are sent as the event reports them, with no scaling.
	val type = when (event.action) {
		MotionEvent.ACTION_DOWN -> RemoteEvent.EventType.PathStart
		MotionEvent.ACTION_MOVE -> RemoteEvent.EventType.PathMove
		MotionEvent.ACTION_UP -> RemoteEvent.EventType.PathEnd
		else -> return
	}

	// With no view, the override arguments are used instead. With the defaults that gives color 0,
	// width 10f and brush "PEN".
	val currentColor = drawViewInstance?.getDrawColor() ?: overrideColor
	val currentWidth = drawViewInstance?.getDrawWidth() ?: overrideSize
	val currentBrush = drawViewInstance?.getDrawingTool()?.name ?: overrideBrush

	val remoteEvent = RemoteEvent(
		type = type,
		x = x,
		y = y,
		color = currentColor,
		strokeWidth = currentWidth,
		brushType = currentBrush,
		timestamp = System.currentTimeMillis(),
	)

	// The event is relayed to the session whether or not a view model is given
	RemoteSessionManager.sendEvent(remoteEvent)
}
