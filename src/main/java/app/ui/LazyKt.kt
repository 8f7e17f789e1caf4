/*
 * Wraps an initializer in LazyProperty and exposes it as ReadWriteProperty.
 */
package app.ui

fun <T> lazy(initializer: () -> T): ReadWriteProperty<T> = LazyProperty(initializer)
