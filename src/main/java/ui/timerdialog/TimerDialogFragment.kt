/*
 * Shows a bottom sheet where the user picks an hour, minute and second offset plus an action, then
 * hands one or more timer maps to a TimerActions sender. newInstance stores the sender, device
 * type, topic and channel in plain fields and records the fragment in the companion's instance,
 * which onAttach refreshes and onDestroy clears. setupDialog sets the layout, lets setupViews fill
 * the picker ranges and the action spinner from the device type and channel, and wires the
 * listeners. Picker changes refresh two labels through updateTimerLabels, and the submit button
 * turns the picker values into seconds and the spinner choice into map entries.
 */
package ui.timerdialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.NumberPicker
import android.widget.Spinner

import androidx.appcompat.widget.AppCompatTextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textview.MaterialTextView
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.models.DeviceGroup
import com.brideto.data.local.models.DeviceType

import app.timer.list.TimerActions
import app.timer.list.TimerBaseViewHolder

import app.ui.getStringRes
import app.ui.runOnMainDelayed
import app.ui.showToast

import app.attr.ViewIds

import ir.midenor.needtool.views.A3RelativeLayout

/**
 * SetTextI18n is suppressed because the labels are built by joining resource strings with literal
 * spaces.
 */
@SuppressLint("SetTextI18n")
class TimerDialogFragment : BottomSheetDialogFragment() {

    /**
     * Both newInstance and onAttach write instance, so current() returns whichever fragment did so
     * last.
     */
    companion object {
        /**
         * Holds the most recently created or attached fragment; cleared when that fragment is destroyed.
         */
        var instance: TimerDialogFragment? = null

        fun current() = instance

        /**
         * Inputs are assigned directly to fields before the fragment is shown. setupViews and the
         * submit handler read deviceType and channel, and the submit path's finalAt!! depends on
         * channel having been set here.
         */
        fun newInstance(
            sender: TimerActions?,
            type: DeviceType?,
            topic: String?,
            channel: Int
        ): TimerDialogFragment {
            val fragment = TimerDialogFragment()
            fragment.sender = sender
            fragment.deviceType = type
            fragment.topic = topic
            fragment.channel = channel
            instance = fragment
            return fragment
        }
    }

    /**
     * Receives the timer maps through importTimers. When null, submit sends nothing and no
     * dismissal callback runs.
     */
    private var sender: TimerActions? = null
    private var deviceType: DeviceType? = null
    private var topic: String? = null
    /**
     * Used both to choose spinner items and, through finalAt, as the "c" entry. It stays null
     * unless newInstance sets it.
     */
    private var channel: Int? = null

    /**
     * Fills the picker ranges and the action spinner. Item order matters because the submit
     * handler sends the selected position, or an adjusted form of it, as the "f" value.
     */
    private fun setupViews(dialog: Dialog) {
        dialog.findViewById<NumberPicker>(ViewIds.pickerHour)?.maxValue = 23
        dialog.findViewById<NumberPicker>(ViewIds.pickerMinute)?.maxValue = 59
        dialog.findViewById<NumberPicker>(ViewIds.pickerSecond)?.maxValue = 59

        // Starts with off at index 0 and on at index 1. Both entries are null when context is
        // null.
        val items = mutableListOf(
            context?.let { getStringRes(it, R.string.turn_off) },
            context?.let { getStringRes(it, R.string.turn_on) },
        )
        // B_PATROM gets change_state only on channel 0, while every other type always gets it, at
        // index 2.
        if (deviceType == DeviceType.B_PATROM) {
            if (channel == 0) {
                items.add(context?.let { getStringRes(it, R.string.change_state) })
            }
        } else {
            items.add(context?.let { getStringRes(it, R.string.change_state) })
        }
        // The PSH213 group appends a momentary entry after that; for example, a non-B_PATROM type
        // in that group ends with four items and momentary at index 3.
        if (deviceType?.group == DeviceGroup.PSH213) {
            items.add(context?.let { getStringRes(it, R.string.turn_on_momentarily) })
        }

        // On channel 0 of the two cooler types, the last two entries are dropped and three added.
        // With no PSH213 item, off, on, change_state becomes off, low, high, auto, so positions 1,
        // 2 and 3 are the ones submit handles specially.
        if (deviceType in arrayOf(DeviceType.COOLER_CTRL_B, DeviceType.COOLER_CTRL_C)) {
            if (channel == 0) {
                items.removeAt(items.lastIndex)
                items.removeAt(items.lastIndex)

                items.add(context?.let { getStringRes(it, R.string.turn_on_low) })
                items.add(context?.let { getStringRes(it, R.string.turn_on_high) })
                items.add(context?.let { getStringRes(it, R.string.turn_on_auto) })
            }
        }

        // requireContext throws if the fragment is not attached when the dialog is built.
        val sa = ArrayAdapter(
            requireContext(),
            R.layout.simple_spinner_item,
            items
        )

        sa.setDropDownViewResource(R.layout.itm_spinner_dropdown)
        dialog.findViewById<Spinner>(ViewIds.spinnerAction).adapter = sa
    }
    /**
     * Cleared in onDestroyView so cached views go away with the view hierarchy.
     */
    val viewCache = mutableMapOf<Int, View>()

    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Setting instance here also covers fragments the system recreates without going through
        // newInstance.
        instance = this
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears instance only if it still points here, so destroying an older fragment does not
        // null out a newer one.
        if (instance === this) instance = null
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        // Sets App.isFocused to true 1000 ms later on the main thread, whatever the user does in
        // the sheet.
        runOnMainDelayed(1000) { App.isFocused = true }

        // The content view must be set before setupViews and the non-null findViewById calls
        // below, which would otherwise find nothing and throw.
        dialog.setContentView(R.layout.df_timer_corno)
        setupViews(dialog)

        // Each listener ignores its arguments and recomputes both labels from all three pickers,
        // so any single change refreshes the whole text.
        dialog.findViewById<NumberPicker>(ViewIds.pickerHour)
            .setOnValueChangedListener { picker, oldVal, newVal ->
                updateTimerLabels()
            }

        dialog.findViewById<NumberPicker>(ViewIds.pickerMinute)
            .setOnValueChangedListener { picker, oldVal, newVal ->
                updateTimerLabels()
            }

        dialog.findViewById<NumberPicker>(ViewIds.pickerSecond)
            .setOnValueChangedListener { picker, oldVal, newVal ->
                updateTimerLabels()
            }

        // Tapping the whole row flips the checkbox, whose state is read only when submitting.
        dialog.findViewById<A3RelativeLayout>(ViewIds.layoutSkip)?.setOnClickListener {
            dialog.findViewById<MaterialCheckBox>(ViewIds.checkSkip)?.apply {
                isChecked = !dialog.findViewById<MaterialCheckBox>(ViewIds.checkSkip).isChecked
            }
        }
        dialog.findViewById<A3RelativeLayout>(ViewIds.layoutRemove)?.setOnClickListener {
            dialog.findViewById<MaterialCheckBox>(ViewIds.checkRemove)?.apply {
                isChecked = !dialog.findViewById<MaterialCheckBox>(ViewIds.checkRemove).isChecked
            }
        }

        dialog.findViewById<MaterialButton>(ViewIds.btnSubmit)?.setOnClickListener {
            // Rejects a zero offset: with all three pickers at 0 it shows a toast and keeps the
            // sheet open. A missing picker gives null, which is not equal to 0, so the check then
            // lets the submit through.
            if (
                dialog.findViewById<NumberPicker>(ViewIds.pickerSecond)?.value == 0
                &&
                dialog.findViewById<NumberPicker>(ViewIds.pickerMinute)?.value == 0
                &&
                dialog.findViewById<NumberPicker>(ViewIds.pickerHour)?.value == 0
            ) {
                context?.showToast(context?.let { ctx -> getStringRes(ctx, R.string.min_time_is_one_second) })
                return@setOnClickListener
            }

            // Total offset in seconds, sent as "u". For example, 1 h 2 min 3 s gives 3600 + 120 +
            // 3 = 3723.
            val hourSeconds = (dialog.findViewById<NumberPicker>(ViewIds.pickerHour)?.value ?: 0) * 60 * 60
            val minuteSeconds = (dialog.findViewById<NumberPicker>(ViewIds.pickerMinute)?.value ?: 0) * 60

            val seconds = hourSeconds + minuteSeconds + (dialog.findViewById<NumberPicker>(ViewIds.pickerSecond)?.value ?: 0)

            // items after the first three map back onto the base actions
            val realPosition =
                if (deviceType == DeviceType.B_PATROM) {
                    // For B_PATROM, positions 0 to 2 pass through and higher ones subtract 3, so
                    // position 3 becomes 0. Other types use the position as is, or 0 when the
                    // spinner is missing.
                    if ((dialog.findViewById<Spinner>(ViewIds.spinnerAction)?.selectedItemPosition ?: 0) <= 2) dialog.findViewById<Spinner>(
                        ViewIds.spinnerAction
                    )?.selectedItemPosition ?: 0 else (dialog.findViewById<Spinner>(ViewIds.spinnerAction)?.selectedItemPosition ?: 3) - 3
                } else dialog.findViewById<Spinner>(
                    ViewIds.spinnerAction
                )?.selectedItemPosition ?: 0

            // finalAt becomes the "c" value. PSH212 types keep channel for positions 0 to 2 and
            // use 1 for any later position, and every other type uses channel.
            val finalAt: Int? =
                if (deviceType?.group == DeviceGroup.PSH212) {
                    (if ((dialog.findViewById<Spinner>(ViewIds.spinnerAction)?.selectedItemPosition ?: 0) <= 2) channel else 1)
                } else channel

            // Cooler channel 0 with a non-zero choice sends a multi-entry list and returns.
            // Position 0 falls through to the single-map path below with "f" 0.
            if (deviceType in arrayOf(DeviceType.COOLER_CTRL_B, DeviceType.COOLER_CTRL_C) && channel == 0 && realPosition > 0) {
                // Positions 1 and 2 send two maps with the same offset. The first has "f" 1 and
                // "c" finalAt; the second has "c" 2, with "f" 0 for position 1 and 1 for position
                // 2.
                if (realPosition == 1 || realPosition == 2) {
                    // The trailing lambda calls dismissAllowingStateLoss, so the sheet closes only
                    // when importTimers runs that callback, not right after this call.
                    sender?.importTimers(
                        listOf(
                            mapOf(
                                "CMD" to 6,
                                "u" to (seconds),
                                "t" to 1,
                                "f" to 1,
                                "r" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkRemove)?.isChecked == true) 1 else 0,
                                "s" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkSkip)?.isChecked == true) 1 else 0,
                                "c" to finalAt!!,
                            ),
                            mapOf(
                                "CMD" to 6,
                                "u" to (seconds),
                                "t" to 1,
                                "f" to if (realPosition == 1) 0 else 1,
                                "r" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkRemove)?.isChecked == true) 1 else 0,
                                "s" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkSkip)?.isChecked == true) 1 else 0,
                                "c" to if ((realPosition == 1 || realPosition == 2)) 2 else 3,
                            )
                        )
                    ) { dismissAllowingStateLoss() }
                } else {
                    // a chain of timers at +0s, +300s and +360s
                    sender?.importTimers(
                        listOf(
                            mapOf(
                                "CMD" to 6,
                                "u" to (seconds),
                                "t" to 1,
                                "f" to 1,
                                "r" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkRemove)?.isChecked == true) 1 else 0,
                                "s" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkSkip)?.isChecked == true) 1 else 0,
                                "c" to 1,
                            ),
                            mapOf(
                                "CMD" to 6,
                                "u" to (seconds + 300),
                                "t" to 1,
                                "f" to 1,
                                "r" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkRemove)?.isChecked == true) 1 else 0,
                                "s" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkSkip)?.isChecked == true) 1 else 0,
                                "c" to 0
                            ),
                            mapOf(
                                "CMD" to 6,
                                "u" to (seconds + 300),
                                "t" to 1,
                                "f" to 1,
                                "r" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkRemove)?.isChecked == true) 1 else 0,
                                "s" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkSkip)?.isChecked == true) 1 else 0,
                                "c" to 2
                            ),
                            mapOf(
                                "CMD" to 6,
                                "u" to (seconds + 360),
                                "t" to 1,
                                "f" to 1,
                                "r" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkRemove)?.isChecked == true) 1 else 0,
                                "s" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkSkip)?.isChecked == true) 1 else 0,
                                "c" to 0
                            ),
                            mapOf(
                                "CMD" to 6,
                                "u" to (seconds + 360),
                                "t" to 1,
                                "f" to 0,
                                "r" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkRemove)?.isChecked == true) 1 else 0,
                                "s" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkSkip)?.isChecked == true) 1 else 0,
                                "c" to 2
                            ),
                        )
                    ) { dismissAllowingStateLoss() }
                }
                // Returning here keeps the generic single-map submit below from also running.
                return@setOnClickListener
            }


            // Default path sends one map whose "f" is realPosition and "c" is finalAt. "r" and "s"
            // are 1 when the remove and skip boxes are checked, otherwise 0.
            sender?.importTimers(
                listOf(
                    mapOf(
                        "CMD" to 6,
                        "u" to (seconds),
                        "t" to 1,
                        "f" to realPosition,
                        "r" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkRemove)?.isChecked == true) 1 else 0,
                        "s" to if (dialog.findViewById<MaterialCheckBox>(ViewIds.checkSkip)?.isChecked == true) 1 else 0,
                        "c" to finalAt!!,
                    )
                )
            ) { dismissAllowingStateLoss() }
        }
    }

    /**
     * Sets the countdown label to in_str, then formatTime of the hours, minutes and seconds, then
     * later. It then sets the repeat label to repeat_every plus formatDuration of the total
     * seconds.
     */
    private fun updateTimerLabels() {
        try {
            val tvId = ViewIds.txtCountdown
            val topText = dialog?.findViewById<AppCompatTextView?>(tvId)
            topText?.text = context?.let { getStringRes(it, R.string.in_str) } + " " + TimerBaseViewHolder.formatTime(
                context, dialog?.findViewById<NumberPicker>(ViewIds.pickerHour)?.value ?: 0,
                dialog?.findViewById<NumberPicker>(ViewIds.pickerMinute)?.value ?: 0, dialog?.findViewById<NumberPicker>(
                ViewIds.pickerSecond)?.value ?: 0
            ) + " " + context?.let { getStringRes(it, R.string.later) }

            // Same total as on submit; for example, 0 h 5 min 30 s gives 0 + 300 + 30 = 330.
            val seconds = (dialog?.findViewById<NumberPicker>(ViewIds.pickerHour)?.value ?: 0) * 60 * 60
            val minuteSeconds = (dialog?.findViewById<NumberPicker>(ViewIds.pickerMinute)?.value ?: 0) * 60
            val seconds2 = seconds + minuteSeconds + (dialog?.findViewById<NumberPicker>(ViewIds.pickerSecond)?.value ?: 0)

            // Without a txtRepeat view it returns after setting only the countdown label.
            val bottomText = dialog?.findViewById<MaterialTextView?>(ViewIds.txtRepeat) ?: return
            bottomText.text = context?.let { getStringRes(it, R.string.repeat_every) } + " " + TimerBaseViewHolder.formatDuration(
                context, seconds2
            )
        } catch (t: Throwable) {
            // Any failure while looking up views or formatting is printed and not rethrown, so the
            // picker listener that called it carries on.
            t.printStackTrace()
        }
    }

}
