/*
 * Plain constants with no properties. Ordinals follow declaration order, so inserting an entry
 * shifts the ones after it.
 */
package drawing

/** Every brush, shape and tool the drawing views, the sheet and the remote events name. */
enum class BrushType {
    PEN, HIGHLIGHTER, DOTTED, DASHED, NEON, GLOW,
    LINE, RECTANGLE, CIRCLE, FILL, BLUR, TRIANGLE, STAR, ARROW,
    CROSSHAIR, RULER, FIBONACCI, LASER, TEXT, COLOR_PICKER
}
