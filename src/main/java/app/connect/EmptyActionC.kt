/*
 * A stateless no-op action; each invoke returns Unit, doing nothing else.
 */
package app.connect

object EmptyActionC : () -> Unit {
    override fun invoke() = Unit
}
