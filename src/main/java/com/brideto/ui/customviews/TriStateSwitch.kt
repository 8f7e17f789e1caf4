/*
 * Draws a three-state switch (unknown, off and on) by stacking a tinted oval background, a thin
 * divider, two switches and a progress bar in a RelativeLayout. While the state is unknown, no
 * switch is shown and a tap picks a side based on where the finger went down. applyState then
 * reveals one switch and flips it so that its thumb slides toward that side, which fires
 * onCheckedChanged. From then on, the visible switch handles touches itself, and each toggle
 * updates the state, the tint and the progress bar position, then notifies the registered
 * listener. setState changes the state from code with listeners detached, so it never notifies the
 * listener.
 */
package com.brideto.ui.customviews

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.ImageViewCompat
import app.ui.dpToPx
import app.ui.dpToPxInt
import app.ui.toColorStateList
import com.brideto.R

class TriStateSwitch(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs), View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Starts as UNK and returns to UNK only through resetViews; onTouch acts only while it is UNK.
     */
    private var state = SwitchState.UNK
    private lateinit var backgroundImage: AppCompatImageView
    private lateinit var lineImage: AppCompatImageView
    private lateinit var onSwitch: SwitchCompat
    private lateinit var offSwitch: SwitchCompat
    /**
     * Assigned only in applyState, which runs before any path that reads it; it holds the one
     * switch left visible with this view as its checked-change listener.
     */
    private lateinit var activeSwitch: SwitchCompat
    private lateinit var progressBar: ProgressBar
    /**
     * X of the last ACTION_DOWN relative to this view; only this position, not where the finger
     * lifts, picks the side.
     */
    private var touchDownX = 0
    private var stateListener: OnStateChangeListener? = null

    /**
     * The background uses darkGrayTint for OFF and UNK and greenTint for ON; darkTint colours the
     * divider.
     */
    private val whiteTint = Color.WHITE.toColorStateList()
    private val darkTint = Color.parseColor("#333333").toColorStateList()
    private val greenTint = Color.parseColor("#117533").toColorStateList()
    private val darkGrayTint = Color.parseColor("#444444").toColorStateList()

    enum class SwitchState { OFF, UNK, ON }
    interface OnStateChangeListener {
        fun onStateChanged(switchState: SwitchState)
    }

    init {
        initViews(context, attrs)
    }

    private fun initViews(context: Context?, set: AttributeSet?) {
        context ?: return

        backgroundImage = AppCompatImageView(context)
        lineImage = AppCompatImageView(context)
        onSwitch = SwitchCompat(ContextThemeWrapper(context, R.style.TriStateSwitchTheme))
        offSwitch = SwitchCompat(ContextThemeWrapper(context, R.style.TriStateSwitchTheme))
        progressBar = ProgressBar(ContextThemeWrapper(context, R.style.BlackProgressBar))

        // resetViews styles all five views, so it must run after they are created; running it
        // before addView means they join the layout already in the unknown look.
        resetViews()

        this.addView(backgroundImage)
        this.addView(lineImage)
        this.addView(onSwitch)
        this.addView(offSwitch)
        this.addView(progressBar)
        this.setOnTouchListener(this)
    }

    private fun resetViews() {

        state = SwitchState.UNK
        backgroundImage.setImageResource(R.drawable.circle_background_oval)
        ImageViewCompat.setImageTintList(backgroundImage, darkGrayTint)

        lineImage.setImageResource(R.drawable.circle_background_oval)
        lineImage.alpha = 1f
        ImageViewCompat.setImageTintList(lineImage, darkTint)

        onSwitch.setOnCheckedChangeListener(null)
        // Both switches stay hidden while the state is unknown, except in the layout editor
        // preview.
        onSwitch.visibility = if (isInEditMode) VISIBLE else INVISIBLE
        onSwitch.trackTintList = Color.TRANSPARENT.toColorStateList()
        onSwitch.thumbTintList = whiteTint
        // onSwitch rests checked and offSwitch unchecked, so whichever one applyState shows can be
        // flipped to the other value to slide its thumb across.
        onSwitch.isChecked = true

        offSwitch.setOnCheckedChangeListener(null)
        offSwitch.visibility = if (isInEditMode) VISIBLE else INVISIBLE
        offSwitch.trackTintList = Color.TRANSPARENT.toColorStateList()
        offSwitch.thumbTintList = whiteTint
        offSwitch.isChecked = false

        progressBar.visibility = GONE
        // onTouch removes itself after the first choice, so a reset has to attach it again.
        this.setOnTouchListener(this)
    }

    private fun updateProgressBar() {
        progressBar.visibility = if(state == SwitchState.UNK) GONE else VISIBLE
        progressBar.alpha = 1f

        // Parks the bar near the left edge for OFF and just right of the middle otherwise; for a
        // 200-pixel width, ON ends at 100 plus dpToPx(4).
        progressBar.animate()
            .translationX(if(state == SwitchState.OFF) dpToPx(6).toFloat() else measuredWidth.toFloat() / 2 + dpToPx(4).toFloat() )
            .setDuration(250)
            .start()
    }

    private fun applyState(switchState: SwitchState, animate: Boolean) {

            // The divider fades out over 50 ms whether or not the change is animated.
            lineImage.animate()
                .alpha(0f)
                .setDuration(50)
                .start()

        if(animate) {
            state = switchState
            ImageViewCompat.setImageTintList(backgroundImage, if(state == SwitchState.OFF) darkGrayTint else greenTint)

            // The switch left visible is the one whose thumb sits opposite the chosen side
            activeSwitch = if(state == SwitchState.OFF) onSwitch else offSwitch
            offSwitch.visibility = if(state == SwitchState.OFF) GONE else VISIBLE
            onSwitch.visibility = if(state == SwitchState.ON) GONE else VISIBLE

            // The listener goes on before isChecked changes, so the flip fires onCheckedChanged,
            // which moves the progress bar and notifies stateListener; tapping the right side, for
            // example, shows offSwitch and checks it.
            activeSwitch.setOnCheckedChangeListener(this)
            activeSwitch.visibility = VISIBLE
            activeSwitch.isChecked = state == SwitchState.ON
        }
        else {
            state = switchState
            ImageViewCompat.setImageTintList(backgroundImage, if(state == SwitchState.OFF) darkGrayTint else greenTint)

            activeSwitch = if(state == SwitchState.OFF) onSwitch else offSwitch
            offSwitch.visibility = if(state == SwitchState.OFF) GONE else VISIBLE
            onSwitch.visibility = if(state == SwitchState.ON) GONE else VISIBLE

            // Here isChecked changes before the listener is attached, so no callback fires and
            // stateListener is not told.
            activeSwitch.isChecked = state == SwitchState.ON
            activeSwitch.visibility = VISIBLE
            activeSwitch.setOnCheckedChangeListener(this)
        }
    }

    /**
     * Only alpha drops; visibility stays as it is, and the next updateProgressBar restores alpha
     * to 1.
     */
    fun fadeOutProgressBar() {
        progressBar.animate()
            .alpha(0f)
            .setDuration(200)
            .start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (onSwitch.visibility != GONE) onSwitch.requestLayout()
        if (offSwitch.visibility != GONE) offSwitch.requestLayout()
    }

    /**
     * Reached only from the visible switch once a side is chosen; setState detaches this listener
     * around its own changes.
     */
    override fun onCheckedChanged(descriptor: CompoundButton?, isChecked: Boolean) {
        if(isChecked) {
            state = SwitchState.ON
            ImageViewCompat.setImageTintList(backgroundImage, greenTint)
        }
        else {
            state = SwitchState.OFF
            ImageViewCompat.setImageTintList(backgroundImage, darkGrayTint)
        }

        updateProgressBar()
        stateListener?.onStateChanged(state)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Each switch is stretched to the full measured width, and the visible switch's measured
        // height sizes the other shapes.
        onSwitch.switchMinWidth = measuredWidth
        offSwitch.switchMinWidth = measuredWidth
        // For example, a measured height of 40 gives 22, and the divider then gets 22*3/5 = 13
        // after integer division.
        val switchHeight = if(onSwitch.visibility == GONE) offSwitch.measuredHeight*22/40 else onSwitch.measuredHeight*22/40

        val backgroundLay = backgroundImage.layoutParams as LayoutParams
        backgroundLay.width = measuredWidth
        backgroundLay.height = switchHeight
        backgroundLay.addRule(CENTER_IN_PARENT, 1)
        backgroundImage.layoutParams = backgroundLay

        val lineLay= lineImage.layoutParams as LayoutParams
        lineLay.width = dpToPxInt(2)
        lineLay.height = switchHeight*3/5
        lineLay.addRule(CENTER_IN_PARENT, 1)
        lineImage.layoutParams = lineLay

        // A square 3/10 of the width, e.g. 60 for 200, centred only vertically because
        // updateProgressBar moves it sideways with translationX.
        val pLay = progressBar.layoutParams as LayoutParams
        pLay.width = measuredWidth*3/10
        pLay.height = measuredWidth*3/10
        pLay.addRule(CENTER_VERTICAL, 1)
        progressBar.layoutParams = pLay
    }

    // While the state is unknown, the side of the initial touch decides the new state
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // Once a state is chosen, touches are left to the visible switch.
        if(state != SwitchState.UNK) return false

        event?.run {
            val x_point = x.toInt()
            when (action) {
                // With a width of 200, a press at x = 80 is below 100 and gives OFF when the
                // finger lifts, wherever it lifts.
                MotionEvent.ACTION_DOWN -> touchDownX = x_point
                MotionEvent.ACTION_UP -> {
                    applyState(
                        if(touchDownX < measuredWidth / 2) SwitchState.OFF
                        else SwitchState.ON,
                        true)

                    updateProgressBar()
                    // Every event is consumed while the state is unknown; dropping the listener
                    // after the lift lets later taps reach the switch.
                    setOnTouchListener(null)
                }
            }
            return true
        }
        return false
    }

    fun setOnStateChangeListener(listener: OnStateChangeListener?) {
        stateListener = listener
    }

    /**
     * Always hides the progress bar at the end and never calls stateListener.
     */
    fun setState(switchState: SwitchState) {

        if(switchState == SwitchState.UNK)
            resetViews()
        else {
            // Coming from UNK, the switches still need to be revealed, so applyState runs without
            // animation.
            if(state == SwitchState.UNK) {
                applyState(switchState, false)
            }
            else {
                this.state = switchState
                ImageViewCompat.setImageTintList(backgroundImage, if (this.state == SwitchState.OFF) darkGrayTint else greenTint)

                // Detaching around isChecked keeps onCheckedChanged from firing, and the divider
                // is hidden at once instead of faded.
                activeSwitch.setOnCheckedChangeListener(null)
                activeSwitch.isChecked = this.state == SwitchState.ON
                activeSwitch.visibility = VISIBLE
                lineImage.alpha = 0f
                activeSwitch.setOnCheckedChangeListener(this)
            }
        }
        progressBar.visibility = GONE
    }
}
