/*
 * Three drawing tools; only SHAPE carries data, the BrushType to draw.
 */
package com.velvalix.drawanywhere.View

import drawing.BrushType

/** Available drawing tools */
sealed class DrawTool {
    data object PEN : DrawTool()
    data class SHAPE(val shape: BrushType) : DrawTool()
    data object ERASER : DrawTool()
}
