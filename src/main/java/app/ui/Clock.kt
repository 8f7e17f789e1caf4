package app.ui

/**
 * The wall clock in milliseconds, read under the several names the callers use.
 */
object Clock {
    fun now(): Long = System.currentTimeMillis()
}

fun now(): Long = Clock.now()

val now: Long
    get() = Clock.now()

fun nowMillis(): Long = Clock.now()

fun currentMillis(): Long = Clock.now()
