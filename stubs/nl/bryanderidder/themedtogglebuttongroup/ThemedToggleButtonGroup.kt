// Stand-in for the themed toggle button group library (nl.bryanderidder, not served by any
// registry): a row of buttons of which one is selected; a tap selects a button and reports it.
package nl.bryanderidder.themedtogglebuttongroup

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat

class ThemedToggleButtonGroup(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var onSelect: ((View) -> Unit)? = null

    fun setOnSelectListener(listener: (View) -> Unit) {
        onSelect = listener
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnClickListener {
            selectButton(it.id)
            onSelect?.invoke(it)
        }
        paint(child, false)
    }

    /**
     * Selects the child with this id and clears the others, without calling the listener.
     */
    fun selectButton(id: Int) {
        for (i in 0 until childCount) getChildAt(i).let { paint(it, it.id == id) }
    }

    private fun paint(child: View, selected: Boolean) {
        child.isSelected = selected
        ViewCompat.setBackgroundTintList(child, ColorStateList.valueOf(if (selected) Color.parseColor("#1E88E5") else Color.parseColor("#E0E0E0")))
        (child as? TextView)?.setTextColor(if (selected) Color.WHITE else Color.DKGRAY)
    }
}
