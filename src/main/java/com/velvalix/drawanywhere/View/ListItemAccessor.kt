/*
 * Maps an index to the transformed list element, acting as an (Int) -> R function.
 */
package com.velvalix.drawanywhere.View

/**
 * An index outside the list throws from the list access before transform runs.
 */
class ListItemAccessor<T, R>(private val transform: (T) -> R, private val items: List<T>) : (Int) -> R {
    fun itemAt(index: Int): R =
        transform.invoke(items[index])

    override fun invoke(index: Int): R =
        itemAt(index)
}
