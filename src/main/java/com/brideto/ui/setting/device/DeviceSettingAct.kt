/*
 * Shows the settings screen for one stored device as a set of swipeable tabs chosen from the
 * device's type, group and version. onCreate loads the device by the id extra and first forces
 * certain channel flags on, saving the device and setting RESULT_OK when anything changed. It then
 * builds parallel fragment and title lists, reverses them for left-to-right layouts and hands them
 * to a TabPagerAdapter. Both layout directions open on the base tab. The lifecycle overrides keep
 * ConnMngr, Countly and the App focus and dialog state tied to this activity.
 */
package com.brideto.ui.setting.device

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import auth.DeviceAuthFragment
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceGroup
import com.brideto.data.local.models.DeviceType
import com.brideto.utils.connection.ConnMngr
import app.devicechannels.DeviceChannelsFragment
import kotlinx.android.synthetic.main.act_setting_device.*
import ly.count.android.sdk.Countly
import pager.TabPagerAdapter
import app.devices.password.DevicePasswordFragment
import start.DeviceStartFragment
import app.ui.TransitionActivity
import ui.dp
import app.ui.getStringRes
import app.ui.isRtl

class DeviceSettingAct : TransitionActivity() {

    override fun screenName() = TAG
    private var TAG = "DeviceSettingAct"

    companion object {
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    /**
     * Null when App.database is null or findById finds nothing; every later use goes through a
     * safe call except the two saves that already know the device matched a type.
     */
    private var device: Device? = null
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        App.addCrashBreadcrumb("DeviceSettingAct > onCreate()")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_setting_device)

        // A missing "id" extra becomes 0 and is looked up like any other id.
        val id = intent.getIntExtra("id", 0)
        url = intent.getStringExtra("url")

        val db = App.database
        device = db?.deviceDao?.findById(id)
        var dbNeedUpdate = false

        // Every channel has to allow changing its power-on state; save the device if any did not
        if (device?.type?.group in arrayOf(DeviceGroup.PSH213, DeviceGroup.PSH214, DeviceGroup.PSH216) && (device?.version ?: 0.0) >= 5.0) {
            val channels = device?.channels
            if (!channels.isNullOrEmpty()) {
                // b counts the leading channels whose flag is already set, so b < size means at
                // least one is off; e.g. flags [true, false, true] stop b at 1, and all three are
                // set true.
                var b = 0
                while (b < channels.size && channels[b].changeablePowerOnOffState) b++
                if (b < channels.size) {
                    for (channel in channels) channel.changeablePowerOnOffState = true
                    dbNeedUpdate = true
                }
            }
        }

        // Every channel has to be learnable; save the device if any was not
        if (device?.type == DeviceType.TERMINAL_C_CH_4) {
            val channels = device!!.channels!!
            var b = 0
            while (b < channels.size && channels[b].learnEnabled) b++
            if (b < channels.size) {
                for (channel in channels) channel.learnEnabled = true
                dbNeedUpdate = true
            }
        }

        // Writes the device back at most once even when both normalisations changed it, and
        // RESULT_OK tells the caller the stored device changed.
        if (dbNeedUpdate) {
            App.database?.deviceDao?.update(device!!)
            setResult(Activity.RESULT_OK)
        }

        val fragments = ArrayList<Fragment>()
        val titles = ArrayList<String>()

        fragments.add(DeviceAuthFragment.newInstance(this, device, url))
        titles.add(getStringRes(R.string.password))

        // A null version counts as 0.0, so e.g. version 4.2 of a REMOTE gets no start tab, version
        // 4.2 of any type outside the list gets one, and from 5.0 on only B_PATROM does.
        if ((device?.version ?: 0.0) < 5.0 && device?.type !in arrayOf(DeviceType.COOLER_CTRL, DeviceType.COOLER_CTRL_B, DeviceType.COOLER_CTRL_C, DeviceType.REMOTE, DeviceType.CONTROL_CENTER, DeviceType.LANBEZO_SENSOR)) {
            fragments.add(DeviceStartFragment.newInstance(device))
            titles.add(getStringRes(R.string.start))
        } else {
            if (device?.type == DeviceType.B_PATROM) {
                fragments.add(DeviceStartFragment.newInstance(device))
                titles.add(getStringRes(R.string.start))
            }
        }

        // Both group branches add the same channels fragment and differ only in the tab title.
        if (device?.type?.group == DeviceGroup.PSH200) {
            fragments.add(DeviceChannelsFragment.newInstance(this, device, url))
            titles.add(getStringRes(R.string.functions))
        } else
            if (device?.type?.group in arrayOf(DeviceGroup.PSH213, DeviceGroup.PSH214, DeviceGroup.PSH216)) {
                fragments.add(DeviceChannelsFragment.newInstance(this, device, url))
                titles.add(getStringRes(R.string.outputs))
            }

        fragments.add(DevicePasswordFragment.newInstance(this, device, url))
        titles.add(getStringRes(R.string.base))

        // Turns e.g. [password, start, outputs, base] into [base, outputs, start, password];
        // fragments and titles must be reversed together or titles land on the wrong pages.
        if (!isRtl(resources)) {
            fragments.reverse()
            titles.reverse()
        }

        val tabPagerAdp = TabPagerAdapter(supportFragmentManager)
        tabPagerAdp.setItems(fragments, titles)

        viewPager?.adapter = tabPagerAdp
        // At most four pages are ever added, so a limit of 5 keeps every page alive while swiping.
        viewPager?.offscreenPageLimit = 5
        tabLayout?.setupWithViewPager(viewPager)

        val tabCount: Int = tabLayout.tabCount
        for (i in 0 until tabCount) {
            // Takes child 0 of tabLayout as the strip holding one view per tab, then gives each
            // tab 8 dp of horizontal margin on both sides.
            val tabStrip: ViewGroup = tabLayout.getChildAt(0) as ViewGroup
            val tab: View = tabStrip.getChildAt(i)
            val layoutParams: ViewGroup.MarginLayoutParams = tab.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(8.dp(), 0, 8.dp(), 0) //dp
            tab.requestLayout()
        }

        // In right-to-left layouts the list was not reversed, so the base tab is last and is
        // selected without animation.
        if (isRtl(resources)) {
            viewPager.setCurrentItem(fragments.size - 1, false)
        }

        toolbar?.onNavigationClick = { onBackPressed() }
    }

    override fun onDestroy() {
        App.dismissAllDialogs()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Reuses the existing connection manager and points it at this activity, or creates one
        // when none exists yet.
        if (ConnMngr.peekValue() == null)
            ConnMngr.createForFragmentActivity(this)
        else
            ConnMngr.peekValue()?.activity = this
    }

    override fun onStart() {
        App.addCrashBreadcrumb("DeviceSettingAct > onStart()")
        super.onStart()
        // Set on every start of this screen and never cleared here.
        App.testMode = true
        Countly.sharedInstance().onStart(this)
    }

    override fun onStop() {
        App.addCrashBreadcrumb("DeviceSettingAct > onStop()")
        super.onStop()
        Countly.sharedInstance().onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // App.isFocused mirrors whether this window currently has focus.
        App.isFocused = hasFocus
    }

}
