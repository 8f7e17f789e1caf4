package com.brideto.ui.timer

import android.app.Dialog
import android.view.View
import android.widget.NumberPicker
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.connection.AppPrefs
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import com.brideto.ui.MainAct
import com.google.android.material.tabs.TabLayout
import demodata.getDemoDevices
import nl.joery.animatedbottombar.AnimatedBottomBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.MainScreen
import timers.TimersTabFrg

/**
 * Timers of a demo two-channel switch: the Timers tab shows the device open in the Devices tab and
 * its + opens TimersAct, where timers are added with the three dialogs, listed per channel and deleted.
 */
@RunWith(RobolectricTestRunner::class)
class TimersActTest {

    private lateinit var main: MainAct
    private val device: Device = getDemoDevices(RuntimeEnvironment.getApplication()).first { it.type == DeviceType.TERMINAL_CH_2 }

    /** The Timers tab of the main screen, with the demo switch open in the Devices tab. */
    private fun timersTab(): TimersTabFrg {
        main = MainScreen.start()
        MainScreen.openDevice(main, device)
        main.findViewById<AnimatedBottomBar>(R.id.bottombar).selectTabAt(1)
        MainScreen.settle(1)
        return TimersTabFrg.instance!!
    }

    private fun timersAct(): TimersAct {
        timersTab().requireView().findViewById<View>(R.id.fab).performClick()
        val act = Robolectric.buildActivity(TimersAct::class.java, shadowOf(main).nextStartedActivity).setup().get()
        MainScreen.settle(1)
        return act
    }

    /** The list of the channel page shown. */
    private fun list(act: TimersAct): RecyclerView {
        val page = act.supportFragmentManager.fragments.first { it.isVisible && it.view?.findViewById<View>(R.id.recycler) != null }
        return page.requireView().findViewById(R.id.recycler)
    }

    private fun times(list: RecyclerView): List<String> {
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<android.widget.TextView>(R.id.txtTime)?.text?.toString() }
    }

    private fun openDialog(act: TimersAct, fab: Int): Dialog {
        act.findViewById<View>(fab).performClick()
        MainScreen.settle(1)
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun aCountdownIsAddedAndListed() {
        val act = timersAct()
        val list = list(act)
        assertTrue(MainScreen.waitFor { list.adapter != null })
        val before = times(list)
        val dialog = openDialog(act, R.id.fabTimerGeneral)
        dialog.findViewById<NumberPicker>(R.id.pickerMinute).value = 5
        dialog.findViewById<View>(R.id.btnSubmit).performClick()

        assertTrue(MainScreen.waitFor { times(list).size == before.size + 1 })
        assertTrue(times(list).toString(), "00:05:00" in times(list))
    }

    @Test
    fun anAlarmIsAddedAndListed() {
        val act = timersAct()
        val list = list(act)
        val before = times(list)
        val dialog = openDialog(act, R.id.fabTimerAlarm)
        dialog.findViewById<NumberPicker>(R.id.hourPicker).value = 7
        dialog.findViewById<NumberPicker>(R.id.minutePicker).value = 30
        dialog.findViewById<View>(R.id.saveButton).performClick()

        assertTrue(MainScreen.waitFor { times(list).size == before.size + 1 })
        assertTrue(times(list).toString(), "07:30:00" in times(list))
    }

    @Test
    fun aCyclicTimerIsAddedAndListed() {
        AppPrefs.get(RuntimeEnvironment.getApplication()).showCyclicTimer = true
        val act = timersAct()
        val list = list(act)
        MainScreen.waitFor(2000) { false }
        val before = list.adapter?.itemCount ?: 0
        val dialog = openDialog(act, R.id.fabTimerCyclic)
        // on for 1 minute, off for 2 (the on and off pages)
        val pages = dialog.findViewById<ViewPager>(R.id.viewPager)
        pages.getChildAt(0).findViewById<NumberPicker>(R.id.npMinute).value = 1
        pages.getChildAt(1).findViewById<NumberPicker>(R.id.npMinute).value = 2
        dialog.findViewById<View>(R.id.btnSave).performClick()

        assertTrue(MainScreen.waitFor { (list.adapter?.itemCount ?: 0) == before + 1 })
    }

    @Test
    fun oneTimerAndThenAllAreDeleted() {
        val act = timersAct()
        val list = list(act)
        repeat(2) {
            openDialog(act, R.id.fabTimerGeneral).apply {
                findViewById<NumberPicker>(R.id.pickerHour).value = it + 1
                findViewById<View>(R.id.btnSubmit).performClick()
            }
            MainScreen.waitFor { "0${it + 1}:00:00" in times(list) }
        }
        val count = times(list).size

        list.findViewHolderForAdapterPosition(times(list).indexOf("01:00:00"))!!.itemView.findViewById<View>(R.id.timerIcon).performClick()
        assertTrue(MainScreen.waitFor { times(list).size == count - 1 && "01:00:00" !in times(list) })

        act.findViewById<View>(R.id.itmTrash).performClick()
        (ShadowDialog.getLatestDialog() as com.brideto.utils.sweetalert.SweetAlertDialog).getButton(-1).performClick()
        assertTrue(MainScreen.waitFor { times(list).isEmpty() })
    }
}
