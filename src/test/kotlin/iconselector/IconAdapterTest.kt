/*
 * Feeds IconAdapter the names "0" to "112" and binds a holder for every position to check that
 * each one resolves to a drawable. It then taps a laid-out row to check that the listener receives
 * that row's name.
 */
package iconselector

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.ButtonListener
import com.brideto.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IconAdapterTest {

    @Test
    fun eachOfThe113IconsIsFoundByItsNameAndATapHandsTheNameOn() {
        val context = RuntimeEnvironment.getApplication()
        val picked = mutableListOf<String>()
        val adapter = IconAdapter(object : ButtonListener<String> {
            override fun onItemClick(position: Int, item: String, view: View?) {
                picked += item
            }
        })
        adapter.setItems(List(113) { it.toString() })
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
            // An exact size of 200 by 10000 lets the layout manager lay out enough rows for
            // position 7 to have a holder.
            measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 200, 10000)
        }
        for (i in 0 until 113) {
            // Holders are created and bound by hand, so all 113 positions are covered whatever
            // rows the layout reached.
            val holder = adapter.onCreateViewHolder(list, 0)
            adapter.onBindViewHolder(holder, i)
            assertNotNull("icon $i", holder.itemView.findViewById<ImageView>(R.id.imgIcon).drawable)
        }
        list.findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        assertEquals(listOf("7"), picked)
    }
}
