/*
 * Extends a compat linear layout with three optional behaviours read from XML attributes: spacer
 * views between children, one-time mirroring of the children for right-to-left use, and resizing
 * itself into a square. Attributes are read in the constructor, and onFinishInflate inserts one
 * spacer tagged "divider" between each pair of inflated children. Every onMeasure first calls
 * arrangeChildren, which sizes those spacers and, when the direction calls for it, flips margins,
 * paddings, gravity and child order before the measure pass. The needRefresh flag is raised by
 * readAttributes and by a changed direction, and arrangeChildren clears it, so that work runs once
 * per change. After measuring, square mode rewrites this view's own layout params, while a fixed
 * square size is applied once on attach.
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
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.math.roundToInt
import app.ui.MaxHeightStyleable
import app.ui.isRtl

open class A3LinearLayout : LinearLayoutCompat {

    /**
     * Largest side applied so far in square mode. Params are rewritten only when a new measurement
     * exceeds it, so the square never shrinks, and the relayout that assigning layoutParams
     * requests ends once the size stops growing.
     */
    private var maxSize = 0

    /**
     * Gate for arrangeChildren: raised when attributes are read and when direction changes, and
     * cleared at the start of each run that has children.
     */
    protected var needRefresh = false //used for divider

    /**
     * Spacer width in pixels; null means no spacers are inserted in onFinishInflate and none are
     * resized.
     */
    protected var paddingMiddle: Float? = null
    /**
     * 0 never mirrors, 1 always mirrors, 2 mirrors when the parent's layout direction is
     * right-to-left, 3 when resources report right-to-left, and null or any other value never.
     * Only a changed value raises needRefresh, but every assignment requests layout.
     */
    var direction: Int? = null; set(value) { if (field != value) needRefresh = true; field = value; requestLayout(); }

    constructor(context: Context, set: AttributeSet?) : super(context, set) {
        readAttributes(context, set, 0)
    }

    // Sizes the dividers and, when the layout is mirrored, flips margins, paddings, gravity and child order
    @Synchronized
    private fun arrangeChildren() {
        // With no children the flag stays raised, so the work runs on the first measure that has
        // children.
        if (context == null || childCount == 0 || !needRefresh)
            return
        needRefresh = false
        // Children are copied out first because the mirroring branch removes them all and adds
        // them back from this list.
        val viewList = arrayListOf<View>()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            viewList.add(child)
        }
        if (paddingMiddle != null) {
            // Spacers are recognised only by the tag set in onFinishInflate.
            val dividerList = viewList.filter { v -> v.tag == "divider" }
            dividerList.forEach { v ->
                val params = v.layoutParams as LinearLayoutCompat.LayoutParams
                // The width is rounded and the height zeroed, e.g. 12.6 gives a spacer 13 pixels
                // wide and zero high.
                params.width = paddingMiddle!!.roundToInt()
                params.height = 0
                v.layoutParams = params
            }
        }

        val canFlip = when (direction) {
            0 -> false
            1 -> true
            2 -> parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
            3 -> resources.isRtl()
            else -> false
        }
        if (canFlip) {
            // Spacers are skipped here so only content children get their sides swapped.
            val contentList = viewList.filter { v -> v.tag != "divider" }
            contentList.forEach { v ->
                val ml: Int = (v.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
                val mr: Int = (v.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
                val params = v.layoutParams as LinearLayoutCompat.LayoutParams
                // Left and right margins trade places, e.g. left 8 and right 0 become left 0 and
                // right 8; the params are written back either way.
                if (ml != 0 || mr != 0) {
                    params.setMargins(mr, params.topMargin, ml, params.bottomMargin)
                }
                v.layoutParams = params
                val pl = v.paddingLeft
                val pr = v.paddingRight
                // Paddings swap the same way, and only when at least one side is non-zero.
                if (pl != 0 || pr != 0)
                    v.setPadding(pr, v.paddingTop, pl, v.paddingBottom)
                // Text gravity is flipped only in vertical orientation and only for the exact
                // values listed, with start and end mapped to absolute right and left. Other
                // values such as CENTER stay as they are.
                if (orientation == VERTICAL && v is TextView) {
                    when (v.gravity) {
                        Gravity.START -> v.gravity = Gravity.RIGHT
                        Gravity.END -> v.gravity = Gravity.LEFT
                        Gravity.TOP or Gravity.START -> v.gravity = Gravity.TOP or Gravity.RIGHT
                        Gravity.TOP or Gravity.END -> v.gravity = Gravity.TOP or Gravity.LEFT
                        Gravity.BOTTOM or Gravity.START -> v.gravity = Gravity.BOTTOM or Gravity.RIGHT
                        Gravity.BOTTOM or Gravity.END -> v.gravity = Gravity.BOTTOM or Gravity.LEFT
                        Gravity.START or Gravity.CENTER_VERTICAL -> v.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                        Gravity.END or Gravity.CENTER_VERTICAL -> v.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                        Gravity.LEFT -> v.gravity = Gravity.RIGHT
                        Gravity.RIGHT -> v.gravity = Gravity.LEFT
                        Gravity.TOP or Gravity.LEFT -> v.gravity = Gravity.TOP or Gravity.RIGHT
                        Gravity.TOP or Gravity.RIGHT -> v.gravity = Gravity.TOP or Gravity.LEFT
                        Gravity.BOTTOM or Gravity.LEFT -> v.gravity = Gravity.BOTTOM or Gravity.RIGHT
                        Gravity.BOTTOM or Gravity.RIGHT -> v.gravity = Gravity.BOTTOM or Gravity.LEFT
                        Gravity.LEFT or Gravity.CENTER_VERTICAL -> v.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                        Gravity.RIGHT or Gravity.CENTER_VERTICAL -> v.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                    }
                }
            }
            // Children are detached here and re-added below from viewList; that is what changes
            // their order.
            removeAllViews()
            // The layout's own gravity is mirrored unless centred. Unlike the children's gravity,
            // start and end map to end and start, and unlisted combinations are kept.
            if (gravity != Gravity.CENTER && gravity != Gravity.CENTER_HORIZONTAL) {
                when (gravity) {
                    Gravity.START -> gravity = Gravity.END
                    Gravity.END -> gravity = Gravity.START
                    Gravity.TOP or Gravity.START -> gravity = Gravity.TOP or Gravity.END
                    Gravity.TOP or Gravity.END -> gravity = Gravity.TOP or Gravity.START
                    Gravity.BOTTOM or Gravity.START -> gravity = Gravity.BOTTOM or Gravity.END
                    Gravity.BOTTOM or Gravity.END -> gravity = Gravity.BOTTOM or Gravity.START
                    Gravity.START or Gravity.CENTER_VERTICAL -> gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    Gravity.END or Gravity.CENTER_VERTICAL -> gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    Gravity.LEFT -> gravity = Gravity.RIGHT
                    Gravity.RIGHT -> gravity = Gravity.LEFT
                    Gravity.TOP or Gravity.LEFT -> gravity = Gravity.TOP or Gravity.RIGHT
                    Gravity.TOP or Gravity.RIGHT -> gravity = Gravity.TOP or Gravity.LEFT
                    Gravity.BOTTOM or Gravity.LEFT -> gravity = Gravity.BOTTOM or Gravity.RIGHT
                    Gravity.BOTTOM or Gravity.RIGHT -> gravity = Gravity.BOTTOM or Gravity.LEFT
                    Gravity.LEFT or Gravity.CENTER_VERTICAL -> gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                    Gravity.RIGHT or Gravity.CENTER_VERTICAL -> gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                }
            }
            // Horizontal rows are re-added in reverse, spacers included, so the spacers stay
            // between content: A, d, B, d, C becomes C, d, B, d, A. Vertical stacks keep their
            // order.
            if (orientation == HORIZONTAL) {
                val reversViewList = viewList.reversed()
                reversViewList.forEach { v -> addView(v) }
            } else {
                viewList.forEach { v -> addView(v) }
            }
        }
    }

    /**
     * Runs from the constructor body, after the property initializers, so squareField and
     * squareSizeField already hold -1 here.
     */
    private fun readAttributes(context: Context, set: AttributeSet?, defStyle: Int) {

        val a = context.theme.obtainStyledAttributes(set, MaxHeightStyleable.A3LinearLayout, defStyle, 0)

        // square is taken from XML only while it still holds its -1 start value. Any negative
        // result, including the -1 left when the attribute is absent, becomes 0, which turns
        // square mode off.
        if (a.hasValue(MaxHeightStyleable.squareAttr) && squareField == -1)
            squareField = a.getInt(MaxHeightStyleable.squareAttr, 0)
        if (squareField < 0)
            squareField = 0

        // squareSize stays -1 when the attribute is absent, and onMeasure treats -1 as no fixed
        // size, which is the condition for measured square mode.
        if (a.hasValue(MaxHeightStyleable.squareSizeAttr) && squareSizeField == -1)
            squareSizeField = a.getDimensionPixelSize(MaxHeightStyleable.squareSizeAttr, 0)

        if (a.hasValue(MaxHeightStyleable.directionAttr))
            direction = a.getInt(MaxHeightStyleable.directionAttr, 0)

        if (a.hasValue(MaxHeightStyleable.paddingMiddleAttr))
            paddingMiddle = a.getDimensionPixelSize(MaxHeightStyleable.paddingMiddleAttr, 0).toFloat()

        a.recycle()
        // Raised so the first measure sizes the spacers and applies any mirroring.
        needRefresh = true // used for divider
    }

    private var squareField = -1
    private var squareSizeField = -1

    /**
     * 0 disables square mode; 1 takes the side from the measured width, and any other positive
     * value takes it from the measured height.
     */
    protected var square: Int
        get() = squareField
        set(o) {
            squareField = o
        }

    /**
     * Fixed side in pixels. Positive values are applied on attach, and -1 leaves sizing to square.
     */
    protected var squareSize: Int
        get() = squareSizeField
        set(o) {
            squareSizeField = o
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A fixed square size is applied once attached. RelativeLayout and LinearLayout params are
        // tried in turn, then any other parent's params, a FrameLayout's or a ConstraintLayout's.
        if (squareSizeField > 0) {
            try {
                // A cast to the wrong params class throws, which moves control to the next
                // attempt. Each successful assignment to layoutParams requests a new layout.
                val params = layoutParams as RelativeLayout.LayoutParams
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
                        val params = layoutParams as ViewGroup.LayoutParams
                        params.height = squareSizeField
                        params.width = squareSizeField
                        layoutParams = params
                    } catch (e: Throwable) {
                    }
                }
            }
        }
    }

    /**
     * Inserts n - 1 spacers for n inflated children at odd indices. Each insertion shifts later
     * children by one, hence (i * 2) + 1: for A, B, C, index 1 gives A, d, B, C, then index 3
     * gives A, d, B, d, C. Zero or one child inserts nothing.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        if (paddingMiddle != null) {
            val size = childCount - 1
            for (i in 0 until size) {
                val divider = View(context)
                divider.tag = "divider"
                addView(divider, (i * 2) + 1)
            }
        }
    }

    /**
     * arrangeChildren runs before the superclass measure so reordered children and resized spacers
     * are measured in this same pass.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        arrangeChildren()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val square = square
        // Measured square mode applies only when no fixed size was given.
        if (square > 0 && squareSize == -1) {
            val item = if (square == 1) measuredWidth else measuredHeight
            // E.g. in width mode, a first measure of 300 sets the params to 300 by 300 and maxSize
            // to 300; a later 280 is ignored.
            if (maxSize < item) {
                maxSize = item
                try {
                    val params = layoutParams as RelativeLayout.LayoutParams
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
