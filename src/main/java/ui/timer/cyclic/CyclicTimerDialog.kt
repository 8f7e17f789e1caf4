/*
 * Shows a bottom sheet where the user picks an on duration and an off duration (hours, minutes,
 * seconds) on two tabbed pages, sees a sentence describing the repeating on/off cycle, toggles an
 * active checkbox and saves. newInstance assigns the controller and device fields before the
 * dialog is shown. setupDialog inflates the layout and builds a TimePagerController whose change
 * callback rewrites the description. On save the pickers are read back through getPickers, checked
 * for non-zero, turned into seconds and sent as one map to importTimers. A companion field tracks
 * the latest dialog for current().
 */
package ui.timer.cyclic

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.models.DeviceType
import app.attr.ViewIds
import app.timer.list.TimerActions
import app.timer.list.TimerBaseViewHolder
import app.ui.getStringRes
import app.ui.runDelayed
import app.ui.showToast
import ir.midenor.needtool.views.A3RelativeLayout

@SuppressLint("SetTextI18n")
class CyclicTimerDialog : BottomSheetDialogFragment() {

    private var deviceType: DeviceType? = null
    private var deviceId: Int? = null
    private var controller: TimerActions? = null
    private var pagerController: TimePagerController? = null

    companion object Factory {

        /**
         * Latest dialog registered by newInstance or onAttach; onDestroy clears it only when it
         * still points to that same dialog.
         */
        private var instance: CyclicTimerDialog? = null

        /**
         * controller and deviceId are assigned only here, and onSaveClicked reads deviceId with
         * !!.
         */
        fun newInstance(controller: TimerActions?, deviceType: DeviceType?, deviceId: Int) = CyclicTimerDialog().also {
            it.controller = controller
            it.deviceType = deviceType
            it.deviceId = deviceId
            setInstance(it)
        }

        fun current() = instance

        fun setInstance(inst: CyclicTimerDialog) {
            instance = inst
        }


    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering again on attach keeps current() pointing at the dialog that is actually
        // attached.
        setInstance(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check stops an older dialog's destruction from clearing a newer registered
        // one.
        if (instance === this) instance = null
    }


    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        runDelayed(1000) { App.isFocused = true }
        dialog.setContentView(R.layout.df_timer_cyclic)
        // Must follow setContentView, because TimePagerController looks up the view pager and tab
        // layout inside this dialog.
        initPagers(dialog)

        dialog.findViewById<A3RelativeLayout>(ViewIds.rlActive)
            ?.setOnClickListener { toggleCheckBox(dialog, it) }

        dialog.findViewById<MaterialButton>(ViewIds.btnSave)
            ?.setOnClickListener { onSaveClicked(this, dialog, it) }

    }

    private fun initPagers(dialog: Dialog) {

        // -1 marks a page whose time has not been picked yet
        val times: Array<IntArray> = arrayOf(
            intArrayOf(-1, -1, -1),
            intArrayOf(-1, -1, -1)
        )

        // Page 0 is the on time and page 1 the off time, matching the titles order. Each change
        // stores that page's triple and rebuilds both strings; a page never changed keeps the
        // placeholder. For example, hour set to 1 on page 0 gives times[0] = [1,0,0] while t2
        // stays " - : - : - ".
        pagerController = TimePagerController(dialog, arrayOf(context?.getStringRes(R.string.switchon_time), context?.getStringRes(R.string.switchoff_time))) { page: Int, hour: Int, minute: Int, second: Int ->
            times[page] = intArrayOf(hour, minute, second)
            val t1 = if (times[0][0] == -1) " - : - : - " else TimerBaseViewHolder.formatTime(context, times[0][0], times[0][1], times[0][2])
            val t2 = if (times[1][0] == -1) " - : - : - " else TimerBaseViewHolder.formatTime(context, times[1][0], times[1][1], times[1][2])
            dialog.findViewById<AppCompatTextView>(ViewIds.tvDescription)
                ?.text = getString(R.string.device_is_on_then_off_and_repeat, t1, t2)
        }

        // Initial text, shown before any picker has moved.
        val t1 = " - : - : - "
        val t2 = " - : - : - "
        dialog.findViewById<AppCompatTextView>(ViewIds.tvDescription)
            ?.text = getString(R.string.device_is_on_then_off_and_repeat, t1, t2)
    }

    private fun toggleCheckBox(dialog: Dialog, v: View) {
        // Clicking anywhere on the row inverts the checkbox's current state.
        dialog.findViewById<MaterialCheckBox>(ViewIds.chkActive)
            ?.let { it.isChecked = !dialog.findViewById<MaterialCheckBox>(ViewIds.chkActive).isChecked }
    }

    private fun onSaveClicked(timerDialog: CyclicTimerDialog, dialog: Dialog, v: View) {

        // An entry stays null until its page is bound. In that case this check is false and the
        // duration below falls back to 0.
        val onPickers = timerDialog.pagerController?.getPickers()?.get(0)
        // Rejects an all-zero on duration with a toast and leaves the dialog open; indexes 2, 1, 0
        // are second, minute, hour.
        if (onPickers?.get(2)?.value == 0 && onPickers?.get(1)?.value == 0 && onPickers?.get(0)?.value == 0) {
            timerDialog.context?.showToast(timerDialog.context?.getStringRes(R.string.min_switchon_time_is_one_second))
            return
        }

        val offPickers = timerDialog.pagerController?.getPickers()?.get(1)
        if (offPickers?.get(2)?.value == 0 && offPickers?.get(1)?.value == 0 && offPickers?.get(0)?.value == 0) {
            timerDialog.context?.showToast(timerDialog.context?.getStringRes(R.string.min_switchoff_time_is_one_second))
            return
        }

        // Total seconds, e.g. 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723.
        val u_on = timerDialog.pagerController?.getPickers()?.get(0)?.let { it[0]!!.value * 3600 + it[1]!!.value * 60 + it[2]!!.value } ?: 0
        val t = 3
        val u_off = timerDialog.pagerController?.getPickers()?.get(1)?.let { it[0]!!.value * 3600 + it[1]!!.value * 60 + it[2]!!.value } ?: 0

        // s is 1 when checked and 0 when unchecked or when the checkbox is not found.
        val isActive = dialog.findViewById<MaterialCheckBox>(ViewIds.chkActive)?.let { if (it.isChecked) 1 else 0 } ?: 0
        timerDialog.controller?.importTimers(listOf(mapOf(
            "CMD" to 9,
            "u_on" to u_on,
            "u_off" to u_off,
            "t" to t,
            "s" to isActive,
            "c" to timerDialog.deviceId!!,
        ))) {
            // The sheet closes only when importTimers invokes this callback; allowing state loss
            // lets the dismiss go through even after state has been saved.
            timerDialog.dismissAllowingStateLoss()
        }

    }


}
