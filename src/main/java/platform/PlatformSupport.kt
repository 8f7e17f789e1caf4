package platform

import random.RandomBase
import random.SharedRandom

/** What the platform supplies to the shared code: here, the default source of random numbers. */
open class PlatformSupport {
    open fun defaultRandom(): RandomBase = SharedRandom()

    companion object {
        @JvmField
        val INSTANCE = PlatformSupport()
    }
}
