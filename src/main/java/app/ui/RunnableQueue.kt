package app.ui

import androidx.lifecycle.LifecycleOwner
import app.ui.ProcessState.FOREGROUNDED

object RunnableQueue {
    val queue = arrayListOf<DeferredRunnable>()

    /**
     * When the app is already in the requested state the runnable runs at once on the calling thread and is never queued.
     */
    fun enqueue(owner: LifecycleOwner, runWhen: ProcessState = FOREGROUNDED, onIO: Boolean = false, runnable: Runnable) {
        if ((runWhen == FOREGROUNDED) != AppState.instance.foreground) {
            queue.add(DeferredRunnable(runnable, owner, runWhen, onIO))
        } else {
            runnable.run()
        }
    }

    fun enqueue(runWhen: ProcessState = FOREGROUNDED, onIO: Boolean = false, runnable: Runnable) {
        if ((runWhen == FOREGROUNDED) != AppState.instance.foreground) {
            queue.add(DeferredRunnable(runnable, null, runWhen, onIO))
        } else {
            runnable.run()
        }
    }
}
