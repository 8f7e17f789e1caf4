/*
 * Starts the app online, opens the demo control center and works the function picker through its
 * views. The last grid tile starts learning, then a name and optionally an icon are set, and
 * create stores the function as a new channel of the device in the app database. A second test
 * recreates the activity while learning is under way and checks that the picker, found again by
 * its tag, is still learning.
 */
package iconselector

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.DeviceFragment
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.models.DeviceType
import com.google.android.material.textfield.TextInputEditText
import demodata.getDemoDevices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.MainScreen

/** The control center's "create function" tile: a code is learned, named, given an icon and saved with the device. */
@RunWith(RobolectricTestRunner::class)
class FunctionPickerFrgTest {

    @Test
    fun aLearnedFunctionIsSavedWithItsNameAndIcon() {
        val act = MainScreen.startOnline()
        val device = MainScreen.openDevice(act, getDemoDevices(RuntimeEnvironment.getApplication()).first { it.type == DeviceType.CONTROL_CENTER })
        // The channel count before creating, so that the new function shows up as exactly one more
        // channel.
        val functions = device.channels!!.size

        val grid = act.findViewById<RecyclerView>(R.id.rcl)
        grid.findViewHolderForAdapterPosition(grid.adapter!!.itemCount - 1)!!.itemView.findViewById<View>(R.id.lytRoot).performClick()
        assertTrue(MainScreen.waitFor { act.findViewById<View>(R.id.imgLearnStatus)?.visibility == View.VISIBLE })

        act.findViewById<TextInputEditText>(R.id.edtName).setText("TV power")
        // The icon card may be hidden, so the icon steps and their check run only when it is
        // visible.
        val withIcon = act.findViewById<View>(R.id.cardIcon).visibility == View.VISIBLE
        if (withIcon) {
            act.findViewById<View>(R.id.cardIcon).performClick()
            MainScreen.settle(1)
            val icons = IconSelectorDialog.getCurrent()!!.requireView().findViewById<RecyclerView>(R.id.recyclerIcons)
            // Laying the icon list out in a 1000 by 2000 area binds its rows, so the holder at
            // position 7 exists; that position's name, "7", is what the saved channel's icon must
            // hold.
            icons.measure(0, 0); icons.layout(0, 0, 1000, 2000)
            icons.findViewHolderForAdapterPosition(7)!!.itemView.performClick()
            MainScreen.settle(1)
        }
        act.findViewById<View>(R.id.btnCreate).performClick()

        assertTrue(MainScreen.waitFor { App.database!!.deviceDao.findById(device.id)!!.channels!!.size == functions + 1 })
        val saved = App.database!!.deviceDao.findById(device.id)!!.channels!!.last()
        assertEquals("TV power", saved.name)
        if (withIcon) assertEquals("7", saved.icon)
        assertTrue(MainScreen.waitFor { FunctionPickerFrg.getCurrent()?.isAdded != true })
    }

    // The picker re-created by the system (a rotation) finds its device again and learns for it.
    @Test
    fun aRecreatedPickerLearnsForItsDevice() {
        val act = MainScreen.startOnline()
        MainScreen.openDevice(act, getDemoDevices(RuntimeEnvironment.getApplication()).first { it.type == DeviceType.CONTROL_CENTER })
        val grid = act.findViewById<RecyclerView>(R.id.rcl)
        grid.findViewHolderForAdapterPosition(grid.adapter!!.itemCount - 1)!!.itemView.findViewById<View>(R.id.lytRoot).performClick()
        assertTrue(MainScreen.waitFor { act.findViewById<View>(R.id.imgLearnStatus)?.visibility == View.VISIBLE })
        act.recreate()
        MainScreen.settle(1)
        // The picker is looked up through DeviceFragment.instance rather than act, which reaches
        // the activity the picker is attached to after the recreation.
        val picker = DeviceFragment.instance!!.requireActivity().supportFragmentManager.findFragmentByTag(FunctionPickerFrg.getTagName())
        assertTrue(MainScreen.waitFor { picker?.view?.findViewById<View>(R.id.imgLearnStatus)?.visibility == View.VISIBLE })
    }
}
