package app.base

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
}
