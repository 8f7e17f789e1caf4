/*
 * Shows a bottom sheet with two buttons that dismiss it and report LOCAL or ONLINE through the
 * callback given to create. A companion field tracks the latest instance. create sets it and
 * attaching sets it again. Only the instance it still points to clears it on detach, so current()
 * returns the most recently registered dialog or null.
 */
package device.upgrade

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import app.attr.ViewIds
import app.ui.onClick
import app.ui.scheduleDelayed
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.brideto.App
import com.brideto.R

@SuppressLint("SetTextI18n")
class UpgradeTypeDialog : BottomSheetDialogFragment() {

    /**
     * Defaults to a no-op, so an instance not built through create, such as one made by the
     * no-argument constructor, ignores button taps without failing.
     */
    private var callback: (UpgradeSource) -> Unit = NoOpCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Also records dialogs not built through create, so current() returns the most recently
        // attached one.
        setInstance(this)
    }

    override fun onDetach() {
        // The identity check stops an older dialog that detaches later from erasing a newer
        // dialog's registration.
        if (instance === this) setInstance(null)
        super.onDetach()
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        // Sets App.isFocused to true one second after setup, whichever button is pressed.
        scheduleDelayed(1000) {App.isFocused = true }

        dialog.setContentView(R.layout.df_device_upgrade_type)
        dialog.findViewById<MaterialButton>(ViewIds.btnLocal)?.onClick {
            // Dismisses before invoking the callback. The state-loss variant avoids the exception
            // a plain dismiss throws after the host has saved its state.
            dismissAllowingStateLoss()
            callback(UpgradeSource.LOCAL)
        }
        dialog.findViewById<MaterialButton>(ViewIds.btnOnline)?.onClick {
            dismissAllowingStateLoss()
            callback(UpgradeSource.ONLINE)
        }
    }

    companion object {
        private object NoOpCallback : (UpgradeSource) -> Unit {
            override fun invoke(source: UpgradeSource) {}
        }

        fun create(callback: (UpgradeSource) -> Unit): UpgradeTypeDialog {
            return UpgradeTypeDialog().apply { this.callback = callback }.also { setInstance(it) }
        }

        private var instance: UpgradeTypeDialog? = null
        fun current(): UpgradeTypeDialog? { return instance }
        fun setInstance(dialog: UpgradeTypeDialog?) { instance = dialog }
    }
}
