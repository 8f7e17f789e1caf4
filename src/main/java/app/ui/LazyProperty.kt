package app.ui

import kotlin.reflect.KProperty

/**
 * A read/write property whose value comes from initializer on the first read, and again on the next
 * read after null was stored.
 */
class LazyProperty<T>(private val initializer: () -> T) : ReadWriteProperty<T> {
    private var cached: T? = null

    override var value: T
        get() = cached ?: initializer().also { cached = it }
        set(value) {
            cached = value
        }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = getValueFor(thisRef, property)

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = setValueFor(thisRef, property, value)
}
