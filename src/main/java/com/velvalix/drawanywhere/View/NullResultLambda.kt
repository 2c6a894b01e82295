/*
 * Provides one shared function object that ignores its argument and always returns null.
 */
package com.velvalix.drawanywhere.View

object NullResultLambda : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
