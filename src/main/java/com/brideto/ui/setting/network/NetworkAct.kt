/*
 * Shows a device's network settings as two swipeable tabs, a static IP page and a base page built
 * from NetInfoFragment. onCreate configures both fragments from the "id" and "url" intent extras
 * before they go into a TabPagerAdapter. Tab order and the starting page follow the same
 * layout-direction rules as the device settings screen. The lifecycle overrides bind ConnMngr,
 * Countly and the App focus and dialog state to this activity.
 */
package com.brideto.ui.setting.network

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import com.brideto.App
import com.brideto.R
import com.brideto.utils.connection.ConnMngr
import kotlinx.android.synthetic.main.act_setting_network.*
import ly.count.android.sdk.Countly
import app.netinfo.NetInfoFragment
import netinfo.StaticIpFragment
import pager.TabPagerAdapter
import app.ui.TransitionActivity
import ui.dp
import app.ui.getStringRes
import app.ui.isRtl

class NetworkAct : TransitionActivity() {

    override fun screenName() = TAG
    private var TAG = "NetworkAct"

    companion object {
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        App.addCrashBreadcrumb("NetworkAct > onCreate()")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_setting_network)

        val id = intent.getIntExtra("id", 0)
        // A missing "url" extra leaves just "Networks?" as the server URL.
        val url = (intent.getStringExtra("url") ?: "") + "Networks?"

        toolbar?.onNavigationClick = {
            super.onBackPressed()
        }

        val s = StaticIpFragment()
        // The same intent id is given to StaticIpFragment as deviceId and to NetInfoFragment as
        // deviceIndex.
        s.deviceId = id

        val n = NetInfoFragment()
        n.serverUrl = url
        n.deviceIndex = id

        val fragments = mutableListOf<Fragment>(s, n)
        val titles = mutableListOf(getStringRes(R.string.static_ip), getStringRes(R.string.base))

        // With two tabs, left-to-right gives [base, static IP] and opens on base at index 0, while
        // right-to-left keeps [static IP, base] and selects index 1 further down.
        if (!isRtl(resources)) {
            fragments.reverse()
            titles.reverse()
        }

        val tabPagerAdp = TabPagerAdapter(supportFragmentManager)
        tabPagerAdp.setItems(fragments, titles)
        viewPager?.adapter = tabPagerAdp
        // Two pages with a limit of 3 means both stay alive.
        viewPager?.offscreenPageLimit = 3
        tabLayout?.setupWithViewPager(viewPager)

        val tabCount: Int = tabLayout.tabCount
        for (i in 0 until tabCount) {
            // Child 0 of tabLayout is taken as the tab strip; each tab gets 8 dp of left and right
            // margin.
            val tabStrip: ViewGroup = tabLayout.getChildAt(0) as ViewGroup
            val tab: View = tabStrip.getChildAt(i)
            val layoutParams: ViewGroup.MarginLayoutParams = tab.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(8.dp(), 0, 8.dp(), 0) //dp
            tab.requestLayout()
        }

        if (isRtl(resources)) {
            viewPager.setCurrentItem(fragments.size - 1, false)
        }

    }

    override fun onDestroy() {
        App.dismissAllDialogs()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Either creates the connection manager for this activity or re-points the existing one at
        // it.
        if (ConnMngr.peekValue() == null)
            ConnMngr.createForFragmentActivity(this)
        else
            ConnMngr.peekValue()?.activity = this
    }

    override fun onStart() {
        App.addCrashBreadcrumb("NetworkAct > onStart()")
        super.onStart()
        // Set true on every start of this screen and never cleared here.
        App.testMode = true
        Countly.sharedInstance().onStart(this)
    }

    override fun onStop() {
        App.addCrashBreadcrumb("NetworkAct > onStop()")
        super.onStop()
        Countly.sharedInstance().onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // App.isFocused follows this window's focus.
        App.isFocused = hasFocus
    }

}
