package com.brideto.ui.customviews

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import com.brideto.App
import com.brideto.R
import app.ui.dpToPx
import app.ui.dpToPxInt
import app.ui.getColor
import utils.isAnimationEnabled
import utils.setOnClickAction
import app.ui.toColorStateList

/**
 * Socket-style power button with a single channel: every index argument is ignored and channel 0
 * is always the one used.
 */
class SocketPowerButton(context: Context?, attrs: AttributeSet?) : PowerButtonBase(context, attrs) {

    // Creates the info popup on first use and reuses it afterwards.
    private var infoPopupProvider: (Int) -> ChannelInfoPopup? = { _ ->
        if (infoPopup == null) infoPopup = ChannelInfoPopup(context)
        infoPopup
    }
    private var infoPopup: ChannelInfoPopup? = null
    override var getChannelInfoPopup: (Int) -> ChannelInfoPopup?
        get() = this.infoPopupProvider
        set(value) {
            this.infoPopupProvider = value
        }

    private var channelName: String? = null

    private var progressBar: ProgressBar? = null
    private var ringImage: AppCompatImageView? = null
    private var socketImage: AppCompatImageView? = null
    private var badgeLayout: RelativeLayout? = null
    private var badgeText: AppCompatTextView? = null
    private var optionLayout: RelativeLayout? = null
    private var optionImage: AppCompatImageView? = null

    /**
     * Posted to the main looper so the view changes run on the UI thread whatever thread calls
     * this.
     */
    private fun refreshOptionImage() {
        Handler(Looper.getMainLooper()).post {
            try {
                val src = getChannelOptionImageSrc.invoke(0)
                // A source of 0 means no option image, so the option layout is hidden instead.
                if (src != 0) {
                    val shapeDrawable = GradientDrawable()
                    shapeDrawable.setColor(Color.parseColor("#ccffffff"))
                    // Because optionSize is used for both width and height, this oversized radius
                    // rounds the background into a circle.
                    shapeDrawable.setCornerRadius(360f)

                    optionLayout?.run {
                        visibility = View.VISIBLE
                    }

                    optionLayout?.run {
                        val layoutParams = layoutParams as RelativeLayout.LayoutParams
                        layoutParams.width = optionSize
                        layoutParams.height = optionSize
                        // The value 1 turns the rule on, pinning the option badge to the
                        // bottom-right corner.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1)
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1)
                        setLayoutParams(layoutParams)
                    }
                    optionLayout?.let {
                        ViewCompat.setBackground(it, shapeDrawable)
                    }
                    optionImage?.run {
                        val layoutParams = layoutParams as RelativeLayout.LayoutParams
                        val dp3 = dpToPxInt(3)
                        layoutParams.setMargins(dp3, dp3, dp3, dp3)
                        setLayoutParams(layoutParams)
                    }
                    optionImage?.run {
                        setImageResource(src)
                    }
                    optionImage?.run {
                        ImageViewCompat.setImageTintList(optionImage!!, Color.RED.toColorStateList())
                    }
                } else {
                    optionLayout?.run {
                        visibility = View.GONE
                    }
                }
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Any failure, including a missing ring view, leaves the ring tint unchanged.
     */
    private fun setProgressBgColor(col: Int) {
        Handler(Looper.getMainLooper()).post {
            try {
                ImageViewCompat.setImageTintList(ringImage!!, col.toColorStateList())
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Only stores the name; the badge shows it on the next refreshView.
     */
    override fun onBadgeTextSet(s: String?, buttonIndex: Int) {
        this.channelName = s
    }

    private fun setProgressColor(col: Int) {

        Handler(Looper.getMainLooper()).post {
            try {
                val drawable = progressBar?.indeterminateDrawable as c8.a_2?
                drawable?.setColorFilter(
                    col,
                    PorterDuff.Mode.SRC_IN
                )
                drawable?.setColorFilter(
                    PorterDuffColorFilter(
                        col,
                        PorterDuff.Mode.SRC_IN
                    )
                )
                drawable?.let { DrawableCompat.setTint(it, col) }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    private fun setProgressState(state: Boolean) {
        Handler(Looper.getMainLooper()).post {
            // The spinner shows only for in-progress states (state false) and only when animations
            // are enabled. INVISIBLE keeps its layout space, unlike GONE.
            progressBar?.setVisibility(if (!state && isAnimationEnabled(context)) View.VISIBLE else View.INVISIBLE)
        }
    }

    override fun applyDefaults(context: Context?, attrs: AttributeSet?, defStyle: Int) {
        super.applyDefaults(context, attrs, defStyle)

        // Used as the prefix of the per-state descriptions set in setState2.
        if (contentDescription.isNullOrEmpty())
            contentDescription = "power"

        // Children added later are drawn above earlier ones: socket, ring, spinner, badge, then
        // the option badge on top.
        this.socketImage = AppCompatImageView(context!!).apply {
            this@SocketPowerButton.addView(this)
        }
        this.ringImage = AppCompatImageView(context).apply {
            this@SocketPowerButton.addView(this)
        }
        this.progressBar = ProgressBar(context).apply {
            this@SocketPowerButton.addView(this)
        }
        this.badgeLayout = RelativeLayout(context).apply {
            this@SocketPowerButton.addView(this)
        }
        // badgeLayout must already exist here, as the text view lives inside it.
        this.badgeText = AppCompatTextView(context).apply {
            this@SocketPowerButton.badgeLayout!!.addView(this)
        }
        this.optionLayout = RelativeLayout(context).apply {
            this@SocketPowerButton.addView(this)
        }
        this.optionImage = AppCompatImageView(context).apply {
            this@SocketPowerButton.optionLayout!!.addView(this)
        }
    }

    /**
     * The index is ignored because there is only one channel.
     */
    override fun getChannelView(index: Int): RelativeLayout? {
        return badgeLayout
    }

    override fun getChannelTextView(index: Int): TextView? {
        return badgeText
    }

    override fun setOnClick(listener: ClickListener) {
        // This button ignores the listener.
    }

    override fun setOnLongClick(listener: ClickListener) {
        // This button ignores the listener.
    }

    override fun setState2(state: PowerState, buttonIndex: Int) {
        super.setState2(state, buttonIndex)
        // Runs before the equality check, so the option image refreshes even when the state
        // repeats.
        refreshOptionImage()
        // Unchanged states skip the tint and spinner updates.
        if (this.state == state) return
        this.state = state

        Handler(Looper.getMainLooper()).post {
            try {
                ImageViewCompat.setImageTintList(socketImage!!, getColorForState(state).toColorStateList())
            } catch (e: Throwable) {
            }

            // Reads the current state when the post runs rather than the argument, so the latest
            // state wins if several posts are queued.
            when (this@SocketPowerButton.state) {
                PowerState.ON -> {
                    if (appendStateToContentDescription) socketImage?.setContentDescription("${this@SocketPowerButton.contentDescription} is on")
                    setProgressColor(colorOn)
                    // The ON and ERR ring colours are fixed values, not colorOn and colorError.
                    setProgressBgColor(Color.parseColor("#1BC568"))
                    setProgressState(true)
                }

                PowerState.OFF -> {
                    if (appendStateToContentDescription) socketImage?.setContentDescription("${this@SocketPowerButton.contentDescription} is off")
                    setProgressColor(colorOff)
                    setProgressBgColor(colorOff)
                    setProgressState(true)
                }

                PowerState.PRG -> {
                    if (appendStateToContentDescription) socketImage?.setContentDescription("${this@SocketPowerButton.contentDescription} is progress")
                    setProgressColor(colorProgress)
                    setProgressBgColor(colorOff)
                    // Only the progress states pass false, which is what makes the spinner
                    // visible.
                    setProgressState(false)
                }

                PowerState.SEC_PRG -> {
                    if (appendStateToContentDescription) socketImage?.setContentDescription("${this@SocketPowerButton.contentDescription} is progress")
                    setProgressColor(colorSecondaryProgress)
                    setProgressBgColor(colorOff)
                    setProgressState(false)
                }

                PowerState.ERR -> {
                    if (appendStateToContentDescription) socketImage?.setContentDescription("${this@SocketPowerButton.contentDescription} is error")
                    setProgressColor(colorError)
                    setProgressBgColor(Color.parseColor("#C15A5A"))
                    setProgressState(true)
                }
            }
        }

    }

    override fun getBadgeValue(index: Int): String? {
        return channelName
    }

    override fun refreshView() {
        var typeface: Typeface? = null
        try {
            App.getTypeface(context)
            typeface = App.getCodeTypeface(context)
        } catch (e: Throwable) {
            // Keep the default typeface
        }

        socketImage?.run {
            // Gives the socket image a fixed id so it can be looked up by R.id.imgbPower.
            id = R.id.imgbPower
        }
        socketImage?.run {
            contentDescription = this@SocketPowerButton.contentDescription
        }
        (socketImage?.layoutParams as RelativeLayout.LayoutParams?)?.let { layoutParams ->
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            val dp3 = dpToPxInt(3)
            layoutParams.setMargins(dp3, dp3, dp3, dp3)
        }

        socketImage?.setBackgroundResource(R.drawable.img_wallsocket)
        socketImage?.setImageResource(R.drawable.img_wallsocket_holes)
        socketImage?.scaleType = ImageView.ScaleType.CENTER_CROP

        ringImage?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        ringImage?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        ringImage?.setImageResource(R.drawable.ic_ring)
        ringImage?.let { v ->
            ImageViewCompat.setImageTintList(v, colorOff.toColorStateList())
            ViewCompat.setElevation(v, 0f)
        }
        progressBar?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        progressBar?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        progressBar?.let { v ->
            v.indeterminateDrawable =
                c8.a_2.b_2(context).h(1).b(getColor(context, R.color.colorPrimaryDark))
                    .d(200).e(20).f(1.7f).i(1.7f).g(dpToPx(3)).a()
        }
        progressBar?.let { ViewCompat.setElevation(it, 0f) }
        // Starts hidden and only appears once a progress state is set.
        progressBar?.setVisibility(View.GONE)

        badgeLayout?.let { view ->
            val p = view.layoutParams as RelativeLayout.LayoutParams
            p.width = badgeSize
            p.height = badgeSize
            view.setLayoutParams(p)
        }
        // Must be clickable for the tap action below to reach the info popup.
        badgeLayout?.isClickable = true

        badgeLayout?.let { l ->
            setOnClickAction(l) {

                this@SocketPowerButton.getChannelInfoPopup.invoke(0)?.setChannelName(this@SocketPowerButton.getChannelName(0))
                // The clicked badge view is the anchor for the popup.
                this@SocketPowerButton.getChannelInfoPopup(0)
                    ?.showAtAnchorWithOffset(it, 3, 3, false, 0, 0)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            badgeText?.setForeground(ContextCompat.getDrawable(context, R.drawable.fg_power_button))
        }

        val shapeDrawable = GradientDrawable()
        shapeDrawable.setColor(Color.parseColor("#d9d9d9"))
        shapeDrawable.setCornerRadius(360f)
        shapeDrawable.setStroke(dpToPxInt(1), Color.parseColor("#555555"))

        badgeText?.run {
            val layoutParams = layoutParams as RelativeLayout.LayoutParams
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

            val dp1 = dpToPxInt(1)
            val dp3 = dpToPxInt(3)
            layoutParams.setMargins(dp1, dp1, dp3, dp3)
            setLayoutParams(layoutParams)
        }
        if (typeface != null) badgeText?.typeface = typeface
        badgeText?.gravity = Gravity.CENTER
        // TextView applies filters to setText too, so the badge shows at most two characters of
        // the channel name.
        badgeText?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(2))
        badgeText?.maxLines = 1
        badgeText?.let { ViewCompat.setBackground(it, shapeDrawable) }
        badgeText?.setTextColor(Color.parseColor("#222222"))
        badgeText?.textSize = badgeTextSize

        // An empty string clears the text when no name is set.
        badgeText?.setText(getBadgeValue(0) ?: "")

        // The badge is hidden entirely while no channel name has been set.
        badgeLayout?.setVisibility(if (getBadgeValue(0) != null) View.VISIBLE else View.GONE)

        refreshOptionImage()
    }

    /**
     * This block must stay below the property declarations. Their "= null" initializers run in
     * declaration order, so placing it earlier would let them wipe out the views created by
     * applyDefaults.
     */
    init {
        // Load attributes & defaults
        applyDefaults(context, attrs, 0)
    }
}
