package app.device.dialog

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.attr.ViewIds
import app.ui.getFragmentClassName
import logging.Logger

/**
 * Gives the saved page's holder views their shared-element names, then resumes the postponed enter
 * transition.
 */
internal class TransitionNameSetter(
    private val view: View,
    private val fragment: DevicesFragment
) : Runnable {
    override fun run() {
        Logger.log(fragment.getFragmentClassName(), "initRcl() rcl doOnPreDraw()")

        val rcl = fragment.findViewCached(ViewIds.rcl) as RecyclerView?
        val deviceViewHolder = rcl?.Z(
            DevicesFragment.getSavedPage(fragment.context)
        ) as DeviceViewHolder?

        deviceViewHolder?.rootLayout?.transitionName = DeviceViewHolder.rootTransitionName
        deviceViewHolder?.nameText?.transitionName = DeviceViewHolder.nameTransitionName
        deviceViewHolder?.deviceImage?.transitionName = DeviceViewHolder.imageTransitionName
        deviceViewHolder?.typeText?.transitionName = DeviceViewHolder.typeTransitionName
        deviceViewHolder?.serialText?.transitionName = DeviceViewHolder.serialTransitionName
        deviceViewHolder?.optionsImage?.transitionName = DeviceViewHolder.optionsTransitionName

        // This runs even when the holder is null, so the postponed transition still starts without
        // shared elements.
        fragment.startPostponedEnterTransition()
    }
}
