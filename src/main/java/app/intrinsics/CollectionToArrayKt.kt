/*
 * Copies a collection into an array, sizing it by collection.size but filling it from the
 * iterator. A collection whose iterator yields more or fewer elements still gets an array with
 * exactly the elements iterated. The one-argument form returns a new array. The two-argument form
 * fills the caller's array when it is big enough, and otherwise makes a new one with the same
 * component type.
 */
package app.intrinsics

private val EMPTY: Array<Any?> = Array(0) { i -> null }

fun toArray(collection: Collection<*>): Array<Any?> {
    if (collection.size == 0) return  EMPTY
    val iterator = collection.iterator()
    if (!iterator.hasNext()) return EMPTY
    var result = arrayOfNulls<Any>(collection.size)
    var index = 0
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext()) return result
            // Grows by about half: an index of 4 gives 13 ushr 1 = 6. When the sum overflows and
            // no growth results, the length is capped at 2147483645.
            var newLength = (index * 3 + 1) ushr 1
            if (newLength <= index) {
                if (index >= 2147483645) throw  OutOfMemoryError()
                newLength = 2147483645
            }
            result = result.copyOf(newLength)
        } else if (!iterator.hasNext()) {
            return result.copyOf(index)
        }
    }
}

fun toArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        if (array.size > 0) {
            array[0] = null
        }
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) {
            array[0] = null
        }
        return array
    }
    // The caller's array is reused only when it can hold every element the size promises.
    var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var index = 0
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext()) return result
            var newLength = (index * 3 + 1) ushr 1
            if (newLength <= index) {
                if (index >= 2147483645) throw  OutOfMemoryError()
                newLength = 2147483645
            }
            result = result.copyOf(newLength)
        } else if (!iterator.hasNext()) {
            // A caller's array that had spare room gets a null right after the last element,
            // marking where the copied elements end.
            if (result === array) {
                array[index] = null
                return array
            }
            return result.copyOf(index)
        }
    }
}
