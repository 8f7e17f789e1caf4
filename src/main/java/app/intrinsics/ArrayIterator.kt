/*
 * Walks an array from front to back. A next call past the end rolls the index back and throws
 * NoSuchElementException, so hasNext stays false afterwards.
 */
package app.intrinsics

internal class ArrayIterator<T>(private val array: Array<out T>) : Iterator<T> {
    private var index = 0

    override fun hasNext(): Boolean {
        return index < array.size
    }

    override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            index--
            throw NoSuchElementException(e.message)
        }
    }

}
