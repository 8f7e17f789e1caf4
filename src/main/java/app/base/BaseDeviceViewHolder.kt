package app.base

import android.view.MotionEvent
import android.view.View

/**
 * A row that can be dragged in a BaseRecyclerAdapter.
 */
abstract class BaseDeviceViewHolder<in T>(itemView: View) : BaseItemViewHolder<T>(itemView) {

    /**
     * The row was picked up to be dragged.
     */
    open fun onItemSelected() {}

    /**
     * The dragged row was let go.
     */
    open fun onItemClear() {}

    /**
     * Touching the handle picks the row up for dragging at once.
     */
    fun setDragHandle(handle: View) = handle.setOnTouchListener { _, event -> if (event.actionMasked == MotionEvent.ACTION_DOWN) (bindingAdapter as? BaseRecyclerAdapter<*, *>)?.startDrag(this); false }
}
