/*
 * Caps a relative layout's measured height at a pixel limit and reads square, square size and
 * direction settings into fields that this class does not declare. The constructor reads the XML
 * attributes once. onMeasure then replaces the height spec whenever the limit is non-negative. The
 * setters change the limit and trigger a new measure pass.
 */
package ir.midenor.needtool.views

import android.content.Context
import android.util.AttributeSet
import app.ui.DimensionUtils
import app.ui.MaxHeightStyleable

class MaxHeightRelativeLayout(context: Context?, attrs: AttributeSet?) : A3RelativeLayout(context, attrs) {

    /**
     * -1 means no cap; while this is negative, onMeasure passes the parent's height spec through
     * unchanged.
     */
    private var maxHeightPx = -1

    init {
        readAttributes(context, attrs, 0)
    }

    private fun readAttributes(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) {
        // Without a context nothing is read, and every value keeps its default.
        context ?: return
        val array = context.theme.obtainStyledAttributes(attrs, MaxHeightStyleable.ATTRS, defStyleAttr, 0)
        if (array.hasValue(MaxHeightStyleable.MAX_HEIGHT)) {
            maxHeightPx = array.getDimensionPixelSize(MaxHeightStyleable.MAX_HEIGHT, 0)
        }
        // The XML value is used only while square is still -1, so a value set earlier is not
        // overwritten.
        if (array.hasValue(MaxHeightStyleable.SQUARE) && square == -1) {
            square = array.getInt(MaxHeightStyleable.SQUARE, 0)
        }
        // If no attribute supplied it, square goes from -1 to 0 here.
        if (square < 0) square = 0
        if (array.hasValue(MaxHeightStyleable.SQUARE_SIZE) && squareSize == -1) {
            squareSize = array.getDimensionPixelSize(MaxHeightStyleable.SQUARE_SIZE, 0)
        }
        if (array.hasValue(MaxHeightStyleable.DIRECTION)) {
            direction = array.getInt(MaxHeightStyleable.DIRECTION, 0)
        }
        array.recycle()
    }

    // A non-negative max height caps the measured height at that many pixels
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (maxHeightPx >= 0) {
            // The incoming height spec is replaced, so a 300 px cap measures at most 300 px even
            // under a 500 px spec.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    fun setMaxHeightDp(maxHeight: Int) {
        setMaxHeightPx(DimensionUtils.dpToPxInt(maxHeight))
    }

    fun setMaxHeightPx(maxHeight: Int) {
        this.maxHeightPx = maxHeight
        invalidate()
        // Without requestLayout, onMeasure would not rerun and the new cap would not apply.
        requestLayout()
    }

}
