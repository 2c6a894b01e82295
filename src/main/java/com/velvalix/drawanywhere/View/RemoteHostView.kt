/*
 * Collects the events of RemoteSessionManager for as long as the calling coroutine runs. The
 * processor state is read again for every event, so a processor set later still receives the
 * events that follow.
 */
package com.velvalix.drawanywhere.View

import androidx.compose.runtime.MutableState
import com.velvalix.drawanywhere.remote.RemoteEventProcessor
import com.velvalix.drawanywhere.remote.RemoteSessionManager

/**
 * Subscribes to remote events and forwards them to the processor.
 */
suspend fun forwardRemoteEvents(
    processorState: MutableState<RemoteEventProcessor?>
) {
    // Events that arrive while the state holds null are dropped, not queued.
    RemoteSessionManager.observeEvents().collect { event ->
        processorState.getProcessor()?.process(event)
    }
}

private fun MutableState<RemoteEventProcessor?>.getProcessor(): RemoteEventProcessor? = value
