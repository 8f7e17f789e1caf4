/*
 * A linear layout that can cap its measured height at a pixel limit, taken from the XML maxHeight
 * attribute or set later in code. The constructor reads that limit along with several attributes
 * stored in inherited fields. onMeasure then swaps the parent's height spec for an AT_MOST spec at
 * the cap.
 */
package ir.midenor.needtool.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import app.ui.DimensionUtils
import app.ui.MaxHeightStyleable

class MaxHeightLinearLayout : A3LinearLayout {

    /**
     * Negative means no cap; 0 is a real cap that allows zero height.
     */
    private var maxHeightPx = -1

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs, 0)
    }

    private fun readAttributes(context: Context?, attributeSet: AttributeSet?, defStyleAttr: Int) {

        context ?: return

        val a = context.theme.obtainStyledAttributes(
            attributeSet,
            MaxHeightStyleable.MaxHeightLinearLayout,
            defStyleAttr, 0
        )

        if (a.hasValue(MaxHeightStyleable.MaxHeightLinearLayout_maxHeight))
            maxHeightPx = a.getDimensionPixelSize(MaxHeightStyleable.MaxHeightLinearLayout_maxHeight, 0)

        // Taken from XML only while still -1, so a value already set keeps priority; any negative
        // result is clamped to 0.
        if (a.hasValue(MaxHeightStyleable.MaxHeightLinearLayout_square) && square == -1)
            square = a.getInt(MaxHeightStyleable.MaxHeightLinearLayout_square, 0)
        if (square < 0)
            square = 0

        if (a.hasValue(MaxHeightStyleable.MaxHeightLinearLayout_squareSize) && squareSize == -1)
            squareSize = a.getDimensionPixelSize(MaxHeightStyleable.MaxHeightLinearLayout_squareSize, 0)

        if (a.hasValue(MaxHeightStyleable.MaxHeightLinearLayout_direction))
            direction = a.getInt(MaxHeightStyleable.MaxHeightLinearLayout_direction, 0)

        if (a.hasValue(MaxHeightStyleable.MaxHeightLinearLayout_paddingMiddle))
            paddingMiddle = a.getDimensionPixelSize(MaxHeightStyleable.MaxHeightLinearLayout_paddingMiddle, 0).toFloat()

        a.recycle()

        needRefresh = true
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height mode and size are dropped. For example, with a cap of 300 and a
        // parent spec of EXACTLY 500, the layout is measured with AT_MOST 300.
        if (maxHeightPx >= 0) {
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeightPx, View.MeasureSpec.AT_MOST))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }


    fun setMaxHeightDp(maxHeightDp: Int) {
        setMaxHeightPx(DimensionUtils.dpToPxInt(maxHeightDp))
    }

    fun setMaxHeightPx(maxHeightPx: Int) {
        this.maxHeightPx = maxHeightPx
        invalidate()
        // requestLayout makes onMeasure run again with the new cap.
        requestLayout()
    }

}
