package util

import androidx.lifecycle.MutableLiveData
import app.ui.runOnMain

/**
 * A LiveData for events: every value posted from any thread reaches the observers, in order, where
 * MutableLiveData keeps only the last of values posted close together.
 */
class EventChannel<T> : MutableLiveData<T>() {
    override fun postValue(value: T) = runOnMain { setValue(value) }
}
