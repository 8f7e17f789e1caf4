package app.base

import android.annotation.SuppressLint
import androidx.recyclerview.widget.RecyclerView

/**
 * An adapter over its own list of items. A click on a row goes to the listener's onItemClick, a long
 * click to onItemLongClick, with the row's position at the time of the click; a change with payloads
 * goes to the holder's bindPayloads.
 */
abstract class BaseChannelAdapter<T, VH : BaseItemViewHolder<T>> : RecyclerView.Adapter<VH>() {

    val items: MutableList<T> = ArrayList()

    open fun getListener(): ButtonListener<T>? = null

    open fun isItemSelected(item: T): Boolean = false

    /**
     * True while any item is selected.
     */
    fun isSelectMode(): Boolean = items.any { isItemSelected(it) }

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(list: List<T>?) {
        items.clear()
        if (list != null) items.addAll(list)
        notifyDataSetChanged()
    }

    fun addItem(item: T) = addItem(items.size, item)

    fun addItem(index: Int, item: T) {
        items.add(index, item)
        notifyItemInserted(index)
    }

    fun addItems(list: List<T>) {
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun removeItemAt(index: Int) {
        items.removeAt(index)
        notifyItemRemoved(index)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Redraws the item at index; an index outside the list does nothing.
     */
    fun refreshItem(index: Int) {
        if (index in items.indices) notifyItemChanged(index)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], position)
        holder.itemView.setOnClickListener { v ->
            val at = holder.adapterPosition
            if (at in items.indices) getListener()?.onItemClick(at, items[at], v)
        }
        holder.itemView.setOnLongClickListener { v ->
            val at = holder.adapterPosition
            at in items.indices && getListener()?.onItemLongClick(at, items[at], v) == true
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) onBindViewHolder(holder, position)
        else holder.bindPayloads(items[position], position, payloads)
    }
}
