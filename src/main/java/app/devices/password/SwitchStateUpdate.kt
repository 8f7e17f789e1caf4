package app.devices.password

import android.widget.ProgressBar
import app.ui.fadeIn
import app.ui.fadeOut
import app.ui.toast
import com.google.android.material.switchmaterial.SwitchMaterial
import com.brideto.R

/**
 * This component is responsible for:
 *
 * 1. Reverting the switch back to its previous state.
 * 2. Hiding the loading indicator after a short delay.
 * 3. Displaying the operation result message.
 */
internal class SwitchStateUpdate(
    private val fragment: DevicePasswordFragment,
    private val checked: Boolean
) : (Int) -> Unit {
    /**
     * Failure handler for the switch change. i is a string resource id shown as a toast. Since
     * checked is the requested state, the switch is set to its opposite.
     */
    override fun invoke(i: Int) {
        try {
            setSwitchLoading(fragment, true)
            /**
             * 1. Restore the switch to its previous position.
             */
            fragment.requireView()
                .findViewById<SwitchMaterial>(R.id.chkAdmin).apply {
                    // requireView throws without a view. The catch swallows it, and no toast is
                    // shown.
                    isChecked = !checked
                }
            /**
             * 2. Wait briefly before
             *    making the final UI updates.
             */
            fragment.view
                ?.findViewById<SwitchMaterial?>(R.id.chkAdmin)?.apply {
                    // Runs 300 ms later, and only if the switch view exists now.
                    postDelayed({
                        resetViews(fragment)
                    }, 300)
                }
            /**
             * 3. Display the operation result to the user.
             */
            fragment.toast(i)
        } catch (e: Throwable) {
            // ignored
        }
    }
companion object {
    /**
     * Runs from the delayed callback. The fragment view may be gone by then, and then nothing
     * happens.
     */
    private fun resetViews(fragment: DevicePasswordFragment) {
        /**
         * 4. Hide the loading indicator.
         */
        fragment.view
            ?.findViewById<ProgressBar?>(R.id.sw1Loading)?.apply {
                fadeOut()
            }
        /**
         * 5. Show the switch again.
         */
        fragment.view
            ?.findViewById<SwitchMaterial?>(R.id.chkAdmin)?.apply {
                fadeIn()
            }
    }
}
}
