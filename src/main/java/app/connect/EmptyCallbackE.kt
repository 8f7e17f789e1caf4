/*
 * A stateless callback taking two strings, a SwitchMode and a flag, ignoring all four.
 */
package app.connect

import com.brideto.data.local.models.SwitchMode

object EmptyCallbackE : (String?, String?, SwitchMode?, Boolean) -> Unit {
    override fun invoke(
        p1: String?,
        p2: String?,
        p3: SwitchMode?,
        p4: Boolean,
    ) = Unit
}
