/*
 * Device fragment that only shows the frg_dev_unknown layout with the
 * unknown_device_update_app_and_retry text. It switches off the base class's device behaviour: it
 * is not refreshable, applyState and pull-to-refresh do nothing, and it has no power button.
 * Everything else comes from BaseDeviceFragment.
 */
package app.ui.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import app.attr.ViewIds
import app.ui.getStringRes
import com.brideto.R
import com.brideto.data.local.models.SwitchMode
import com.brideto.ui.customviews.PowerButton
import ir.midenor.pullrefreshlayout.PullRefreshLayout

/**
 * The lint check for touch listeners without a click fallback is suppressed for the whole class.
 */
@SuppressLint("ClickableViewAccessibility")
class UnknownDeviceFragment : BaseDeviceFragment() {

    override fun isRefreshable() = false

    override fun onDeviceChanged(deleted: Boolean, updated: Boolean) {
        super.onDeviceChanged(deleted, updated)
    }

    override fun applyState(
        name: String?,
        value: Int?,
        mode: SwitchMode?,
        hasErrorWhenLoadingState: Boolean,
        isDeviceOnline: Boolean,
        isLocalConnected: Boolean
    ) = Unit

    override fun onRefresh(layout: PullRefreshLayout?, userAction: Boolean) = false

    /**
     * Returning null means the base class has no power button to bind for this screen.
     */
    override val powerButton: PowerButton? get() = null

    /**
     * The base onCreateView still runs for its side effects, but its returned view is discarded in
     * favour of this layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frg_dev_unknown, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shadows the parameter with requireView(), which here is the view just returned by
        // onCreateView.
        val view = requireView()
        // The lookup is nullable, so if the layout lacks this text view the text is simply not
        // set.
        view.findViewById<AppCompatTextView?>(ViewIds.txtUnknownDevice)
            ?.setText(context?.getStringRes(R.string.unknown_device_update_app_and_retry))
    }

    companion object

}
