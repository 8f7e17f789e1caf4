/*
 * Grid layout manager whose span count and layout direction can be decided by optional providers.
 * After each measure pass, a set span-count provider resets the span count.
 */
package ir.midenor.needtool.views.recyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RtlGridLayoutManager(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int,
    defStyleRes: Int
) : GridLayoutManager(context, attrs, defStyleAttr, defStyleRes) {

    private var spanCountProvider: (() -> Int)? = null
    /**
     * This is read only by isLayoutRTL, as the direction choice.
     */
    private var autoMeasureProvider: (() -> Boolean)? = null

    override fun onMeasure(recycler: RecyclerView.Recycler, state: RecyclerView.State, widthSpec: Int, heightSpec: Int) {
        super.onMeasure(recycler, state, widthSpec, heightSpec)
        // This runs after the parent measures, so the count it sets applies to later layout
        // passes.
        spanCountProvider?.invoke()?.let {
            setSpanCount(it)
        }
    }

    // The provider, when set, decides the layout direction instead of the view's own
    override fun isLayoutRTL(): Boolean = autoMeasureProvider?.invoke() ?: super.isLayoutRTL()

}
