package app.intrinsics

import x8.c_2

/**
 * Adds the arity property to c_2.
 */
interface FunctionWithArity<R> : c_2<R> {
    /**
     * Function arity
     */
    val arity: Int
}
