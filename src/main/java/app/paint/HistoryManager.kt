package app.paint

import drawing.DrawingElement

/**
 * The drawing history. Elements up to lastIndex are shown; those after it are undone and come
 * back with redo until a new element is added.
 */
class HistoryManager {
    private val elements = mutableListOf<DrawingElement>()
    private var lastIndex = -1

    fun add(element: DrawingElement) {
        while (elements.size > lastIndex + 1) elements.removeAt(elements.size - 1)
        elements.add(element)
        lastIndex = elements.size - 1
    }

    fun removeAt(index: Int) {
        elements.removeAt(index)
        if (index <= lastIndex) lastIndex--
    }

    fun current(): DrawingElement? = elements.getOrNull(lastIndex)

    fun lastIndex(): Int = lastIndex

    fun size(): Int = elements.size

    fun getElements(): List<DrawingElement> = elements

    fun undo(): Boolean {
        if (lastIndex < 0) return false
        lastIndex--
        return true
    }

    fun redo(): Boolean {
        if (lastIndex >= elements.size - 1) return false
        lastIndex++
        return true
    }

    fun clear() {
        elements.clear()
        lastIndex = -1
    }
}
