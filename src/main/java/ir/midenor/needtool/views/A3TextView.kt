/*
 * Mirrors a text view's horizontal layout once, when its direction mode resolves to right-to-left.
 * The constructor reads the direction from styled attributes and arms a pending flag. Before
 * measuring, onMeasure resolves the mode and runs the mirroring only if that flag is set and
 * mirroring has not yet run. Mirroring swaps left and right margins, padding, horizontal gravity
 * and compound drawables.
 */
package ir.midenor.needtool.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.MaxHeightStyleable
import app.ui.isRtl

class A3TextView : AppCompatTextView {


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs, 0)
    }


    var views = mutableMapOf<Int, View>()


    /**
     * Mode codes are resolved in onMeasure: 0 means left-to-right, 1 right-to-left, 2 follows the
     * parent and 3 follows the resources; null or any other code means left-to-right. The setter
     * requests a layout, but mirroring still happens at most once.
     */
    var direction : Int? = null
        set(value) {
            field = value
            requestLayout()
        }


    private var adjusted = false
    /**
     * Only readAttributes sets this to true, so mirroring needs both this flag and a false
     * adjusted flag.
     */
    private var pendingAdjust = false


    private fun readAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val a = context.theme.obtainStyledAttributes(attrs, MaxHeightStyleable.attrs, defStyleAttr, 0)
        if (a.hasValue(MaxHeightStyleable.direction))
            direction = a.getInt(MaxHeightStyleable.direction, 0)
        // The typed array must be recycled after its value is read.
        a.recycle()
        pendingAdjust = true
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val isLayoutDirectionRTL = direction?.let { mode ->
            when(mode) {
                0 -> false
                1 -> true
                // The parent is read during measurement, so this assumes the view is already
                // attached to a parent.
                2 -> parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
                3 -> resources.isRtl()
                else -> false
            }
        } ?: false
        // Mirroring runs before super.onMeasure so that the swapped padding and margins are used
        // in this measure pass.
        if(!adjusted && isLayoutDirectionRTL && pendingAdjust) mirrorLayout()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }


    /**
     * Mirrors margins, padding, gravity and compound drawables horizontally, once.
     */
    private fun mirrorLayout() {
        if(context == null) return
        // Both flags are set first, so the layout requests made by the setters below cannot
        // trigger mirroring again.
        adjusted = true
        pendingAdjust = false

        /**
         * Margin adjustments
         */
        val marginBaseLeft = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
        // Both margins are read before any cast. For example, a left margin of 8 and a right
        // margin of 16 become 16 and 8.
        val marginBaseRight = (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
        // Each failed cast throws and the next parent type is tried. With any other layout params
        // type, the margins are left unchanged.
        try {
            val lp = layoutParams as RelativeLayout.LayoutParams
            lp.setMargins(marginBaseRight, lp.topMargin, marginBaseLeft, lp.bottomMargin)
            layoutParams = lp
        }catch (e: Throwable) {
            try {
                val lp = layoutParams as LinearLayout.LayoutParams
                lp.setMargins(marginBaseRight, lp.topMargin, marginBaseLeft, lp.bottomMargin)
                layoutParams = lp
            } catch (e: Throwable) {
                try {
                    val lp = layoutParams as ConstraintLayout.LayoutParams
                    lp.setMargins(marginBaseRight, lp.topMargin, marginBaseLeft, lp.bottomMargin)
                    layoutParams = lp
                } catch (e: Throwable) { }
            }
        }

        /**
         * Padding adjustments
         */
        val paddingLeftBase = paddingLeft
        val paddingRightBase = paddingRight
        // For example, padding of 4 on the left and 12 on the right becomes 12 and 4.
        setPadding(paddingRightBase, paddingTop, paddingLeftBase, paddingBottom)

        /**
         * Gravity adjustments
         */
        when (gravity) {
            Gravity.LEFT -> gravity = Gravity.RIGHT
            Gravity.RIGHT -> gravity = Gravity.LEFT
            Gravity.START -> gravity = Gravity.END
            Gravity.END -> gravity = Gravity.START
            Gravity.CENTER_HORIZONTAL, Gravity.CENTER -> { }
            Gravity.START or Gravity.TOP -> gravity = Gravity.END or Gravity.TOP
            Gravity.START or Gravity.CENTER_VERTICAL -> gravity = Gravity.END or Gravity.CENTER_VERTICAL
            Gravity.START or Gravity.BOTTOM -> gravity = Gravity.END or Gravity.BOTTOM
            Gravity.END or Gravity.TOP -> gravity = Gravity.START or Gravity.TOP
            Gravity.END or Gravity.CENTER_VERTICAL -> gravity = Gravity.START or Gravity.CENTER_VERTICAL
            Gravity.END or Gravity.BOTTOM -> gravity = Gravity.START or Gravity.BOTTOM
            Gravity.LEFT or Gravity.TOP -> gravity = Gravity.RIGHT or Gravity.TOP
            Gravity.LEFT or Gravity.CENTER_VERTICAL -> gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            Gravity.LEFT or Gravity.BOTTOM -> gravity = Gravity.RIGHT or Gravity.BOTTOM
            Gravity.RIGHT or Gravity.TOP -> gravity = Gravity.LEFT or Gravity.TOP
            Gravity.RIGHT or Gravity.CENTER_VERTICAL -> gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            Gravity.RIGHT or Gravity.BOTTOM -> gravity = Gravity.LEFT or Gravity.BOTTOM
        }

        /**
         * Compound drawables adjustments: swap left and right
         * (order: left, top, right, bottom)
         */
        with (compoundDrawables) {
            // setCompoundDrawables keeps the bounds each drawable already has.
            setCompoundDrawables(this[2], this[1], this[0], this[3])
        }


    }


}
