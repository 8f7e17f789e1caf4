package helpers

import app.ui.LazyProperty
import app.ui.runInBackground

fun runAsync(func: () -> Unit) = runInBackground(func)

/** A read/write delegate loaded on first read, and loaded again on the next read after null was stored. */
fun <T> mutableLazy(initializer: () -> T) = LazyProperty(initializer)
