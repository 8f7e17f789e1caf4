/*
 * Tracks whether the process is in the foreground and, on each change, runs the shared
 * RunnableQueue entries that were waiting for the new state. updateForeground sets the flag at
 * once, then starts a new thread that waits 500 ms and walks the queue. Each matching
 * DeferredRunnable goes either to a fresh thread (onIO) or to the main-thread handler, and is then
 * removed from the queue. RunnableQueue.enqueue reads the same foreground flag to choose between
 * running a task at once and queueing it, so the flag is set before the drain begins.
 */
package app.ui

import androidx.lifecycle.Lifecycle
import app.ui.ProcessState.BACKGROUNDED
import app.ui.ProcessState.FOREGROUNDED

/**
 * A single shared instance is reached through the companion's instance property.
 */
class AppState private constructor() {
    companion object {
        val instance = AppState()
    }

    /**
     * RunnableQueue.enqueue compares this flag against the requested ProcessState.
     */
    var foreground = false
    /**
     * The code shown here only ever clears this flag, which happens on every switch to background.
     */
    var skipPending = false
    fun updateForeground(isForeground: Boolean) {
        foreground = isForeground
        if (!isForeground) {
            skipPending = false
        }
        runInBackground {
            try {
                // If the sleep throws, this pass skips the drain and every entry stays queued
                // until the next state change.
                Thread.sleep(500)
            } catch (x: Throwable) {
                x.printStackTrace()
                return@runInBackground
            }
            // The count is read once, so entries added while the loop runs are not visited in this
            // pass.
            val cnt = RunnableQueue.queue.size
            // Entries are removed while iterating, so the index is shifted by the number already removed
            var removed = 0
            for (i in 0 until cnt) {
                try {
                    // Example: with cnt 3, if entry 0 is removed, then at i = 1 removed is 1 and
                    // index 0 holds what was the second entry.
                    val q = RunnableQueue.queue[i - removed]
                    // FOREGROUNDED entries drain on a switch to foreground, and BACKGROUNDED ones
                    // on a switch to background. Non-matching entries stay queued.
                    if (q.runWhen == FOREGROUNDED && isForeground) {
                        try {
                            if (q.onIO) {
                                runRunnableInBackground(q.runnable)
                            } else {
                                // If there is no owner, state is null, which is not DESTROYED, so
                                // the runnable is posted.
                                val state = q.owner?.lifecycle?.currentState
                                // A runnable whose owner is destroyed is dropped, but it is still
                                // removed from the queue below.
                                if (state != Lifecycle.State.DESTROYED) {
                                    postToMain(q.runnable)
                                }
                            }
                        } catch (x: Throwable) {
                            x.printStackTrace()
                        }
                        // Removal runs even if dispatch threw, so a failing entry is not retried.
                        try {
                            RunnableQueue.queue.removeAt(i - removed)
                            removed++
                        } catch (x: Throwable) {
                            x.printStackTrace()
                        }
                    } else if (q.runWhen == BACKGROUNDED && !isForeground) {
                        try {
                            if (q.onIO) {
                                runRunnableInBackground(q.runnable)
                            } else {
                                postToMain(q.runnable)
                            }
                        } catch (x: Throwable) {
                            x.printStackTrace()
                        }
                        try {
                            RunnableQueue.queue.removeAt(i - removed)
                            removed++
                        } catch (x: Throwable) {
                            x.printStackTrace()
                        }
                    }
                } catch (x: Throwable) {
                    x.printStackTrace()
                }
            }
        }
    }
}
