/*
 * A stateless no-op action; invoking it has no effect at all.
 */
package app.connect

object EmptyActionD : () -> Unit {
    override fun invoke() = Unit
}
