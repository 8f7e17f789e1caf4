/*
 * A spinner that also passes selections made from code to an optional listener: each setSelection
 * call notifies it after the base class updates, even when the position is unchanged.
 */
package ir.midenor.needtool.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView

import androidx.appcompat.widget.AppCompatSpinner

class ForceSelectableSpinner : AppCompatSpinner, AdapterView.OnItemSelectedListener {

    /**
     * Receives both forwarded callbacks and the extra notifications from setSelection; null means
     * none are delivered.
     */
    var onItemSelectedEvenIfUnchangedListener: AdapterView.OnItemSelectedListener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        onItemSelectedEvenIfUnchangedListener?.onItemSelected(adapterView, view, position, id)
    }

    override fun onNothingSelected(adapterView: AdapterView<*>) {
        onItemSelectedEvenIfUnchangedListener?.onNothingSelected(adapterView)
    }

    override fun setSelection(position: Int) {
        super.setSelection(position)
        // Passes null for the adapter view and row view and 0 for id, so the listener must not
        // rely on those arguments here.
        onItemSelectedEvenIfUnchangedListener?.onItemSelected(null, null, position, 0)
    }

    override fun setSelection(position: Int, animate: Boolean) {
        super.setSelection(position, animate)
        onItemSelectedEvenIfUnchangedListener?.onItemSelected(null, null, position, 0)
    }

}
