/*
 * Checks that five custom views given a squareSize attribute of 40px get 40 by 40 layout params
 * once they are added to a FrameLayout.
 */
package ir.midenor.needtool.views

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.brideto.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SquareSizeTest {

    // A view given squareSize takes that size under a FrameLayout too, not only under the three
    // parent types it names.
    @Test
    fun aFixedSquareSizeIsAppliedInAFrameLayout() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The attribute set is built in code, so every view gets the same squareSize without a
        // layout file; 40px means 40 pixels at any density.
        val set = Robolectric.buildAttributeSet().addAttribute(R.attr.squareSize, "40px").build()
        val views = listOf<View>(
            A3RelativeLayout(activity, set), A3LinearLayout(activity, set), A3ConstraintLayout(activity, set),
            A3ImageView(activity, set), A3ImageButton(activity, set)
        )
        activity.setContentView(FrameLayout(activity).apply { views.forEach { addView(it) } })

        // The class name is the assertion message, so a failure names the view type that missed
        // the size.
        views.forEach { assertEquals(it.javaClass.simpleName, 40 to 40, it.layoutParams.width to it.layoutParams.height) }
    }
}
