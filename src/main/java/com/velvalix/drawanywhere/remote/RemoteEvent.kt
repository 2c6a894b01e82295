/*
 * Describes one drawing action as a Gson message for a remote session. @SerializedName fixes the
 * JSON keys, so renaming properties keeps the wire format. Because every parameter has a default,
 * Gson can use the no-argument constructor, and fields missing from the JSON keep these defaults.
 */
package com.velvalix.drawanywhere.remote

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class RemoteEvent(
	@SerializedName("type") val type: EventType = EventType.PathStart,
	@SerializedName("x") val x: Float = 0f,
	@SerializedName("y") val y: Float = 0f,
	@SerializedName("color") val color: Int = 0,
	@SerializedName("strokeWidth") val strokeWidth: Float = 0f,
	@SerializedName("brushType") val brushType: String = "",
	@SerializedName("emoji") val emoji: String = "",
	@SerializedName("effectType") val effectType: String? = null,
	@SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis(),
) {
	/**
	 * Gson writes these constants by name, so renaming one breaks messages exchanged with peers.
	 */
	enum class EventType {
		PathStart,      // Touch Down
		PathMove,       // Touch Move
		PathEnd,        // Touch Up
		Undo,
		Redo,
		Clear,
		ChangeColor,
		ChangeStrokeWidth,
		ChangeBrush,
		AddEmoji,
		TriggerEffect
	}
}
