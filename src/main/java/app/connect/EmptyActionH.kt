/*
 * A stateless action whose invoke has an empty body, doing nothing.
 */
package app.connect

object EmptyActionH : () -> Unit {
    override fun invoke() {}
}
