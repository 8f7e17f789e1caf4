/*
 * A stateless no-op action; every invoke returns Unit with no effect.
 */
package app.connect

object EmptyActionO : () -> Unit {
    override fun invoke() = Unit
}
