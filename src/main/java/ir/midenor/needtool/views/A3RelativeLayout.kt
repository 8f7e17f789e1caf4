/*
 * Extends RelativeLayout with the same square sizing attributes as the linear variant, plus a
 * direction attribute that mirrors the children for right-to-left use. Attributes are read in the
 * constructor. On attach, a fixed square size is applied first, then the direction is resolved,
 * and at most once per instance applyRtl swaps each child's horizontal rules, margins, paddings
 * and text gravity in place instead of reordering the children. onMeasure handles only measured
 * square mode. The direction setter only requests layout, so a later direction change neither
 * mirrors nor unmirrors the children.
 */
package ir.midenor.needtool.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.MaxHeightStyleable
import app.ui.isRtl

open class A3RelativeLayout : RelativeLayout {

    private var maxSize = 0

    /**
     * Set before applyRtl runs and never cleared, so detaching and re-attaching does not mirror
     * the children a second time back to their first layout.
     */
    private var rtlApplied = false

    /**
     * Values mean the same as in the linear variant: 0 never, 1 always, 2 when the parent is
     * right-to-left, 3 when resources are right-to-left.
     */
    var direction: Int? = null; set(value) { field = value; requestLayout(); }

    constructor(context: Context?, set: AttributeSet?) : super(context, set) {
        readAttributes(context, set, 0)
    }

    private fun readAttributes(context: Context?, set: AttributeSet?, defStyle: Int) {
        // With no context both square fields stay at -1, which onMeasure and onAttachedToWindow
        // treat as off.
        if (context == null)
            return
        val a = context.theme.obtainStyledAttributes(set, MaxHeightStyleable.A3RelativeLayout, defStyle, 0)
        // As in the linear variant, a missing or negative square ends as 0, and squareSize stays
        // -1 when absent.
        if (a.hasValue(MaxHeightStyleable.relSquareAttr) && this.squareField == -1)
            this.squareField = a.getInt(MaxHeightStyleable.relSquareAttr, 0)
        if (this.squareField < 0)
            this.squareField = 0

        if (a.hasValue(MaxHeightStyleable.relSquareSizeAttr) && this.squareSizeField == -1)
            this.squareSizeField = a.getDimensionPixelSize(MaxHeightStyleable.relSquareSizeAttr, 0)

        if (a.hasValue(MaxHeightStyleable.relDirectionAttr))
            direction = a.getInt(MaxHeightStyleable.relDirectionAttr, 0)
        a.recycle()
    }

    // Mirrors the horizontal rules, margins, paddings and text gravity of every child
    private fun applyRtl(canFlip: Boolean) {
        if (canFlip) {
            for (i in 0 until childCount) {
                val v = getChildAt(i)
                // LayoutParams here resolves to RelativeLayout's, which children of this layout
                // carry.
                val lp = v.layoutParams as LayoutParams

                // Each pair is read before either side is written. The left value then goes to the
                // right-hand rules and the right value to the left-hand ones, and relative and
                // absolute rules get the same values so they agree. An unset rule holds 0, so a
                // child with only ALIGN_PARENT_LEFT ends with only ALIGN_PARENT_RIGHT and
                // ALIGN_PARENT_END.
                val ll = lp.getRules()[ALIGN_PARENT_LEFT]
                val rr = lp.getRules()[ALIGN_PARENT_RIGHT]
                lp.addRule(ALIGN_PARENT_START, rr)
                lp.addRule(ALIGN_PARENT_END, ll)
                lp.addRule(ALIGN_PARENT_LEFT, rr)
                lp.addRule(ALIGN_PARENT_RIGHT, ll)

                // LEFT_OF and RIGHT_OF hold anchor view ids, which move across unchanged.
                val ll1 = lp.getRules()[LEFT_OF]
                val rr1 = lp.getRules()[RIGHT_OF]
                lp.addRule(START_OF, rr1)
                lp.addRule(END_OF, ll1)
                lp.addRule(LEFT_OF, rr1)
                lp.addRule(RIGHT_OF, ll1)

                val ll2 = lp.getRules()[ALIGN_LEFT]
                val rr2 = lp.getRules()[ALIGN_RIGHT]
                lp.addRule(ALIGN_START, rr2)
                lp.addRule(ALIGN_END, ll2)
                lp.addRule(ALIGN_LEFT, rr2)
                lp.addRule(ALIGN_RIGHT, ll2)

                // Margins swap only when they differ and at least one is positive; e.g. left 16
                // and right 4 become left 4 and right 16, with start 4 and end 16 set to match.
                var startMargin = lp.leftMargin
                var endMargin = lp.rightMargin
                if (startMargin > 0 || endMargin > 0) {
                    startMargin = lp.leftMargin
                    endMargin = lp.rightMargin
                    if (startMargin != endMargin) {
                        lp.setMarginStart(endMargin)
                        lp.setMarginEnd(startMargin)
                        lp.setMargins(endMargin, lp.topMargin, startMargin, lp.bottomMargin)
                    }
                }
                v.layoutParams = lp
                var pl = v.paddingLeft
                var pr = v.paddingRight
                if (pl > 0 || pr > 0) {
                    pl = v.paddingLeft
                    pr = v.paddingRight
                    if (pl != pr) {
                        // Relative and absolute paddings are both set to the swapped values, e.g.
                        // left 10 and right 0 become left 0 and right 10.
                        v.setPaddingRelative(pr, v.paddingTop, pl, v.paddingBottom)
                        v.setPadding(pr, v.paddingTop, pl, v.paddingBottom)
                    }
                }
                try {
                    // Unlike the linear variant, this flips text gravity in every orientation and
                    // keeps relative values relative; only the exact values listed change. A
                    // failure on one child is printed and the loop goes on to the next.
                    if (v is TextView && v.getGravity() != Gravity.CENTER && v.getGravity() != Gravity.CENTER_HORIZONTAL) {
                        when (v.getGravity()) {
                            Gravity.START -> v.setGravity(Gravity.END)
                            Gravity.END -> v.setGravity(Gravity.START)
                            Gravity.TOP or Gravity.START -> v.setGravity(Gravity.TOP or Gravity.END)
                            Gravity.TOP or Gravity.END -> v.setGravity(Gravity.TOP or Gravity.START)
                            Gravity.BOTTOM or Gravity.START -> v.setGravity(Gravity.BOTTOM or Gravity.END)
                            Gravity.BOTTOM or Gravity.END -> v.setGravity(Gravity.BOTTOM or Gravity.START)
                            Gravity.START or Gravity.CENTER_VERTICAL -> v.setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
                            Gravity.END or Gravity.CENTER_VERTICAL -> v.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
                            Gravity.LEFT -> v.setGravity(Gravity.RIGHT)
                            Gravity.RIGHT -> v.setGravity(Gravity.LEFT)
                            Gravity.TOP or Gravity.LEFT -> v.setGravity(Gravity.TOP or Gravity.RIGHT)
                            Gravity.TOP or Gravity.RIGHT -> v.setGravity(Gravity.TOP or Gravity.LEFT)
                            Gravity.BOTTOM or Gravity.LEFT -> v.setGravity(Gravity.BOTTOM or Gravity.RIGHT)
                            Gravity.BOTTOM or Gravity.RIGHT -> v.setGravity(Gravity.BOTTOM or Gravity.LEFT)
                            Gravity.LEFT or Gravity.CENTER_VERTICAL -> v.setGravity(Gravity.RIGHT or Gravity.CENTER_VERTICAL)
                            Gravity.RIGHT or Gravity.CENTER_VERTICAL -> v.setGravity(Gravity.LEFT or Gravity.CENTER_VERTICAL)
                        }
                    }
                } catch (exception: Throwable) {
                    exception.printStackTrace()
                }
            }
        }
    }

    private var squareField = -1
    private var squareSizeField = -1

    protected var square: Int
        get() = squareField
        set(square) {
            this.squareField = square
        }

    protected var squareSize: Int
        get() = squareSizeField
        set(square) {
            this.squareSizeField = square
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Same fallback chain as the linear variant: a failed cast moves to the next attempt, and
        // only a positive size is applied.
        if (squareSizeField > 0) {
            try {
                val params = layoutParams as LayoutParams
                params.height = squareSizeField
                params.width = squareSizeField
                layoutParams = params
            } catch (e: Throwable) {
                try {
                    val params = layoutParams as LinearLayout.LayoutParams
                    params.height = squareSizeField
                    params.width = squareSizeField
                    layoutParams = params
                } catch (e: Throwable) {
                    try {
                        // any other parent's params, a FrameLayout's or a ConstraintLayout's
                        val params = layoutParams as ViewGroup.LayoutParams
                        params.height = squareSizeField
                        params.width = squareSizeField
                        layoutParams = params
                    } catch (e: Throwable) {
                    }
                }
            }
        }
        // The direction is resolved at attach time, when parent is set, which case 2 reads.
        val canFlip = when (direction) {
            0 -> false
            1 -> true
            2 -> parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
            3 -> resources.isRtl()
            else -> false
        }
        if (!rtlApplied && canFlip) {
            rtlApplied = true
            applyRtl(canFlip)
        }
    }

    /**
     * Unlike the linear variant, no rearranging happens here. Only measured square mode runs, with
     * the same grow-only rule: e.g. in height mode, measuring 200 then 240 resizes to 200 and then
     * to 240.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val square = square
        if (square > 0 && squareSizeField == -1) {
            val item = if (square == 1) measuredWidth else measuredHeight
            if (maxSize < item) {
                maxSize = item
                try {
                    val params = layoutParams as LayoutParams
                    params.width = item
                    params.height = item
                    layoutParams = params
                } catch (e: Throwable) {
                    try {
                        val params = layoutParams as LinearLayout.LayoutParams
                        params.width = item
                        params.height = item
                        layoutParams = params
                    } catch (e: Throwable) {
                        try {
                            val params = layoutParams as ConstraintLayout.LayoutParams
                            params.width = item
                            params.height = item
                            layoutParams = params
                        } catch (e: Throwable) {
                        }
                    }
                }
            }
        }
    }

}
