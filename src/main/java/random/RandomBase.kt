/*
 * Defines a generator by four primitive draws and derives ranged draws from them. The companion
 * Default is itself a RandomBase that forwards every call to one generator taken from
 * PlatformSupport, so calls such as RandomBase.nextInt(bound) work on the class name.
 */
package random

import platform.PlatformSupport
import java.io.Serializable

abstract class RandomBase {
    abstract fun nextBits(bitCount: Int): Int

    abstract fun nextInt(): Int

    abstract fun nextInt(bound: Int): Int

    abstract fun nextLong(): Long

    open fun nextInt(from: Int, until: Int): Int {
        RandomUtils.checkIntRange(from, until)
        val n = until - from

        // n is Int.MIN_VALUE only for a span of exactly 2^31, still a single bit; n and -n equals
        // n only for one set bit, e.g. 8 and -8 is 8.
        if (n > 0 || n == Int.MIN_VALUE) {
            if ((n and -n) == n) {
                val bitCount = RandomUtils.log2(n)
                return from + nextBits(bitCount)
            }

            var bits: Int
            var value: Int
            do {
                bits = nextInt().ushr(1)
                value = bits % n
            } while (bits - value + (n - 1) < 0)

            return from + value
        }

        // Spans wider than Int.MAX_VALUE draw whole ints until one lands in range.
        while (true) {
            val rnd = nextInt()
            if (rnd in from until until) {
                return rnd
            }
        }
    }

    open fun nextLong(from: Long, until: Long): Long {
        RandomUtils.checkLongRange(from, until)
        val n = until - from

        if (n > 0) {
            var bits: Long
            var v: Long
            if ((n and -n) == n) {
                val nLow = n.toInt()
                val nHigh = (n ushr 32).toInt()

                // A nonzero nLow means n < 2^32 and nHigh == 1 means exactly 2^32; e.g. 2^40 gives
                // nHigh = 256, with high bits over a full low word, and masking stops sign
                // extension.
                v = if (nLow != 0) {
                    val rndLow = nextBits(RandomUtils.log2(nLow))
                    rndLow.toLong() and 0xFFFFFFFFL
                } else if (nHigh == 1) {
                    nextInt().toLong() and 0xFFFFFFFFL
                } else {
                    val bitCount = RandomUtils.log2(nHigh)
                    (nextBits(bitCount).toLong() shl 32) + (nextInt().toLong() and 0xFFFFFFFFL)
                }

                return from + v
            }

            do {
                bits = nextLong().ushr(1)
                v = bits % n
            } while (bits - v + (n - 1) < 0L)

            return from + v
        }

        // A span that overflows Long draws whole longs until one fits.
        while (true) {
            val rnd = nextLong()
            if (rnd in from until until) {
                return rnd
            }
        }
    }

    companion object Default : RandomBase(), Serializable {

        private val defaultRandom: RandomBase = PlatformSupport.INSTANCE.defaultRandom()

        fun default(): RandomBase {
            return defaultRandom
        }

        override fun nextBits(bitCount: Int): Int = defaultRandom.nextBits(bitCount)

        override fun nextInt(): Int = defaultRandom.nextInt()

        override fun nextInt(bound: Int): Int = defaultRandom.nextInt(bound)

        override fun nextInt(from: Int, until: Int): Int = defaultRandom.nextInt(from, until)

        override fun nextLong(): Long = defaultRandom.nextLong()

        override fun nextLong(from: Long, until: Long): Long = defaultRandom.nextLong(from, until)
    }
}
