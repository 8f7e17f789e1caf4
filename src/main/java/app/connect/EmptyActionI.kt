/*
 * A stateless no-op action; each call returns immediately without side effects.
 */
package app.connect

object EmptyActionI : () -> Unit {
    override fun invoke() {}
}
