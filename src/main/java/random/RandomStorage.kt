package random

import java.util.Random

/** One java.util.Random per thread, so that threads never wait for each other's draws. */
class RandomStorage : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
