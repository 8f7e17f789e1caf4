/*
 * Binary search over sorted int arrays, and a lookup built on it.
 */
package bytes

import okio.x0_2

fun IntArray.binarySearch(
    value: Int,
    fromIndex: Int,
    toIndex: Int,
): Int {
    var low = fromIndex
    var high = toIndex - 1

    while (low <= high) {
        val mid = (low + high).ushr(1)
        val midVal = this[mid]

        if (midVal < value) {
            low = mid + 1
        } else if (midVal > value) {
            high = mid - 1
        } else {
            return mid // value found
        }
    }

    return -(low + 1) // value not found.
}

fun x0_2.segmentIndexFor(
    value: Int,
): Int {
    var index: Int = L().binarySearch(value + 1, 0, M().size)
    // Searching for value + 1 and inverting a miss gives an insertion point. With L() = [0, 10,
    // 20] and M().size 3, value 10 gives 2 and value 9 gives 1.
    index = if (index < 0) index.inv() else index
    return index
}
