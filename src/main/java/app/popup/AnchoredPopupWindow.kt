/*
 * Places a popup relative to an anchor view and animates it with a circular reveal centered on
 * that anchor. showAtAnchor measures the content, turns vertical and horizontal placement codes
 * into x and y, and shows the window. It then registers a one-shot layout listener that starts the
 * opening reveal once the content is laid out. It also keeps the anchor, which dismiss uses to run
 * the reverse reveal before the window actually closes.
 */
package app.popup

import android.animation.Animator
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.widget.PopupWindow
import androidx.core.widget.PopupWindowCompat

open class AnchoredPopupWindow : PopupWindow() {
    private var anchorView: View? = null

    private fun measureMode(dimension: Int): Int {
        // WRAP_CONTENT maps to mode 0, which is MeasureSpec.UNSPECIFIED, so wrapped content
        // measures to its natural size. Any other value is measured exactly.
        return if (dimension == ViewGroup.LayoutParams.WRAP_CONTENT) 0 else MeasureSpec.EXACTLY
    }

    private fun measureSpec(dimension: Int): Int {
        return MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(dimension), measureMode(dimension))
    }

    private class AnchorLayoutListener(
        private val contentView: View,
        private val popup: AnchoredPopupWindow,
        private val anchor: View
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View,
            left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            // Removed before anything else, so the reveal runs only on the first layout after
            // showing and not on later relayouts.
            contentView.removeOnLayoutChangeListener(this)
            popup.circularReveal(anchor, true)
        }
    }

    private fun circularReveal(anchor: View, reveal: Boolean, onEnd: (() -> Unit)? = null) {
        val contentView = contentView
        val contentPos = intArrayOf(0, 0)
        val anchorPos = intArrayOf(0, 0)
        contentView.getLocationOnScreen(contentPos)
        anchor.getLocationOnScreen(anchorPos)

        // The center is the anchor's midpoint in content coordinates. An anchor at screen x 300
        // that is 100 wide, over content at x 200, gives centerX 150.
        val centerX = (anchorPos[0] - contentPos[0]) + anchor.width / 2
        val centerY = (anchorPos[1] - contentPos[1]) + anchor.height / 2

        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val contentViewWidth = contentView.measuredWidth
        val contentViewHeight = contentView.measuredHeight

        // The radius reaches the corner farthest from the center. Content 400 by 300 with its
        // center at (150, 100) gives distances of 250 and 200, and a radius of about 320.
        val horizontalDistance = Math.max(centerX, contentViewWidth - centerX)
        val verticalDistance = Math.max(centerY, contentViewHeight - centerY)
        val radius = Math.hypot(horizontalDistance.toDouble(), verticalDistance.toDouble()).toFloat()

        val startRadius = if (reveal) 0f else radius
        val endRadius = if (reveal) radius else 0f

        val anim = ViewAnimationUtils.createCircularReveal(
            contentView,
            centerX, centerY,
            startRadius, endRadius
        ).apply {
            interpolator = if (reveal) AccelerateDecelerateInterpolator() else AccelerateInterpolator()
            duration = 200L
            addListener(RevealEndListener(onEnd))
        }
        anim.start()
    }

    private class RevealEndListener(private val onEnd: (() -> Unit)?) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}
        /**
         * Only the end callback does anything. When onEnd is the dismiss lambda, the window closes
         * here.
         */
        override fun onAnimationEnd(animation: Animator) { onEnd?.invoke() }
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
    }

    /**
     * With an anchor, the real dismiss waits until the hide animation ends. anchorView is never
     * cleared, so every later dismiss while the popup is showing also animates.
     */
    override fun dismiss() {
        // takeIf skips the animation when the window is not showing. The elvis then falls back to
        // an immediate dismiss, which also covers the case where no anchor was ever set.
        anchorView?.takeIf { isShowing }?.let { anchor ->
            circularReveal(anchor, false) { super.dismiss() }
        } ?: super.dismiss()
    }

    fun showOnAnchor(
        anchor: View,
        vertPos: Int,
        horizPos: Int,
        x: Int = 0,
        y: Int = 0,
        fitInScreen: Boolean = true
    ) {
        showAtAnchor(anchor, vertPos, horizPos, x, y, fitInScreen, 0, 0)
    }

    open fun showAtAnchor(
        anchor: View,
        vertPos: Int,
        horizPos: Int,
        x: Int,
        y: Int,
        fitInScreen: Boolean,
        customXOffset: Int,
        customYOffset: Int
    ) {
        anchorView = anchor
        // With fitInScreen set, clipping is on and placement is relative to the anchor through
        // showAsDropDown. Otherwise the window position is computed from the anchor's location in
        // its window.
        isClippingEnabled = fitInScreen

        val contentView = contentView
        contentView.measure(measureSpec(width), measureSpec(height))

        val windowWidth = contentView.measuredWidth
        val windowHeight = contentView.measuredHeight
        var xPos = x
        var yPos = y

        if (!fitInScreen) {
            val xy = intArrayOf(0, 0)
            anchor.getLocationInWindow(xy)
            xPos += xy[0]
            // The origin is the anchor's bottom-left corner, the same origin showAsDropDown uses,
            // so the placement codes mean the same in both modes.
            yPos += xy[1] + anchor.height
        }

        // Vertical placement code relative to the anchor
        yPos = when (vertPos) {
            // Code 0 centers the popup on the anchor: from the anchor's bottom it moves up half
            // the anchor plus half the window. An anchor 40 tall and a window 100 tall move it up
            // 70.
            0 -> yPos - (anchor.height / 2 + windowHeight / 2)
            // Code 1 puts the popup's bottom at the anchor's top, shifted by customYOffset.
            1 -> yPos - (windowHeight + anchor.height) + customYOffset
            2 -> yPos - customYOffset
            3 -> yPos - anchor.height - customYOffset
            4 -> yPos - windowHeight + customYOffset
            else -> yPos
        }

        // Horizontal placement code relative to the anchor
        xPos = when (horizPos) {
            // Code 0 centers the popup horizontally: an anchor 100 wide and a window 60 wide give
            // xPos + 20.
            0 -> xPos + anchor.width / 2 - windowWidth / 2
            1 -> xPos - windowWidth + customXOffset
            2 -> xPos + anchor.width - customXOffset
            3 -> xPos - customXOffset
            // Code 4 lines up the right edges of the popup and the anchor.
            4 -> xPos - (windowWidth - anchor.width) + customXOffset
            else -> xPos
        }

        // showAsDropDown takes offsets from the anchor, while showAtLocation takes window
        // coordinates, which is why the anchor's location was added when fitInScreen is off.
        if (fitInScreen) PopupWindowCompat.showAsDropDown(this, anchor, xPos, yPos, 0)
        else showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos)

        // Each call adds a fresh listener, which removes itself after the first layout.
        contentView.addOnLayoutChangeListener(AnchorLayoutListener(contentView, this, anchor))
    }

    fun showAtAnchorWithOffset(
        anchor: View,
        vertPos: Int,
        horizPos: Int,
        fitInScreen: Boolean,
        customXOffset: Int,
        customYOffset: Int
    ) {
        // The same as showOnAnchor with no extra x or y, but with the custom offsets the placement
        // codes apply.
        showAtAnchor(anchor, vertPos, horizPos, 0, 0, fitInScreen, customXOffset, customYOffset)
    }
}
