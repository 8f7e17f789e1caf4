package ir.midenor.needtool.views.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * A staggered grid whose column order follows isRtl rather than the list's own layout direction.
 */
class RtlStaggeredLayoutManager(
    spanCount: Int,
    orientation: Int,
    private val isRtl: () -> Boolean
) : StaggeredGridLayoutManager(spanCount, orientation) {

    private var recyclerView: RecyclerView? = null

    override fun onAttachedToWindow(view: RecyclerView?) {
        super.onAttachedToWindow(view)
        recyclerView = view
    }

    override fun onDetachedFromWindow(view: RecyclerView?, recycler: RecyclerView.Recycler?) {
        super.onDetachedFromWindow(view, recycler)
        recyclerView = null
    }

    // The grid reads the direction from its list, so the list takes the one isRtl gives before
    // each layout.
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        recyclerView?.layoutDirection = if (isRtl()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        super.onLayoutChildren(recycler, state)
    }
}
