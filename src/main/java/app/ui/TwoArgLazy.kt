/*
 * Builds a value from the two arguments of the first getValue call, then returns the cached value
 * and ignores later arguments.
 */
package app.ui

open class TwoArgLazy<out T, in A, in B> constructor(private val creator: (a: A, b: B) -> T) {
    @Volatile
    private var cachedValue: T? = null

    fun getValue(a: A, b: B): T = cachedValue ?: kotlin.synchronized(this) {
        cachedValue ?: creator(a, b).also { cachedValue = it }
    }

    fun peekValue() = cachedValue
}
