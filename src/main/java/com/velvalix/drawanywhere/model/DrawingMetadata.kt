/*
 * Holds a drawing's emoji, text and image items, each defaulting to an empty list.
 */
package com.velvalix.drawanywhere.model

data class DrawingMetadata(
    val emojis: List<EmojiItem> = emptyList(),
    val textItems: List<TextItem> = emptyList(),
    val imageItems: List<ImageItem> = emptyList()
)
