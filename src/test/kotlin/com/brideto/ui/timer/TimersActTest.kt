/*
 * Drives TimersAct for one demo two-channel switch through its UI. timersAct() builds the activity
 * against a local URL and waits for the first page to show the device's answer. openDialog() taps
 * a floating button and returns the dialog it opened. list(), items() and times() read a channel's
 * RecyclerView after forcing a layout. Each test sets a dialog's pickers, presses its save button,
 * then polls the list with MainScreen.waitFor until the result appears, because the device answers
 * asynchronously.
 */
package com.brideto.ui.timer

import android.app.Dialog
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.connection.AppPrefs
import app.net.Hosts
import app.timer.list.TimerFragment
import com.brideto.R
import com.brideto.data.local.models.DeviceType
import com.brideto.utils.sweetalert.SweetAlertDialog
import demodata.getDemoDevices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import testing.MainScreen

/**
 * Timers of a demo two-channel switch on TimersAct, opened with the extras the Timers tab gives it
 * (TimersTabFrgTest): timers are added with the three dialogs, listed per channel and deleted.
 */
@RunWith(RobolectricTestRunner::class)
class TimersActTest {

    private val app = RuntimeEnvironment.getApplication()
    private val device = getDemoDevices(app).first { it.type == DeviceType.TERMINAL_CH_2 }

    private fun timersAct(): TimersAct {
        // a broker host that resolves: the app's server check doesn't retry, sleeping, on the main thread
        Hosts.brokerHost = "127.0.0.1"
        // The cast selects the Parcelable overload of putExtra; the url points the activity at a
        // port on the local machine.
        val intent = Intent(app, TimersAct::class.java).putExtra("device", device as Parcelable).putExtra("url", "http://127.0.0.1:8070/")
        val act = Robolectric.buildActivity(TimersAct::class.java, intent).setup().get()
        // the first page shows the device's answer: its timers, or that it has none
        MainScreen.waitFor { list(act).adapter!!.itemCount > 0 || act.findViewById<View>(R.id.llNoTimer).isShown }
        return act
    }

    /** The list of the channel's page. */
    private fun list(act: TimersAct, channel: Int = 0): RecyclerView =
        act.supportFragmentManager.fragments.filterIsInstance<TimerFragment>().first { it.channelId == channel }.requireView().findViewById(R.id.recycler)

    private fun items(list: RecyclerView): List<View> {
        // Measuring and laying the list out into a 1000 by 5000 area makes its layout manager bind
        // the rows; a position still without a view holder gives null and is dropped by
        // mapNotNull.
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    /**
     * Rows without a txtTime view give no entry; the texts are compared in the HH:MM:SS form, so 5
     * minutes reads "00:05:00".
     */
    private fun times(list: RecyclerView) = items(list).mapNotNull { it.findViewById<TextView>(R.id.txtTime)?.text?.toString() }

    private fun openDialog(act: TimersAct, fab: Int): Dialog {
        act.findViewById<View>(fab).performClick()
        MainScreen.settle(1)
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun aCountdownIsAddedAndListedOnItsChannelOnly() {
        val act = timersAct()
        val dialog = openDialog(act, R.id.fabTimerGeneral)
        dialog.findViewById<NumberPicker>(R.id.pickerMinute).value = 5
        dialog.findViewById<View>(R.id.btnSubmit).performClick()

        assertTrue(MainScreen.waitFor { "00:05:00" in times(list(act)) })
        assertFalse("00:05:00" in times(list(act, 1)))
    }

    @Test
    fun anAlarmIsAddedAndListed() {
        val act = timersAct()
        val dialog = openDialog(act, R.id.fabTimerAlarm)
        dialog.findViewById<NumberPicker>(R.id.hourPicker).value = 7
        dialog.findViewById<NumberPicker>(R.id.minutePicker).value = 30
        dialog.findViewById<View>(R.id.saveButton).performClick()

        assertTrue(MainScreen.waitFor { "07:30:00" in times(list(act)) })
    }

    @Test
    fun aCyclicTimerIsAddedAndListed() {
        AppPrefs.get(app).showCyclicTimer = true
        val act = timersAct()
        val dialog = openDialog(act, R.id.fabTimerCyclic)
        // on for 1 minute, off for 2 (the on and off pages)
        val pages = dialog.findViewById<ViewPager>(R.id.viewPager)
        pages.getChildAt(0).findViewById<NumberPicker>(R.id.npMinute).value = 1
        pages.getChildAt(1).findViewById<NumberPicker>(R.id.npMinute).value = 2
        dialog.findViewById<View>(R.id.btnSave).performClick()

        // A cyclic row is recognised by having a timeOn view rather than by a time text.
        assertTrue(MainScreen.waitFor { items(list(act)).any { it.findViewById<View>(R.id.timeOn) != null } })
    }

    @Test
    fun oneTimerAndThenAllAreDeleted() {
        val act = timersAct()
        val list = list(act)
        for (hour in 1..2) {
            openDialog(act, R.id.fabTimerGeneral).apply {
                findViewById<NumberPicker>(R.id.pickerHour).value = hour
                findViewById<View>(R.id.btnSubmit).performClick()
            }
            // The expected text is built by prefixing one zero, so it fits only single-digit hours
            // like the 1 and 2 used here: hour 2 gives "02:00:00".
            assertTrue(MainScreen.waitFor { "0$hour:00:00" in times(list) })
        }

        val count = items(list).size
        // Tapping the icon of the first row that has one deletes that timer; firstNotNullOf throws
        // if no row has the icon.
        items(list).firstNotNullOf { it.findViewById<View>(R.id.timerIcon) }.performClick()
        // the item leaves at once; the list the device gives after it must not bring it back
        assertTrue(MainScreen.waitFor { items(list).size == count - 1 })
        // Waiting on a condition that never holds only lets time pass, so any later list from the
        // device has arrived before the count is checked again.
        MainScreen.waitFor(2000) { false }
        assertEquals(count - 1, items(list).size)

        // The trash action asks for confirmation; the next line presses the dialog's button -1,
        // which is DialogInterface.BUTTON_POSITIVE, after which the list must be empty.
        act.findViewById<View>(R.id.itmTrash).performClick()
        (ShadowDialog.getLatestDialog() as SweetAlertDialog).getButton(-1).performClick()
        assertTrue(MainScreen.waitFor { list.adapter?.itemCount == 0 })
    }
}
