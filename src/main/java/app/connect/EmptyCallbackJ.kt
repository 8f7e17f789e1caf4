/*
 * A stateless callback accepting two strings, a SwitchMode and a flag; its body is empty.
 */
package app.connect

import com.brideto.data.local.models.SwitchMode

object EmptyCallbackJ : (String?, String?, SwitchMode?, Boolean) -> Unit {

    override fun invoke(
        p1: String?,
        p2: String?,
        p3: SwitchMode?,
        p4: Boolean,
    ) {
    }
}
