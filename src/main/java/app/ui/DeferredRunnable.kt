/*
 * Holds one queued task: its runnable, an optional owner, the ProcessState it waits for, and where
 * it runs.
 */
package app.ui

import androidx.lifecycle.LifecycleOwner

data class DeferredRunnable(
    val runnable: Runnable,
    val owner: LifecycleOwner?,
    val runWhen: ProcessState,
    val onIO: Boolean
) {
    override fun toString(): String =
        "AFRunnable(runnable=$runnable, owner=$owner, runWhen=$runWhen, onIO=$onIO)"
}
