/*
 * A stateless callback that discards its two strings, SwitchMode and flag, returning Unit.
 */
package app.connect

import com.brideto.data.local.models.SwitchMode

object EmptyCallbackP : (String?, String?, SwitchMode?, Boolean) -> Unit {
    override fun invoke(
        p1: String?,
        p2: String?,
        p3: SwitchMode?,
        p4: Boolean,
    ) = Unit
}
