package ba

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import z9.o_2

/**
 * Hands every block to the shared scheduler [c_2.m] with the context [l_2.h].
 */
private object m_2 : CoroutineDispatcher() {

    /**
     * Regular dispatch; the last argument false is the only difference from dispatchYield.
     */
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        c_2.m.o0(block, l_2.h, false)
    }

    @InternalCoroutinesApi
    override fun dispatchYield(context: CoroutineContext, block: Runnable) {
        c_2.m.o0(block, l_2.h, true)
    }

    /**
     * Returns this dispatcher itself when the requested parallelism reaches [l_2.d].
     */
    @ExperimentalCoroutinesApi
    override fun limitedParallelism(parallelism: Int): CoroutineDispatcher {
        o_2.a(parallelism)
        // At or above l_2.d no limited wrapper is built and this same dispatcher is returned.
        return if (parallelism >= l_2.d) this else super.limitedParallelism(parallelism)
    }

}
