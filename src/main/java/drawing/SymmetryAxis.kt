/*
 * Plain enum of symmetry choices with no properties. NONE comes first.
 */
package drawing

enum class SymmetryAxis { NONE, VERTICAL, HORIZONTAL, BOTH }
