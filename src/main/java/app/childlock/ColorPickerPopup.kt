/*
 * Inflates a popup of 31 colour swatches and gives each two handlers. A click goes to invoke,
 * which reads the swatch's GradientDrawable colour and passes it to onColorSelected. A separate
 * touch listener per swatch fades the whole popup while that swatch is held. A hold longer than
 * 200 ms consumes the release, keeping it from the view's own touch handling, and clears the
 * pressed state.
 */
package app.childlock

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatImageButton
import app.popup.AnchoredPopupWindow
import app.ui.Clock
import app.ui.setOnClick
import com.brideto.R

/**
 * ColorPickerPopup — shows a grid of background colour swatches and reports
 * the colour of the tapped one.
 */
@SuppressLint("SetTextI18n", "ClickableViewAccessibility")
class ColorPickerPopup(
    context: Context?,
    private val onColorSelected: (Int) -> Unit
) : AnchoredPopupWindow(), PopupWindow.OnDismissListener, (View) -> Unit {

    private val contentView: View = LayoutInflater.from(context)
        .inflate(R.layout.popup_device_bgcolor, null)

    init {
        setContentView(contentView)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Focusable plus outside-touchable lets a tap outside the popup dismiss it, and the
        // transparent background leaves the layout's own drawing visible.
        isFocusable = true
        isOutsideTouchable = true
        setOnDismissListener(this)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Zero turns off the window's enter and exit animation.
        animationStyle = 0

        // Each swatch reports its colour on click and fades the popup while held
        val colorViewIds = intArrayOf(
            R.id.itmBgColor1, R.id.itmBgColor2, R.id.itmBgColor3, R.id.itmBgColor4, R.id.itmBgColor5,
            R.id.itmBgColor6, R.id.itmBgColor7, R.id.itmBgColor8, R.id.itmBgColor9,
            R.id.itmBgColor10, R.id.itmBgColor11, R.id.itmBgColor12, R.id.itmBgColor13, R.id.itmBgColor14,
            R.id.itmBgColor15, R.id.itmBgColor16, R.id.itmBgColor17, R.id.itmBgColor18, R.id.itmBgColor19,
            R.id.itmBgColor20, R.id.itmBgColor21, R.id.itmBgColor22, R.id.itmBgColor23, R.id.itmBgColor24,
            R.id.itmBgColor25, R.id.itmBgColor26, R.id.itmBgColor27, R.id.itmBgColor28, R.id.itmBgColor29,
            R.id.itmBgColor30, R.id.itmBgColor31
        )
        // Every id must exist in popup_device_bgcolor, because the lookup result is used as
        // non-null.
        colorViewIds.forEach { id ->
            val colorView = contentView.findViewById<AppCompatImageButton>(id)
            colorView.setOnClick(this)
            colorView.setOnTouchListener(createTouchListener())
        }
    }

    /**
     * A new listener is built for each swatch, so each one keeps its own start time and pending
     * fade, but all of them animate the one shared contentView.
     */
    private fun createTouchListener() = object : View.OnTouchListener {
        private var startTime: Long = 0L
        private val handler = Handler(Looper.getMainLooper())
        private val fadeOut = Runnable { fadeOutView() }

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            when (event?.action) {
                // Fade the popup once the swatch has been held for a while
                MotionEvent.ACTION_DOWN -> {
                    startTime = Clock.now()
                    // If the swatch is still held after 250 ms, the fade runs and lowers the
                    // popup's alpha to 0.2 over 250 ms.
                    handler.postDelayed(fadeOut, 250L)
                }
                // A long hold swallows the click
                MotionEvent.ACTION_UP -> {
                    handler.removeCallbacks(fadeOut)
                    contentView.animate().alpha(1f).setDuration(100L).start()
                    // For example, a 300 ms hold has already faded and is consumed here, while a
                    // 150 ms tap falls through to return false, so the click reaches invoke.
                    if (Clock.now() - startTime > 200L) {
                        v?.isPressed = false
                        return true
                    }
                    handler.removeCallbacks(fadeOut)
                }
                // A cancelled gesture drops the pending fade and restores full opacity.
                MotionEvent.ACTION_CANCEL -> {
                    handler.removeCallbacks(fadeOut)
                    contentView.animate().alpha(1f).setDuration(100L).start()
                }
            }
            return false
        }

        private fun fadeOutView() {
            contentView.animate().alpha(0.2f).setDuration(250L).start()
        }
    }

    /**
     * Each swatch's drawable must be a GradientDrawable with a colour set, and the default colour
     * of its ColorStateList is the value reported; the popup is not dismissed here.
     */
    override fun invoke(v: View) {
        val shape = (v as AppCompatImageButton).drawable as GradientDrawable
        val color = shape.color!!.defaultColor
        onColorSelected(color)
    }

    override fun onDismiss() {}
}
