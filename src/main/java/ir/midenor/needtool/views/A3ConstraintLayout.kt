/*
 * A ConstraintLayout that can pin itself to a fixed square size, keep itself square from its own
 * measured width or height, and mirror its children horizontally. Attributes read at construction
 * set sizeMode, fixedSize and direction. onAttachedToWindow writes fixedSize into the view's own
 * layout params and, when direction calls for it, swaps each child's horizontal constraints,
 * margins and padding once. onMeasure acts only when no fixed size was read, and enlarges the
 * params to a square whenever a larger measurement appears.
 */
package ir.midenor.needtool.views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.MaxHeightStyleable
import app.ui.isRtl

class A3ConstraintLayout(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    val childViews = mutableMapOf<Int, View>()

    // 0: none, 1: square based on width, otherwise square based on height
    private var sizeMode = -1
    /**
     * Largest side written by onMeasure so far.
     */
    private var maxMeasuredSize = 0
    /**
     * -1 means unset. Only a positive value is applied on attach, but any value other than -1,
     * even 0, also turns off the square logic in onMeasure.
     */
    private var fixedSize = -1

    // 0: as laid out, 1: mirrored, 2: follow parent, 3: follow locale
    var direction: Int? = null
        set(value) { field = value; requestLayout() }
    /**
     * Set on the first mirroring so a later attach does not swap the children back; nothing here
     * clears it.
     */
    private var mirrored: Boolean = false

    init {
        applyAttributes(context, attrs)
    }

    /**
     * Uses defStyleAttr, or 0 when it is null, and no default style resource. sizeMode and
     * fixedSize are taken only while still -1; an absent sizeMode attribute leaves -1, which is
     * then clamped to 0.
     */
    private fun applyAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int? = null, defStyleRes: Int? = null) {
        val a: TypedArray = context.theme.obtainStyledAttributes(attrs, MaxHeightStyleable.STYLEABLE, defStyleAttr ?: 0, 0)
        if (a.hasValue(MaxHeightStyleable.SIZE_MODE) && sizeMode == -1) {
            sizeMode = a.getInt(MaxHeightStyleable.SIZE_MODE, 0)
        }
        if (sizeMode < 0) sizeMode = 0
        if (a.hasValue(MaxHeightStyleable.FIXED_SIZE) && fixedSize == -1) {
            fixedSize = a.getDimensionPixelSize(MaxHeightStyleable.FIXED_SIZE, 0)
        }
        if (a.hasValue(MaxHeightStyleable.DIRECTION)) {
            // Assigning through the setter also requests a layout.
            direction = a.getInt(MaxHeightStyleable.DIRECTION, 0)
        }
        a.recycle()
    }

    /**
     * Does nothing when mirror is false. Otherwise each child's start/end and left/right
     * constraint targets are swapped.
     */
    @Synchronized
    private fun mirrorChildren(mirror: Boolean) {
        if (mirror) {
            for (i in 0 until childCount) {
                val view = getChildAt(i)
                val p: LayoutParams = view.layoutParams as LayoutParams
                var m = p.startToStart
                p.startToStart = p.endToEnd
                p.endToEnd = m
                m = p.startToEnd
                p.startToEnd = p.endToStart
                p.endToStart = m
                m = p.leftToLeft
                p.leftToLeft = p.rightToRight
                p.rightToRight = m
                m = p.leftToRight
                p.leftToRight = p.rightToLeft
                p.rightToLeft = m
                // Only unequal margins are swapped; for example, left 16 and right 0 become left 0
                // and right 16.
                if (p.leftMargin > 0 || p.rightMargin > 0) {
                    if (p.leftMargin != p.rightMargin) {
                        p.setMargins(p.rightMargin, p.topMargin, p.leftMargin, p.bottomMargin)
                    }
                }
                // Padding follows the same rule and is read from the child itself.
                if (getChildAt(i).paddingLeft > 0 || getChildAt(i).paddingRight > 0) {
                    if (getChildAt(i).paddingLeft != getChildAt(i).paddingRight) {
                        val sl = getChildAt(i).paddingLeft
                        val sr = getChildAt(i).paddingRight
                        getChildAt(i).setPadding(sr, getChildAt(i).paddingTop, sl, getChildAt(i).paddingBottom)
                    }
                }
                // Reassigning the params makes the child lay out again with the swapped values.
                view.layoutParams = p
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only a positive fixedSize is applied. Each cast that fails throws, and the next params
        // type is tried; the last takes any parent's params, a FrameLayout's among them.
        if (fixedSize > 0) {
            try {
                val p = layoutParams as RelativeLayout.LayoutParams
                p.height = fixedSize
                p.width = fixedSize
                layoutParams = p
            } catch (e: Throwable) {
                try {
                    val p = layoutParams as LinearLayout.LayoutParams
                    p.height = fixedSize
                    p.width = fixedSize
                    layoutParams = p
                } catch (e: Throwable) {
                    try {
                        val p = layoutParams as ViewGroup.LayoutParams
                        p.height = fixedSize
                        p.width = fixedSize
                        layoutParams = p
                    } catch (e: Throwable) {
                    }
                }
            }
        }
        // A null direction, or any value outside 0 to 3, leaves mirror false. Direction 2 reads
        // the parent's layout direction only at attach time.
        var mirror = false
        if (direction != null && direction == 0) {
            mirror = false
        }
        else if (direction != null && direction == 1) {
            mirror = true
        }
        else if (direction != null && direction == 2) {
            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL)
                mirror = true
        }
        else if (direction == 3) {
            mirror = resources.isRtl()
        }
        // Children are mirrored at most once per instance. A later attach that computes mirror as
        // false does not restore them.
        if (!mirrored && mirror) {
            mirrored = true
            mirrorChildren(mirror)
        }
    }

    /**
     * Runs after the normal measure when sizeMode is 1 or more. Mode 1 uses the measured width for
     * both sides; higher modes use the measured height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (sizeMode > 0 && fixedSize == -1) {
            val size = if (sizeMode == 1) measuredWidth else measuredHeight
            // Only a size larger than any earlier one is written, so the square never shrinks: a
            // measured 300 followed by 250 keeps 300x300.
            if (maxMeasuredSize < size) {
                maxMeasuredSize = size
                try {
                    val p = layoutParams as RelativeLayout.LayoutParams
                    p.width = size
                    p.height = size
                    layoutParams = p
                } catch (e: Throwable) {
                    try {
                        val p = layoutParams as LinearLayout.LayoutParams
                        p.width = size
                        p.height = size
                        layoutParams = p
                    } catch (e: Throwable) {
                        try {
                            // This last cast matches only ConstraintLayout's own params, so under
                            // other parent types the size stays unchanged.
                            val p = layoutParams as LayoutParams
                            p.width = size
                            p.height = size
                            layoutParams = p
                        } catch (e: Throwable) {
                        }
                    }
                }
            }
        }
    }

}
