package notifications

import java.util.concurrent.atomic.AtomicInteger

/**
 * Ids for notifications that stand on their own, each new one differing from the last; they start
 * high, above the device ids that state notifications use.
 */
object RequestCodeGenerator {
    private val next = AtomicInteger(10_000)

    fun nextRequestCode(): Int = next.getAndIncrement()
}
