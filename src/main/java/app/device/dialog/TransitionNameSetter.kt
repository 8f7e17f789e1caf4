/*
 * Restores shared-element transition names on the list row before resuming a postponed enter
 * transition.
 */
package app.device.dialog

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.attr.ViewIds
import app.ui.getFragmentClassName
import logging.Logger

internal class TransitionNameSetter(
    private val view: View,
    private val fragment: DevicesFragment
) : Runnable {
    override fun run() {
        Logger.log(fragment.getFragmentClassName(), "initRcl() rcl doOnPreDraw()")

        val rcl = fragment.view?.findViewById<RecyclerView?>(ViewIds.rcl)
        // The row is taken at the saved page's adapter position. When no holder exists there,
        // every assignment is skipped.
        val deviceViewHolder = rcl?.findViewHolderForAdapterPosition(
            DevicesFragment.getSavedPage(fragment.context)
        ) as DeviceViewHolder?

        deviceViewHolder?.rootLayout?.transitionName = DeviceViewHolder.layoutTransition
        deviceViewHolder?.nameText?.transitionName = DeviceViewHolder.nameTransition
        deviceViewHolder?.deviceImage?.transitionName = DeviceViewHolder.deviceImageTransition
        deviceViewHolder?.typeText?.transitionName = DeviceViewHolder.typeTransition
        deviceViewHolder?.serialText?.transitionName = DeviceViewHolder.serialTransition
        deviceViewHolder?.optionsImage?.transitionName = DeviceViewHolder.optionsTransition

        // This is called even when no row was found, so the postponed transition is never left
        // waiting.
        fragment.startPostponedEnterTransition()
    }
}
