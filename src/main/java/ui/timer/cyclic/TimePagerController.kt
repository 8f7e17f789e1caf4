/*
 * Puts two identical hour/minute/second picker pages into the dialog's ViewPager and links the
 * TabLayout so the tabs show the given titles. When a page is instantiated, the adapter stores its
 * three NumberPickers in pickers by position. It also reports every value change through onChanged
 * with that page index and the full time. getPickers exposes those stored pickers for reading on
 * save. The dialog's content view must already contain the pager and tab views when this is
 * constructed.
 */
package ui.timer.cyclic

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.attr.ViewIds
import com.google.android.material.tabs.TabLayout
import com.brideto.R

class TimePagerController(private val dialog: Dialog, titles: Array<String?>, onChanged: (page: Int, hour: Int, minute: Int, second: Int) -> Unit) {

    /**
     * Both pages are inflated once, and the same View objects are added and removed, so picker
     * values survive being paged out.
     */
    private val pageViews: ArrayList<View> = arrayListOf()
    private var adapter: TimePagerAdapter? = null


    init {

        (LayoutInflater.from(dialog.context).inflate(R.layout.df_timer_cyclic_page, null, false)).also { pageViews.add(it) }
        (LayoutInflater.from(dialog.context).inflate(R.layout.df_timer_cyclic_page, null, false)).also { pageViews.add(it) }

        adapter = TimePagerAdapter(pageViews, titles, onChanged)
        dialog.findViewById<ViewPager>(ViewIds.viewPager)
            .adapter = adapter
        dialog.findViewById<TabLayout>(ViewIds.tabLayout)
            .setupWithViewPager(dialog.findViewById(ViewIds.viewPager))
    }

    /**
     * Empty when there is no adapter; an entry is null until its page has been instantiated.
     */
    fun getPickers(): Array<Array<NumberPicker?>?> = adapter?.pickers ?: arrayOf()

    class TimePagerAdapter(
        private val views: ArrayList<View>,
        private val titles: Array<String?>,
        private val onChanged: (page: Int, hour: Int, minute: Int, second: Int) -> Unit) : PagerAdapter() {

        // Two slots, one per page, indexed by page position.
        val pickers = arrayOfNulls<Array<NumberPicker?>>(2)

        override fun getCount() = views.size

        // A null title is shown as the text "null", because Kotlin's toString on null returns
        // that.
        override fun getPageTitle(position: Int) = titles[position].toString()

        // instantiateItem returns the page View itself, so identity with the view is the match.
        override fun isViewFromObject(view: View, obj: Any) = obj == view

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = views[position]
            // Binding runs on every instantiation and replaces this position's pickers entry and
            // listeners.
            bindPickers(position, view)
            container.addView(views[position])
            return views[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View?)
        }


        private fun bindPickers(position: Int, view: View) {
            // Together with NumberPicker's default minimum of 0, this limits hours to 0–23 and
            // minutes and seconds to 0–59.
            view.findViewById<NumberPicker>(ViewIds.npHour).maxValue = 23
            view.findViewById<NumberPicker>(ViewIds.npMinute).maxValue = 59
            view.findViewById<NumberPicker>(ViewIds.npSecond).maxValue = 59
            pickers[position] = arrayOf(
                view.findViewById(ViewIds.npHour),
                view.findViewById(ViewIds.npMinute),
                view.findViewById(ViewIds.npSecond))

            // Each listener passes its own new value and reads the other two pickers, so onChanged
            // always gets a full time. For example, minute changed to 5 with hour 2 and second 0
            // gives onChanged(position, 2, 5, 0).
            view.findViewById<NumberPicker>(ViewIds.npHour).setOnValueChangedListener { picker, oldValue, newValue -> onChanged.invoke(position, newValue, view.findViewById<NumberPicker>(ViewIds.npMinute).value, view.findViewById<NumberPicker>(ViewIds.npSecond).value) }
            view.findViewById<NumberPicker>(ViewIds.npMinute).setOnValueChangedListener { picker, oldValue, newValue -> onChanged.invoke(position, view.findViewById<NumberPicker>(ViewIds.npHour).value, newValue, view.findViewById<NumberPicker>(ViewIds.npSecond).value) }
            view.findViewById<NumberPicker>(ViewIds.npSecond).setOnValueChangedListener { picker, oldValue, newValue -> onChanged.invoke(position, view.findViewById<NumberPicker>(ViewIds.npHour).value, view.findViewById<NumberPicker>(ViewIds.npMinute).value, newValue) }
        }

    }

}
