package com.velvalix.drawanywhere.remote

/**
 * Converts local drawing events into [RemoteEvent]s and forwards them to
 * the [RemoteSessionManager].
 *
 * Path events are only forwarded while [RemoteSessionManager.sessionState]
 * indicates a connected session.
 */
class RemoteEventBroadcaster {

    private val TAG = "RemoteEventBroadcaster"

    /** Forwards a path event when a session is connected. */
    fun onPathEvent(event: RemoteEvent) {
        // Only path events are dropped when no session is connected; every other send method in
        // this class forwards without this check.
        if (!RemoteSessionManager.sessionState.value.isConnected) return
        RemoteSessionManager.sendEvent(event)
    }

    /** Sends a brush tool change. */
    fun sendToolChange(brushType: String) {
        val event = RemoteEvent(
            type = RemoteEvent.EventType.ChangeBrush,
            brushType = brushType,
        )
        RemoteSessionManager.sendEvent(event)
    }

    /** Sends a color change. */
    fun sendColorChange(color: Int) {
        val event = RemoteEvent(
            type = RemoteEvent.EventType.ChangeColor,
            color = color,
        )
        RemoteSessionManager.sendEvent(event)
    }

    /** Sends a stroke width change. */
    fun sendStrokeWidthChange(width: Float) {
        val event = RemoteEvent(
            type = RemoteEvent.EventType.ChangeStrokeWidth,
            strokeWidth = width,
        )
        RemoteSessionManager.sendEvent(event)
    }

    /** Send a remote emoji overlay event. */
    fun sendEmoji(emoji: String) {
        val event = RemoteEvent(
            type = RemoteEvent.EventType.AddEmoji,
            emoji = emoji,
        )
        RemoteSessionManager.sendEvent(event)
    }

    /** Send a background effect trigger. */
    fun sendEffect(effectType: String) {
        val event = RemoteEvent(
            type = RemoteEvent.EventType.TriggerEffect,
            effectType = effectType,
        )
        RemoteSessionManager.sendEvent(event)
    }

    /** Send an action event such as Undo, Redo, or Clear. */
    fun sendAction(type: RemoteEvent.EventType) {
        // Only the type is set; every other field keeps its RemoteEvent default.
        val event = RemoteEvent(
            type = type,
        )
        RemoteSessionManager.sendEvent(event)
    }
}
