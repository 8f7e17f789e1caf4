/*
 * Builds one value from the argument of the first get call and caches it with double-checked
 * locking, so later arguments are ignored until set replaces it.
 */
package app.ui

open class CachedFactory<out T, in A>(private val creator: (a: A) -> T) {
    @Volatile
    private var cachedValue: T? = null

    fun get(a: A): T =
            cachedValue ?: kotlin.synchronized(this) {
                cachedValue ?: creator(a).also { cachedValue = it }
            }

    fun peek() = cachedValue

    fun getInstance(a: A): T = get(a)

    @Suppress("unused")
    fun set(value: @UnsafeVariance T) {
        cachedValue = value
    }
}
