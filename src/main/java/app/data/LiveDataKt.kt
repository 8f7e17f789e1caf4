package app.data

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.brideto.data.local.models.ObserverWrapper

/**
 * Runs observer with each value while owner is started; observing the same function twice adds it
 * once, since ObserverWrapper compares by function.
 */
fun <T> LiveData<T>.observeData(owner: LifecycleOwner, observer: (T) -> Unit) =
    observe(owner, ObserverWrapper(observer))
