/*
 * Holds a single stateless function that maps any argument, null included, to null.
 */
package com.velvalix.drawanywhere.View

object NullValueLambda : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
