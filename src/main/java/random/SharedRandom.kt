/*
 * Supplies AbstractRandom with the Random held by this instance's own RandomStorage.
 */
package random

import java.util.Random

class SharedRandom : AbstractRandom() {
    private val randomStorage: RandomStorage = RandomStorage()

    override fun getRandom(): Random {
        return randomStorage.get()
    }
}
