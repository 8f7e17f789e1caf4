/*
 * Exposes the internal ArrayIterator as a public Iterator over any array.
 */
package app.intrinsics

public fun <T> iterator(array: Array<out T>): Iterator<T> = ArrayIterator(array)
