package flow

/**
 * emitNow suits non-suspending callers; emitSuspend must be called from a coroutine.
 */
interface Collector {

    /**
     * Collects the given [value].
     */
    fun emitNow(value: Any?)

    /**
     * Collects the given [value] from a coroutine.
     */
    suspend fun emitSuspend(value: Any?)
}
