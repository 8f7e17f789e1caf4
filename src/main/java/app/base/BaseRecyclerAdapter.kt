package app.base

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections

/**
 * A BaseChannelAdapter whose rows are reordered by a long press and drag while the list is in
 * select mode (isDragEnabled).
 */
abstract class BaseRecyclerAdapter<T, VH : BaseDeviceViewHolder<T>>(rcl: RecyclerView) : BaseChannelAdapter<T, VH>() {

    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0)

        override fun isLongPressDragEnabled(): Boolean = isDragEnabled()

        override fun isItemViewSwipeEnabled(): Boolean = false

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            if (from !in items.indices || to !in items.indices) return false
            if (from < to) Collections.rotate(items.subList(from, to + 1), -1) else Collections.rotate(items.subList(to, from + 1), 1)
            notifyItemMoved(from, to)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) (viewHolder as? BaseDeviceViewHolder<*>)?.onItemSelected()
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            (viewHolder as? BaseDeviceViewHolder<*>)?.onItemClear()
        }
    })

    init {
        attachTo(rcl)
    }

    /**
     * Moves the drag handling to rcl, for a view that was made anew.
     */
    fun attachTo(rcl: RecyclerView) = touchHelper.attachToRecyclerView(rcl)

    fun startDrag(holder: RecyclerView.ViewHolder) = touchHelper.startDrag(holder)

    open fun isSelectable(): Boolean = true

    open fun isDragEnabled(): Boolean = isSelectable() && isSelectMode()
}
