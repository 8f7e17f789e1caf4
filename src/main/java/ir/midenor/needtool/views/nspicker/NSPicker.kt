package ir.midenor.needtool.views.nspicker

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.NumberPicker
import kotlin.math.max

/**
 * A number picker whose range may start below zero (such as -20 °C): the platform picker inside
 * holds 0..(maxValue - minValue) and every value here is shifted by minValue.
 */
class NSPicker(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val picker = NumberPicker(context).apply {
        descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
    }

    init {
        addView(picker, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        picker.setFormatter { (it + minValue).toString() }
    }

    var minValue = 0
        set(value) {
            val current = this.value
            field = value
            applyRange(current)
        }

    var maxValue = 0
        set(value) {
            val current = this.value
            field = value
            applyRange(current)
        }

    var value: Int
        get() = picker.value + minValue
        set(value) {
            picker.value = (value - minValue).coerceIn(0, picker.maxValue)
        }

    /**
     * Labels shown in place of the numbers, one for each value from minValue up.
     */
    var displayedValues: Array<String>?
        get() = picker.displayedValues
        set(value) {
            picker.displayedValues = value
        }

    /**
     * 0 lists the values ascending, the platform picker's own order; callers use no other.
     */
    var order = 0

    // Keeps the shown value where it was, or the nearest end of the new range.
    private fun applyRange(current: Int) {
        picker.displayedValues = null
        picker.minValue = 0
        picker.maxValue = max(0, maxValue - minValue)
        value = current
    }

    fun setOnValueChangedListener(listener: (picker: NSPicker, oldVal: Int, newVal: Int) -> Unit) {
        picker.setOnValueChangedListener { _, oldVal, newVal -> listener(this, oldVal + minValue, newVal + minValue) }
    }
}
