/*
 * A stateless no-op action; calling it changes nothing and returns Unit.
 */
package app.connect

object EmptyActionL : () -> Unit {
    override fun invoke() = Unit
}
