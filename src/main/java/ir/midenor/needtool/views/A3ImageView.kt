/*
 * Image view with the same mirroring and square sizing as A3ImageButton, plus padding
 * compensation: when it mirrors itself through a negative scaleX, it also swaps the left and right
 * padding. That keeps the visible inset on the side it was set for. Attributes are read once from
 * init. onAttachedToWindow applies a fixed size. onMeasure settles mirroring and padding before
 * measuring and then, in square mode, writes the measured width or height into both sides of the
 * layout params, growing them only.
 */
package ir.midenor.needtool.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.MaxHeightStyleable
import app.ui.isRtl

class A3ImageView(
    context: Context,
    set: AttributeSet?
) : AppCompatImageView(context, set) {

    /**
     * Largest side written into the layout params by square mode; only a larger measurement
     * rewrites them, which stops each pass from requesting yet another layout.
     */
    private var measuredSize = 0

    /**
     * Pixel size from the size attribute, -1 when unset; 0 disables both fixed sizing and square
     * mode.
     */
    private var fixedSize = -1

    /**
     * -1 means unset, 0 off, 1 square to the measured width, 2 square to the measured height; only
     * the attributes set it.
     */
    private var squareMode = -1

    /** True while the left and right padding are held swapped for mirroring. */
    private var paddingSwapped = false

    // 0: not mirrored, 1: always mirrored, 2: follows the parent's layout direction, 3: follows the resources' direction
    var direction: Int? = null
        set(value) {
            // parent can be null when this runs from init, so mode 2 yields no mirroring until
            // onMeasure re-evaluates it.
            val needToReverseOnRtl = when (value) {
                0 -> false
                1 -> true
                2 -> parent?.layoutDirection == View.LAYOUT_DIRECTION_RTL
                3 -> resources.isRtl()
                else -> false
            }
            field = value
            // A negative scaleX flips the drawing about the pivot, padding included, which is why
            // the padding is swapped just below.
            scaleX = if (needToReverseOnRtl) -1f else 1f

            // Swap only when the mirror state changes, so repeated calls don't toggle it back; for
            // example, left 8 and right 0 becomes left 0 and right 8 when mirroring starts and
            // returns to 8 and 0 when it stops.
            if (needToReverseOnRtl != paddingSwapped) {
                paddingSwapped = needToReverseOnRtl
                setPadding(paddingRight, paddingTop, paddingLeft, paddingBottom)
            }
        }

    init {
        applyAttributes(context, set, 0)
    }

    private fun applyAttributes(context: Context, set: AttributeSet?, defStyle: Int) {
        context.theme.obtainStyledAttributes(set, MaxHeightStyleable.A3ImageView, defStyle, 0).apply {
            // Field initializers have already run, so squareMode is still -1 and takes the
            // attribute; when the attribute is absent it becomes 0 below.
            if (hasValue(MaxHeightStyleable.A3ImageView_square) && squareMode == -1) {
                squareMode = getInt(MaxHeightStyleable.A3ImageView_square, 0)
            }
            if (squareMode < 0) {
                squareMode = 0
            }
            if (hasValue(MaxHeightStyleable.A3ImageView_size) && fixedSize == -1) {
                fixedSize = getDimensionPixelSize(MaxHeightStyleable.A3ImageView_size, 0)
            }
            if (hasValue(MaxHeightStyleable.A3ImageView_direction)) {
                direction = getInt(MaxHeightStyleable.A3ImageView_direction, 0)
            }
            recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (fixedSize > 0) {
            // The first two casts match only their parent's params; the last takes any parent's.
            try {
                (layoutParams as RelativeLayout.LayoutParams).apply {
                    height = fixedSize
                    width = fixedSize
                    layoutParams = this
                }
            } catch (ignored: Throwable) {
            }

            try {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    height = fixedSize
                    width = fixedSize
                    layoutParams = this
                }
            } catch (ignored: Throwable) {
            }

            try {
                (layoutParams as ViewGroup.LayoutParams).apply {
                    height = fixedSize
                    width = fixedSize
                    layoutParams = this
                }
            } catch (ignored: Throwable) {
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Re-evaluated on each pass so that modes 2 and 3 follow the current parent and resources,
        // and the padding swap stays in step with scaleX before super measures.
        val needToReverseOnRtl = when (direction) {
            0 -> false
            1 -> true
            2 -> parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
            3 -> resources.isRtl()
            else -> false
        }
        scaleX = if (needToReverseOnRtl) -1f else 1f

        if (needToReverseOnRtl != paddingSwapped) {
            paddingSwapped = needToReverseOnRtl
            setPadding(paddingRight, paddingTop, paddingLeft, paddingBottom)
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (squareMode > 0 && fixedSize == -1) {
            try {
                // A side equal to the drawable's minimum means the view is already at image size
                // and is left unchanged; a missing drawable throws, is caught, and proceeds to
                // squaring.
                if (squareMode == 1 && measuredWidth == drawable.minimumWidth) {
                    return
                }
                if (squareMode == 2 && measuredHeight == drawable.minimumHeight) {
                    return
                }
            } catch (ignored: Throwable) {
            }

            // Example: mode 2 with a measured size of 30x40 gives max 40, so the params become
            // 40x40 and measuredSize becomes 40; later passes measuring 40 or less leave the
            // params untouched.
            val max = if (squareMode == 1) measuredWidth else measuredHeight
            if (measuredSize < max) {
                measuredSize = max
                // Each cast matches only its own parent params type; a mismatched or null cast
                // throws and is skipped, and reassigning the params requests the next layout.
                try {
                    (layoutParams as RelativeLayout.LayoutParams).apply {
                        width = max
                        height = max
                        layoutParams = this
                    }
                } catch (ignored: Throwable) {
                }

                try {
                    (layoutParams as LinearLayout.LayoutParams).apply {
                        width = max
                        height = max
                        layoutParams = this
                    }
                } catch (ignored: Throwable) {
                }

                try {
                    (layoutParams as ConstraintLayout.LayoutParams).apply {
                        width = max
                        height = max
                        layoutParams = this
                    }
                } catch (ignored: Throwable) {
                }
            }
        }
    }
}
