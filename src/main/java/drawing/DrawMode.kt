/*
 * Three modes, stored per DrawingElement next to its brush type.
 */
package drawing

enum class DrawMode { DRAW, TEXT, ERASER }
