/*
 * A stateless action with an empty body; invoking it does nothing.
 */
package app.connect

object EmptyActionN : () -> Unit {
    override fun invoke() {}
}
