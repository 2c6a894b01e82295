/*
 * Maps an index to the transformed array element, acting as an (Int) -> R function.
 */
package com.velvalix.drawanywhere.View

/**
 * Reading an index outside items throws from the array access, before transform runs.
 */
class ArrayItemAccessor<T, R>(private val transform: (T) -> R, private val items: Array<out T>) : (Int) -> R {
    fun itemAt(index: Int): R =
        transform.invoke(items[index])

    override fun invoke(index: Int): R =
        itemAt(index)
}
