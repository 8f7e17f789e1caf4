package app.ui

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the blocks handed to execute one after the other, so a later block sees what an earlier one
 * stored.
 */
class NameMutex<T> {
    private val mutex = Mutex()

    suspend fun execute(block: suspend () -> T): T = mutex.withLock { block() }
}
