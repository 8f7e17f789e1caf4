package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The timer pages of a device, one for each channel tab, in TimersAct or in the Timers tab.
 */
class TimerPagerAdapter(fm: FragmentManager, lifecycle: Lifecycle, private val tabs: List<Fragment>) : FragmentStateAdapter(fm, lifecycle) {

    constructor(activity: FragmentActivity, tabs: List<Fragment>) : this(activity.supportFragmentManager, activity.lifecycle, tabs)

    constructor(fragment: Fragment, tabs: List<Fragment>) : this(fragment.childFragmentManager, fragment.lifecycle, tabs)

    override fun getItemCount(): Int = tabs.size

    override fun createFragment(position: Int): Fragment = tabs[position]
}
