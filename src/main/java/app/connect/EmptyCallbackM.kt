/*
 * A stateless no-op callback; the two strings, mode and flag are all ignored.
 */
package app.connect

import com.brideto.data.local.models.SwitchMode

object EmptyCallbackM : (String?, String?, SwitchMode?, Boolean) -> Unit {
    override fun invoke(
        p1: String?,
        p2: String?,
        p3: SwitchMode?,
        p4: Boolean,
    ) = Unit
}
