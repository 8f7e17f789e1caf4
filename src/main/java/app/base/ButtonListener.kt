package app.base

import android.view.View

/**
 * Takes the clicks on a list's rows, with the row's position and item.
 */
interface ButtonListener<in T> {
    fun onItemClick(position: Int, item: T, view: View?)

    /**
     * Returns true when the long click is consumed.
     */
    fun onItemLongClick(position: Int, item: T, view: View?): Boolean = false
}
