/*
 * Wraps func as the observer, which stops receiving values once owner is destroyed.
 */
package livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

fun <T> LiveData<T>.observeWith(owner: LifecycleOwner, func: (T) -> Unit) = observe(owner) { func(it) }
