/*
 * A Kotlin function type that also reports how many parameters it takes.
 */
package app.intrinsics

interface FunctionWithArity<R> : Function<R> {
    /**
     * Function arity
     */
    val arity: Int
}
