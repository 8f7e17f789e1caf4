/*
 * Device screen that shows a grid of 40 numbered mini power buttons. The buttons are built in
 * onViewCreated and added to the flex container. The companion keeps every instance made by
 * create, and onDestroy drops it again. Refresh and state updates are not used on this screen.
 */
package app.terminal3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.attr.ViewIds
import app.ui.base.BaseDeviceFragment
import app.ui.doOnReady
import com.google.android.flexbox.FlexboxLayout
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.SwitchMode
import com.brideto.ui.customviews.PowerButton
import ir.midenor.pullrefreshlayout.PullRefreshLayout

class DeviceTerminalFragment : BaseDeviceFragment() {

    companion object {
        /**
         * Every fragment made through create is appended here and removed when it is destroyed.
         * The list is created on the first call.
         */
        var fragments: MutableList<DeviceTerminalFragment>? = null

        /**
         * Use this rather than the constructor so the device is set and the instance is put in
         * fragments.
         */
        fun create(device: Device): DeviceTerminalFragment {
            if (fragments == null)
                fragments = mutableListOf()

            return DeviceTerminalFragment().apply {
                this.device = device
                fragments?.add(this)
            }
        }
    }

    /**
     * Reads the first built button, so it is only valid after onViewCreated has filled buttons;
     * before that it throws IndexOutOfBoundsException.
     */
    override val powerButton: PowerButton get() = buttons[0]
    override fun isRefreshable(): Boolean = false
    /**
     * Returns true without doing anything, and isRefreshable reports false.
     */
    override fun onRefresh(layout: PullRefreshLayout?, userAction: Boolean): Boolean = true

    override fun onDeviceChanged(deleted: Boolean, updated: Boolean) {
        super.onDeviceChanged(deleted, updated)
    }

    /**
     * Ignores every argument, so state pushed from the base class has no effect here.
     */
    override fun applyState(
        address: String?,
        port: Int?,
        mode: SwitchMode?,
        state_updating: Boolean,
        moveToUsers: Boolean,
        showOnDevice: Boolean
    ) {
    }

    /**
     * Holds the buttons in channel order; index i is labelled i + 1.
     */
    private val buttons: MutableList<PowerButton> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frg_dev_terminal_ch_40, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Takes the instance out of the companion list so it is not kept after destruction.
        fragments?.remove(this)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        createButtons()
    }

    private fun createButtons() {
        val maxChannels = 40
        // Clearing here and removing the container's views keeps a recreated view from holding two
        // sets of buttons.
        buttons.clear()
        requireView().findViewById<FlexboxLayout>(ViewIds.flexButtons)?.removeAllViews()
        for (i in 0 until maxChannels) {
            buttons.add(PowerButton(requireContext(), null).apply {
                // Sizing and the label are applied in the doOnReady block, and requestLayout then
                // re-measures with the new size.
                doOnReady {
                    configure(
                        buttonSize = PowerButton.ButtonSize.MINI,
                        scaleValue = 0.7f,
                        label = "${i + 1}"
                    )
                    requestLayout()
                }
            })
            // If the layout lacks the flex container, the button is still kept in buttons but is
            // never shown.
            requireView().findViewById<FlexboxLayout>(ViewIds.flexButtons)?.addView(buttons[i])
        }
    }


}
