/*
 * A bottom sheet that lets the user pick a countdown (days, hours, minutes, seconds), an action
 * from a spinner, and repeat, sound and notification flags, then turns them into one or more timer
 * maps handed to a TimerActions controller. The companion's create sets the device type, name,
 * channel and level and records the dialog as the shared instance. setupDialog inflates the
 * layout, loads the day labels and calls configurePickers before wiring listeners. The save button
 * runs onSaveClick, which reads every view and passes importTimers a lambda that dismisses the
 * sheet.
 */
package app.ui.timerdialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.NumberPicker
import android.widget.Spinner
import app.attr.ViewIds
import app.timer.list.TimerActions
import app.ui.getStringRes
import app.ui.postDelayed
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textview.MaterialTextView
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.models.DeviceGroup
import com.brideto.data.local.models.DeviceType
import ir.midenor.needtool.views.A3RelativeLayout

@SuppressLint("SetTextI18n")
class TimerAlarmDialog : BottomSheetDialogFragment() {

    /**
     * These four fields are set only by create; channel later feeds the "c" entry of each timer
     * map through a non-null assertion, so create must have run first.
     */
    private var controller: TimerActions? = null
    private var deviceType: DeviceType? = null
    private var name: String? = null
    private var channel: Int? = null

    /**
     * Filled in setupDialog before configurePickers, which shows these labels on the day picker;
     * updateRepeatLabel indexes it by the picker value.
     */
    private var days: Array<String>? = null
    /**
     * Compared with 5.0 in configurePickers, so with this default the notification row stays
     * hidden.
     */
    private var level: Double = 4.0

    /**
     * Sets picker ranges and builds the action list; a spinner position later becomes the "f"
     * value of a timer, so the order of items matters. NumberPicker needs at least eight labels in
     * days for the 0..7 range.
     */
    private fun Dialog.configurePickers() {
        findViewById<NumberPicker>(ViewIds.hourPicker)?.maxValue = 23
        findViewById<NumberPicker>(ViewIds.minutePicker)?.maxValue = 59
        findViewById<NumberPicker>(ViewIds.secondPicker)?.maxValue = 59
        findViewById<NumberPicker>(ViewIds.dayPicker)?.minValue = 0
        findViewById<NumberPicker>(ViewIds.dayPicker)?.maxValue = 7
        findViewById<NumberPicker>(ViewIds.dayPicker)?.displayedValues = days
        // Hidden at first because the day picker starts at 0; updateRepeatLabel shows it once
        // another day is picked.
        findViewById<A3RelativeLayout>(ViewIds.repeatRow)?.visibility = View.GONE
        findViewById<A3RelativeLayout>(ViewIds.notificationRow)?.visibility =
            if (level >= 5.0) View.VISIBLE else View.GONE
        // Positions 0 and 1 are off and on.
        var items = mutableListOf(
            this@TimerAlarmDialog.context?.getStringRes(R.string.turn_off),
            this@TimerAlarmDialog.context?.getStringRes(R.string.turn_on))
        // Change-state is added for every type except B_PATROM on a channel other than 0.
        if (deviceType == DeviceType.B_PATROM) {
            if (channel == 0) {
                items.add(this@TimerAlarmDialog.context?.getStringRes(R.string.change_state))
            }
        } else {
            items.add(this@TimerAlarmDialog.context?.getStringRes(R.string.change_state))
        }
        if (deviceType?.group == DeviceGroup.PSH213) {
            items.add(this@TimerAlarmDialog.context?.getStringRes(R.string.turn_on_momentarily))
        }
        // On channel 0 the last two entries are swapped for low, high and auto. With no PSH213
        // entry, [off, on, change] becomes [off, low, high, auto], so positions 1, 2 and 3 match
        // the states that onSaveClick checks.
        if (deviceType in arrayOf(DeviceType.COOLER_CTRL_B, DeviceType.COOLER_CTRL_C)) {
            if (channel == 0) {
                items.removeAt(items.lastIndex)
                items.removeAt(items.lastIndex)
                items.add(this@TimerAlarmDialog.context?.getStringRes(R.string.turn_on_low))
                items.add(this@TimerAlarmDialog.context?.getStringRes(R.string.turn_on_high))
                items.add(this@TimerAlarmDialog.context?.getStringRes(R.string.turn_on_auto))
            }
        }
        val adapter = ArrayAdapter(requireContext(), R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(R.layout.itm_spinner_dropdown)
        findViewById<Spinner>(ViewIds.actionSpinner)?.adapter = adapter
    }

    companion object {

        /**
         * Shared reference to the live dialog, set by create and onAttach and cleared by
         * onDestroyView.
         */
        var instance: TimerAlarmDialog? = null

        fun current() = instance

        fun create(
            controller: TimerActions?,
            deviceType: DeviceType?,
            name: String?,
            channel: Int,
            level: Double
        ) = TimerAlarmDialog().apply {

            this.controller = controller
            this.deviceType = deviceType
            this.name = name
            this.channel = channel
            this.level = level
            instance = this
        }

        /**
         * Tapping the row flips its checkbox, so the whole row works as the toggle; the other two
         * toggles work the same way.
         */
        private fun Dialog.toggleSound(view: View) {
            findViewById<MaterialCheckBox>(ViewIds.soundCheck)?.isChecked =
                !findViewById<MaterialCheckBox>(ViewIds.soundCheck).isChecked
        }

        private fun Dialog.toggleRepeat(view: View) {
            findViewById<MaterialCheckBox>(ViewIds.repeatCheck)?.isChecked =
                !findViewById<MaterialCheckBox>(ViewIds.repeatCheck).isChecked
        }

        private fun Dialog.toggleNotification(view: View) {
            findViewById<MaterialCheckBox>(ViewIds.notificationCheck)?.isChecked =
                !findViewById<MaterialCheckBox>(ViewIds.notificationCheck).isChecked
        }
    }

    private fun Dialog.updateRepeatLabel(
        picker: NumberPicker?,
        oldVal: Int,
        newVal: Int
    ) {
        // Day index 0 hides the repeat row because onSaveClick forces repeat on for that index
        // anyway.
        findViewById<A3RelativeLayout>(ViewIds.repeatRow)?.visibility = if (newVal == 0) View.GONE else View.VISIBLE
        findViewById<MaterialTextView>(ViewIds.repeatText)?.text =
            "${this@TimerAlarmDialog.context?.getStringRes(R.string.repeat_in_each)} ${
                days?.get(newVal) ?: ""
            }"
    }

    private fun Dialog.onSaveClick(view: View) {
        // Day index 0 stands for 8 days, any other index for one day less
        var day = findViewById<NumberPicker>(ViewIds.dayPicker)?.value ?: 0
        day = if (day > 0) day - 1 else 8
        // Example: index 3 gives 2 days, and 1 h 30 min 0 s adds 5400, so the total is 172800 +
        // 5400 = 178200 seconds; index 0 gives 8 days, or 691200 seconds.
        var totalTime = day * 24 * 3600
        totalTime += (findViewById<NumberPicker>(ViewIds.hourPicker)?.value ?: 0) * 3600
        totalTime += (findViewById<NumberPicker>(ViewIds.minutePicker)?.value ?: 0) * 60
        totalTime += findViewById<NumberPicker>(ViewIds.secondPicker)?.value ?: 0
        // Repeat is forced on when the day picker sits at index 0, whatever the checkbox says.
        val r = findViewById<MaterialCheckBox>(ViewIds.repeatCheck)?.isChecked == true
                || findViewById<NumberPicker>(ViewIds.dayPicker)?.value == 0
        val s = findViewById<MaterialCheckBox>(ViewIds.soundCheck)?.isChecked == true
        val n = findViewById<MaterialCheckBox>(ViewIds.notificationCheck)?.isChecked == true
        // For PSH212, positions above 2 move down by 3 and go to channel 1: position 4 becomes
        // state 1 on channel 1, while position 2 stays state 2 on the dialog's channel.
        val state =
            if (deviceType?.group == DeviceGroup.PSH212 &&
                (findViewById<Spinner>(ViewIds.actionSpinner)?.selectedItemPosition ?: 0) > 2
            ) (findViewById<Spinner>(ViewIds.actionSpinner)?.selectedItemPosition ?: 3) - 3
            else findViewById<Spinner>(ViewIds.actionSpinner)?.selectedItemPosition ?: 0
        val channelIndex = if (deviceType?.group == DeviceGroup.PSH212)
            if ((findViewById<Spinner>(ViewIds.actionSpinner)?.selectedItemPosition ?: 0) > 2) 1
            else channel
        else channel
        // Cooler speed actions on channel 0 turn into several timers; every other case sends one
        // timer whose "f" is the state.
        if (deviceType in arrayOf(DeviceType.COOLER_CTRL_B, DeviceType.COOLER_CTRL_C)
            && channel == 0
            && (state > 0)) {
            // States 1 and 2 switch channelIndex on and set channel 2 to 0 for low or 1 for high.
            // State 3 (auto) sends five timers at offsets 0, 300, 300, 360 and 360 seconds; for a
            // total of 3600 they fire at 3600, 3900, 3900, 3960 and 3960.
            when (state) {
                // Low or high speed
                in 1..2 -> controller?.importTimers(
                    listOf(
                        mapOf(
                            "CMD" to 6,
                            "u" to totalTime,
                            "t" to 2,
                            "f" to 1,
                            "r" to if (r) 1 else 0,
                            "s" to if (s) 1 else 0,
                            "notification" to if (n) 1 else 0,
                            "c" to channelIndex!!
                        ),
                        mapOf(
                            "CMD" to 6,
                            "u" to totalTime,
                            "t" to 2,
                            "f" to if (state == 1) 0 else 1,
                            "r" to if (r) 1 else 0,
                            "s" to if (s) 1 else 0,
                            "notification" to if (n) 1 else 0,
                            "c" to 2
                        )
                    )
                ) {
                    // Given to importTimers as its trailing lambda; dismissAllowingStateLoss does
                    // not throw if the state has already been saved.
                    dismissAllowingStateLoss()
                }
                // Auto
                else -> controller?.importTimers(
                    listOf(
                        mapOf(
                            "CMD" to 6,
                            "u" to totalTime,
                            "t" to 2,
                            "f" to 1,
                            "r" to if (r) 1 else 0,
                            "s" to if (s) 1 else 0,
                            "notification" to if (n) 1 else 0,
                            "c" to 1
                        ),
                        mapOf(
                            "CMD" to 6,
                            "u" to totalTime + 300,
                            "t" to 2,
                            "f" to 1,
                            "r" to if (r) 1 else 0,
                            "s" to if (s) 1 else 0,
                            "notification" to if (n) 1 else 0,
                            "c" to 0
                        ),
                        mapOf(
                            "CMD" to 6,
                            "u" to totalTime + 300,
                            "t" to 2,
                            "f" to 1,
                            "r" to if (r) 1 else 0,
                            "s" to if (s) 1 else 0,
                            "notification" to if (n) 1 else 0,
                            "c" to 2
                        ),
                        mapOf(
                            "CMD" to 6,
                            "u" to totalTime + 360,
                            "t" to 2,
                            "f" to 1,
                            "r" to if (r) 1 else 0,
                            "s" to if (s) 1 else 0,
                            "notification" to if (n) 1 else 0,
                            "c" to 0
                        ),
                        mapOf(
                            "CMD" to 6,
                            "u" to totalTime + 360,
                            "t" to 2,
                            "f" to 0,
                            "r" to if (r) 1 else 0,
                            "s" to if (s) 1 else 0,
                            "notification" to if (n) 1 else 0,
                            "c" to 2
                        )
                    )
                ) {
                    // Same dismissal as the low and high branch.
                    dismissAllowingStateLoss()
                }
            }
        } else controller?.importTimers(
            listOf(
                mapOf(
                    "CMD" to 6,
                    "u" to totalTime,
                    "t" to 2,
                    "f" to state,
                    "r" to if (r) 1 else 0,
                    "s" to if (s) 1 else 0,
                    "notification" to if (n) 1 else 0,
                    "c" to channelIndex!!
                )
            )
        ) {
            // Same dismissal, for the single-timer path.
            dismissAllowingStateLoss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registers the dialog again when it is attached without going through create, for example
        // after the fragment is recreated.
        instance = this
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The identity check keeps a newer dialog's registration from being wiped by an older one
        // being torn down.
        if (instance === this) instance = null
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        // Sets App.isFocused one second later, after the sheet has been set up.
        postDelayed(1000) { App.isFocused = true }
        // The content view must be set before any findViewById below, and days must be loaded
        // before configurePickers reads it.
        dialog.setContentView(R.layout.df_timer_alarm)
        days = context?.resources?.getStringArray(R.array.days)
        dialog.configurePickers()
        // Each change of day refreshes the repeat row's visibility and its label.
        dialog.findViewById<NumberPicker>(ViewIds.dayPicker)?.setOnValueChangedListener {
                picker: NumberPicker?, oldVal: Int, newVal: Int ->
            dialog.updateRepeatLabel(
                picker,
                oldVal,
                newVal
            )
        }
        dialog.findViewById<A3RelativeLayout>(ViewIds.soundRow)?.setOnClickListener { dialog.toggleSound(it) }
        dialog.findViewById<A3RelativeLayout>(ViewIds.repeatRow)?.setOnClickListener { dialog.toggleRepeat(it) }
        dialog.findViewById<A3RelativeLayout>(ViewIds.notificationRow)?.setOnClickListener { dialog.toggleNotification(it) }
        // Save gathers every value at click time, so the pickers and checkboxes have no state of
        // their own to keep in sync.
        dialog.findViewById<MaterialButton>(ViewIds.saveButton)?.setOnClickListener { dialog.onSaveClick(it) }
    }
}
