package app.ui

import kotlin.reflect.KProperty

/**
 * A read/write property between an object and its owner
 */
interface ReadWriteProperty<T> {
    /**
     * Returns value of the property for the given object.
     */
    fun getValueFor(thisRef: Any?, property: KProperty<*>): T = value

    /**
     * Sets value of the property for the given object.
     */
    fun setValueFor(thisRef: Any?, property: KProperty<*>, value: T) {
        // Both accessors ignore thisRef and property, so every owner shares one value.
        this.value = value
    }

    var value: T
}
