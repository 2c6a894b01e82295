/*
 * Encodes a RemoteEvent as a compact ordered map with short keys and decodes such a map back.
 * toMap always writes the type ordinal and truncated coordinates. It adds style fields only when
 * they are non-default and the event is not a PathMove. fromMap reads each key leniently with
 * defaults. Both ends must share the same EventType order and brush table.
 */
package com.velvalix.drawanywhere.remote

/**
 * Converts between [RemoteEvent] and a compact Map representation.
 *
 * Uses short keys and integer encoding for brush types.
 */
object RemoteEventSerializer {

    /**
     * A brush name missing from this table encodes as 0, which decodes to the empty name.
     */
    private val brushToInt = mapOf(
        "" to 0,
        "PEN" to 1,
        "HIGHLIGHTER" to 2,
        "ERASER" to 3,
        "DOTTED" to 4,
        "DASHED" to 5,
        "NEON" to 6,
        "GLOW" to 7,
        "LASER" to 8,
        "LINE" to 9,
        "RECTANGLE" to 10,
        "CIRCLE" to 11,
        "FILL" to 12,
        "COLOR_PICKER" to 13,
        "TRIANGLE" to 14,
        "STAR" to 15,
        "ARROW" to 16,
        "TEXT" to 17,
        "CROSSHAIR" to 18,
        "RULER" to 19,
        "FIBONACCI" to 20,
        "BLUR" to 21
    )
    private val intToBrush = brushToInt.entries.associate { it.value to it.key }

    /** Truncates to three decimal places. */
    private fun quantize(v: Float) = (v * 1000).toInt() / 1000f

    fun toMap(event: RemoteEvent): Map<String, Any?> = LinkedHashMap<String, Any?>().apply {
        put("t", event.type.ordinal)
        // Truncation keeps three decimals: 0.12345 becomes 123 / 1000 = 0.123.
        put("x", quantize(event.x))
        put("y", quantize(event.y))
        // For PathMove events, omit style data
        if (event.type != RemoteEvent.EventType.PathMove) {
            if (event.color != 0) put("c", event.color)
            if (event.strokeWidth > 0f) put("w", quantize(event.strokeWidth))
            if (event.brushType.isNotEmpty()) put("b", brushToInt[event.brushType] ?: 0)
        }
        if (event.emoji.isNotEmpty()) put("e", event.emoji)
        if (event.effectType != null) put("ef", event.effectType)
    }

    fun fromMap(map: Map<String, Any?>): RemoteEvent {
        // A missing or non-numeric type reads as ordinal 0, and an out-of-range ordinal falls back
        // to PathStart.
        val typeOrdinal = (map["t"] as? Number)?.toInt() ?: 0
        // Absent fields take the defaults that toMap omits, and the timestamp is the time of
        // decoding rather than a sent value.
        return RemoteEvent(
            type = RemoteEvent.EventType.values().getOrElse(typeOrdinal) { RemoteEvent.EventType.PathStart },
            x = (map["x"] as? Number)?.toFloat() ?: 0f,
            y = (map["y"] as? Number)?.toFloat() ?: 0f,
            color = (map["c"] as? Number)?.toInt() ?: 0,
            strokeWidth = (map["w"] as? Number)?.toFloat() ?: 0f,
            brushType = intToBrush[(map["b"] as? Number)?.toInt() ?: 0] ?: "",
            emoji = map["e"] as? String ?: "",
            effectType = map["ef"] as? String,
            timestamp = System.currentTimeMillis()
        )
    }
}
