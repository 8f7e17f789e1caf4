/*
 * Image button that can mirror itself horizontally and force a square size. Layout attributes are
 * read once from init into square, fixedSize and direction. onAttachedToWindow writes a fixed size
 * into the layout params. onMeasure re-evaluates mirroring on each pass and, in square mode,
 * copies the measured width or height into both sides of the layout params. measuredSize carries
 * state between passes, so the params are rewritten only when the chosen side grows.
 */
package ir.midenor.needtool.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.MaxHeightStyleable
import app.ui.isRtl

class A3ImageButton(
    context: Context,
    set: AttributeSet?
) : AppCompatImageButton(context, set) {

    /**
     * Largest side square mode has written into the layout params so far; it only grows, so an
     * equal or smaller measurement leaves the params alone and causes no further layout.
     */
    private var measuredSize = 0

    /**
     * Pixel size from the size attribute, with -1 meaning unset; a value of 0 skips both the
     * fixed-size step and square mode.
     */
    private var fixedSize = -1

    // 0: not mirrored, 1: always mirrored, 2: follows the parent's layout direction, 3: follows the resources' direction
    var direction: Int? = null
        set(value) {
            // The safe call matters because the setter also runs from init, before there is a
            // parent, so mode 2 gives no mirroring then until onMeasure recomputes it.
            val needToReverseOnRtl = when (value) {
                0 -> false
                1 -> true
                2 -> parent?.layoutDirection == View.LAYOUT_DIRECTION_RTL
                3 -> resources.isRtl()
                else -> false
            }
            field = value
            scaleX = if (needToReverseOnRtl) -1f else 1f
        }
    /**
     * 1 squares to the measured width, 2 to the measured height, and 0 turns square mode off;
     * setting it requests a layout so the change gets measured.
     */
    var square: Int = -1
        set(value) {
            field = value
            requestLayout()
        }

    init {
        applyAttributes(context, set, 0)
    }

    private fun applyAttributes(context: Context, set: AttributeSet?, defStyleAttr: Int) {
        context.theme.obtainStyledAttributes(set, MaxHeightStyleable.A3ImageButton, defStyleAttr, 0).apply {
            // Field initializers run before init, so square is still -1 here and the attribute
            // fills it; when the attribute is absent it stays -1 and is turned into 0 below.
            if (hasValue(MaxHeightStyleable.A3ImageButton_square) && square == -1) {
                square = getInt(MaxHeightStyleable.A3ImageButton_square, 0)
            }
            if (square < 0) {
                square = 0
            }
            if (hasValue(MaxHeightStyleable.A3ImageButton_size) && fixedSize == -1) {
                fixedSize = getDimensionPixelSize(MaxHeightStyleable.A3ImageButton_size, 0)
            }
            if (hasValue(MaxHeightStyleable.A3ImageButton_direction)) {
                direction = getInt(MaxHeightStyleable.A3ImageButton_direction, 0)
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
                    // Reassigning the params requests a new layout, so the fixed size is measured
                    // on the next pass.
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
        // Recomputed on every measure so that modes 2 and 3 track the current parent and
        // resources, which the setter reads only when it is assigned.
        val needToReverseOnRtl = when (direction) {
            0 -> false
            1 -> true
            2 -> parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
            3 -> resources.isRtl()
            else -> false
        }
        scaleX = if (needToReverseOnRtl) -1f else 1f

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (square > 0 && fixedSize == -1) {
            // If the measured side equals the drawable's minimum, the view is already sized to its
            // image and is left as it is; a missing drawable throws, is caught, and falls through
            // to squaring.
            try {
                if (square == 1 && measuredWidth == drawable.minimumWidth) {
                    return
                }
                if (square == 2 && measuredHeight == drawable.minimumHeight) {
                    return
                }
            } catch (ignored: Throwable) {
            }

            // Example: square 1 with a measured size of 48x30 gives max 48, so the params become
            // 48x48 and measuredSize becomes 48; a later pass 48 wide changes nothing, while one
            // 60 wide resizes to 60x60.
            val max = if (square == 1) measuredWidth else measuredHeight
            if (measuredSize < max) {
                measuredSize = max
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
