package random

object RandomUtils {
    /** The upper bitCount bits of value, as a number below 2^bitCount; 0 bits give 0. */
    fun upperBits(value: Int, bitCount: Int): Int = value.ushr(32 - bitCount) and (-bitCount).shr(31)

    /** log2 of n rounded down, for n > 0. */
    fun log2(n: Int): Int = 31 - Integer.numberOfLeadingZeros(n)

    fun checkIntRange(from: Int, until: Int) = require(until > from) { rangeMessage(from, until) }

    fun checkLongRange(from: Long, until: Long) = require(until > from) { rangeMessage(from, until) }

    private fun rangeMessage(from: Any, until: Any) = "Random range is empty: [$from, $until)."
}
