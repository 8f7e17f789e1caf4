/*
 * A stateless no-op action; each invoke just returns Unit, nothing more.
 */
package app.connect

object EmptyActionK : () -> Unit {
    override fun invoke() = Unit
}
