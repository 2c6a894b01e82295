/*
 * Gives a class's simple name, or null for anonymous classes.
 */
package viewmodel

import kotlin.reflect.KClass

public fun KClass<*>.getClassName(): String? = this.simpleName
