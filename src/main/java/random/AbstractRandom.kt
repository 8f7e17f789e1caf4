/*
 * Adapts the java.util.Random from getRandom to RandomBase, forwarding each draw and deriving
 * nextBits through RandomUtils.upperBits.
 */
package random

import java.util.Random

abstract class AbstractRandom : RandomBase() {
    abstract fun getRandom(): Random

    override fun nextBits(bitCount: Int): Int = RandomUtils.upperBits(getRandom().nextInt(), bitCount)

    override fun nextInt(): Int = getRandom().nextInt()

    override fun nextInt(bound: Int): Int = getRandom().nextInt(bound)

    override fun nextLong(): Long = getRandom().nextLong()
}
