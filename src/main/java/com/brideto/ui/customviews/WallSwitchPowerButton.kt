/*
 * Draws a one- or two-gang wall switch and keeps each gang's icon, shadow bar, progress bar, badge
 * and accessibility text in step with its PowerState. The constructor's init runs applyDefaults,
 * which reads the side attribute and builds the view tree once. refreshView then sizes, anchors
 * and styles that tree, and bindChannels supplies per-channel data. setState2 records states in
 * the states and isOn arrays and animates the matching gang on the main thread. Index 0 always
 * means the left gang and 1 the right one, and the click, badge, popup and state methods all
 * follow that mapping.
 */
package com.brideto.ui.customviews

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputFilter
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.models.Channel
import com.brideto.ui.customviews.PowerButtonBase.ChannelInfoPopup
import com.brideto.ui.customviews.PowerButtonBase.ClickListener
import com.brideto.ui.customviews.PowerButtonBase.PowerState
import app.attr.AttrIds
import app.ui.ClickUtils
import app.ui.DimensionUtils
import app.ui.getColor
import app.ui.runOnMainThread
import app.ui.toColorStateList

/**
 * A PowerButtonBase with at most two channels. Each gang is a RelativeLayout section inside one
 * horizontal LinearLayout, and a gang can be hidden through the enabled flags.
 */
class WallSwitchPowerButton(context: Context, attrs: AttributeSet) : PowerButtonBase(context, attrs) {

    /**
     * Ordinal order matters: the styleable integer is used as an index, so 0 is LEFT, 1 is RIGHT
     * and 2 is DUAL.
     */
    enum class Side { LEFT, RIGHT, DUAL; }

    private var rootLayout: LinearLayout? = null
    private var leftSection: RelativeLayout? = null
    private var rightSection: RelativeLayout? = null
    private var leftIcon: AppCompatImageView? = null
    private var rightIcon: AppCompatImageView? = null
    private var leftShadow: AppCompatImageView? = null
    private var rightShadow: AppCompatImageView? = null
    private var leftProgress: LinearProgressIndicator? = null
    private var rightProgress: LinearProgressIndicator? = null
    private var leftBadgeLayout: RelativeLayout? = null
    private var leftBadgeText: AppCompatTextView? = null
    private var rightBadgeLayout: RelativeLayout? = null
    private var rightBadgeText: AppCompatTextView? = null
    /**
     * Not read or written in this class; the internal modifier keeps them reachable from the same
     * module.
     */
    internal var leftPopup: ChannelInfoPopup? = null
    internal var rightPopup: ChannelInfoPopup? = null

    /**
     * 26 dp converted to pixels; refreshView uses it as both the width and the height of each
     * badge text view.
     */
    override var badgeSize: Int = DimensionUtils.toPxInt(26)
    /**
     * Fill colour of the shared badge background built in refreshView.
     */
    internal val activeColor = Color.parseColor("#555555")
    /**
     * Despite the name, used only as the badge background stroke colour.
     */
    internal val inactiveColor = Color.parseColor("#505050")
    internal val strokeWidth = DimensionUtils.toPxInt(1)

    /**
     * Given a channel index, returns the popup that a badge click shows; the provider receives
     * this view.
     */
    override var getChannelInfoPopup: ((channelTextViewIndex: Int) -> ChannelInfoPopup?) =
        WallSwitchPopupProvider(this)

    private var leftEnabled: Boolean = true
    /**
     * Refreshes only once attached, because during construction the child views do not exist yet
     * and refreshView dereferences them with !!.
     */
    private fun setLeftEnable(value: Boolean) {
        leftEnabled = value
        if (isAttachedToWindow) refreshView()
    }

    private var rightEnabled: Boolean = true
    private fun setRightEnable(value: Boolean) {
        rightEnabled = value
        if (isAttachedToWindow) refreshView()
    }

    /**
     * Fixed root size of 200 x 170 dp; refreshView splits the width between the visible gangs.
     */
    private val widthPx = DimensionUtils.toPxInt(200)
    private val heightPx = DimensionUtils.toPxInt(170)

    /**
     * Builds the child views without styling them. Each addView gives the child its parent's
     * default layout params, and refreshView later casts those to LinearLayout or RelativeLayout
     * params, so each parent type here must match those casts.
     */
    override fun applyDefaults(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) {
        super.applyDefaults(context, attrs, defStyleAttr)

        val a = context!!.theme.obtainStyledAttributes(
            attrs, AttrIds.WallSwitchPowerButton, defStyleAttr, 0
        )
        // The attribute defaults to 2 (DUAL) when absent. For example, a value of 0 selects LEFT,
        // which keeps the left gang enabled and disables the right one. A value outside 0..2 would
        // fail the array lookup.
        val side = Side.values()[if (a.hasValue(0)) a.getInt(0, 2) else 2]
        setLeftEnable(side != Side.RIGHT)
        setRightEnable(side != Side.LEFT)
        a.recycle()

        // rootLayout goes into this view, and the two sections go into rootLayout in
        // left-then-right order, which is the horizontal order on screen.
        rootLayout = LinearLayout(context); addView(rootLayout)
        leftSection = RelativeLayout(context); rightSection = RelativeLayout(context)
        rootLayout!!.addView(leftSection); rootLayout!!.addView(rightSection)

        leftIcon = AppCompatImageView(context); rightIcon = AppCompatImageView(context)
        leftSection!!.addView(leftIcon); rightSection!!.addView(rightIcon)

        // The shadow bar is added after the icon, so it draws on top of it.
        leftShadow = AppCompatImageView(context); rightShadow = AppCompatImageView(context)
        leftSection!!.addView(leftShadow); rightSection!!.addView(rightShadow)

        leftProgress = LinearProgressIndicator(context); rightProgress =
            LinearProgressIndicator(context)
        leftSection!!.addView(leftProgress); rightSection!!.addView(rightProgress)

        // Each badge is a text view wrapped in a clickable RelativeLayout, so the wrapper can
        // carry the click handler and foreground.
        leftBadgeLayout = RelativeLayout(context)
        leftBadgeText = AppCompatTextView(context)
        leftBadgeLayout!!.addView(leftBadgeText)
        leftSection!!.addView(leftBadgeLayout)

        rightBadgeLayout = RelativeLayout(context)
        rightBadgeText = AppCompatTextView(context)
        rightBadgeLayout!!.addView(rightBadgeText)
        rightSection!!.addView(rightBadgeLayout)
    }

    /**
     * The channel at index 0 feeds the left gang and index 1 the right one. A null array or null
     * channel keeps that gang enabled and gives it an empty name. states and isOn are resized to
     * the channel count and reset to OFF/false.
     */
    fun bindChannels(
        channels: Array<Channel?>?,
    ) {
        // Each enable setter may trigger a full refreshView if the view is already attached.
        setLeftEnable(channels?.get(0)?.activeOutput ?: true)
        setRightEnable(channels?.get(1)?.activeOutput ?: true)
        // The name lookup is kept as a lambda, so later badge clicks read the array passed here.
        getChannelName = { (channels?.get(it)?.name ?: "") }
        showBadge(1, 0)
        showBadge(2, 1)
        // These arrays are created after the showBadge calls, so anything those calls do cannot
        // see the new states.
        states = Array(channels?.size ?: 0, { PowerState.OFF })
        isOn = Array(channels?.size ?: 0, { false })
    }

    /**
     * Places the left badge at the top-left of the left icon, opens the channel 0 popup on click
     * and styles the badge text. The caller must assign leftIcon's id first, because the ALIGN_TOP
     * rule captures the id value at this moment.
     */
    private fun setupLeftBadge(tf: Typeface?, bgDrawable: GradientDrawable) {
        leftBadgeLayout!!.apply {
            layoutParams.width = WRAP_CONTENT
            layoutParams.height = WRAP_CONTENT
            (layoutParams as RelativeLayout.LayoutParams).apply {
                // addRule with the same verb replaces the earlier anchor, so calling this again
                // after a new icon id keeps the badge aligned.
                addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                addRule(RelativeLayout.ALIGN_TOP, leftIcon!!.id)
            }.also { p -> layoutParams = p }
            isClickable = true
            // Sets the popup's channel name, then shows it anchored to the badge text with offsets
            // 3, 3. The popup is looked up once per call.
            ClickUtils.setClickListener(this) {
                val i = 0
                getChannelInfoPopup(i)?.setChannelName(getChannelName(i))
                getChannelInfoPopup(i)?.showAtAnchorWithOffset(
                    leftBadgeText!!, 3, 3, false, 0, 0
                )
            }
            // View.foreground exists only from API 23, so older devices get no foreground
            // drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) foreground =
                ContextCompat.getDrawable(
                    this@WallSwitchPowerButton.context, R.drawable.fg_power_button
                )
        }
        leftBadgeText?.apply {
            // The text view is a square badgeSize on each side, with an 8 dp margin all round
            // inside its wrapper.
            layoutParams = (layoutParams as RelativeLayout.LayoutParams).apply {
                width = badgeSize; height = badgeSize
                setMargins(
                    DimensionUtils.toPxInt(8), DimensionUtils.toPxInt(8),
                    DimensionUtils.toPxInt(8), DimensionUtils.toPxInt(8)
                )
            }
            if (tf != null) typeface = tf
            gravity = Gravity.CENTER
            // Keeps at most two characters of any text assigned later, for example "123" becomes
            // "12".
            filters = arrayOf(InputFilter.LengthFilter(2))
            maxLines = 1
            // The same drawable instance is set on both badges.
            ViewCompat.setBackground(this, bgDrawable)
            setTextColor(Color.parseColor("#cccccc"))
            textSize = badgeTextSize.toFloat()
            // The badge text lives only in this text view, because getBadgeValue reads it back
            // from here, so this line re-applies the current text.
            text = getBadgeValue(0) ?: ""
        }
        // Empty or missing text hides the whole badge wrapper, including its click target.
        leftBadgeLayout?.visibility = if (getBadgeValue(0).isNullOrEmpty()) GONE else VISIBLE
    }

    /**
     * Mirror of setupLeftBadge for channel 1: it anchors to rightIcon and uses rightBadgeText and
     * its popup.
     */
    private fun setupRightBadge(tf: Typeface?, bgDrawable: GradientDrawable) {
        rightBadgeLayout!!.apply {
            layoutParams.width = WRAP_CONTENT
            layoutParams.height = WRAP_CONTENT
            (layoutParams as RelativeLayout.LayoutParams).apply {
                addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                addRule(RelativeLayout.ALIGN_TOP, rightIcon!!.id)
            }.also { p -> layoutParams = p }
            isClickable = true
            ClickUtils.setClickListener(this) {
                val i = 1
                getChannelInfoPopup(i)?.setChannelName(getChannelName(i))
                getChannelInfoPopup(i)?.showAtAnchorWithOffset(
                    rightBadgeText!!, 3, 3, false, 0, 0
                )
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) foreground =
                ContextCompat.getDrawable(
                    this@WallSwitchPowerButton.context, R.drawable.fg_power_button
                )
        }
        rightBadgeText?.apply {
            layoutParams = (layoutParams as RelativeLayout.LayoutParams).apply {
                width = badgeSize; height = badgeSize
                setMargins(
                    DimensionUtils.toPxInt(8), DimensionUtils.toPxInt(8),
                    DimensionUtils.toPxInt(8), DimensionUtils.toPxInt(8)
                )
            }
            if (tf != null) typeface = tf
            gravity = Gravity.CENTER
            filters = arrayOf(InputFilter.LengthFilter(2))
            maxLines = 1
            ViewCompat.setBackground(this, bgDrawable)
            setTextColor(Color.parseColor("#cccccc"))
            textSize = badgeTextSize.toFloat()
            text = getBadgeValue(1) ?: ""
        }
        rightBadgeLayout?.visibility = if (getBadgeValue(1).isNullOrEmpty()) GONE else VISIBLE
    }

    /**
     * Re-applies layout and styling to every child, in the order icon, shadow, progress bar, badge
     * for each gang. That order lets each step anchor to an id created just before it. It also
     * resets both progress bars to INVISIBLE, so per-channel visuals set by setState2 for ON/OFF
     * are not reapplied here.
     */
    override fun refreshView() {
        // Any failure while loading the typeface leaves tf null, so the badges keep their default
        // typeface.
        val tf = try {
            App.getCodeTypeface(context)
        } catch (t: Throwable) {
            null
        }
        // A radius far above half the badge size gives a fully rounded shape, which is a circle
        // for the square badge.
        val activeBg = GradientDrawable().apply {
            setColor(activeColor)
            cornerRadius = 360f
            setStroke(strokeWidth, inactiveColor)
        }

        rootLayout!!.apply {
            // Animates the children when their visibility or size changes, for example when a gang
            // is enabled or disabled.
            layoutTransition = LayoutTransition()
            layoutParams.width = widthPx
            layoutParams.height = heightPx
            weightSum = 2f
        }

        // A disabled gang is GONE. Worked example: with both gangs enabled, each gets weight 1 of
        // 2 and a 2 dp gap, so each is about half of 200 dp. With the right gang disabled, the
        // left one takes weight 2 and all 200 dp with no margin.
        leftSection!!.apply {
            contentDescription = "wall-switch-left"
            visibility = if (leftEnabled) VISIBLE else GONE
            layoutParams.width = MATCH_PARENT
            layoutParams.height = MATCH_PARENT
            (layoutParams as LinearLayout.LayoutParams).apply {
                weight = if (rightEnabled) 1f else 2f
                rightMargin = if (rightEnabled) DimensionUtils.toPxInt(2) else 0
            }.also { p -> layoutParams = p }
            // The single-gang drawable is used when the other side is disabled; otherwise the
            // left-half drawable is used.
            setBackgroundResource(
                if (rightEnabled) R.drawable.bg_switch_left else R.drawable.bg_switch_single
            )
        }

        leftIcon!!.apply {
            // A fresh id is created on each refresh, and the shadow and badge rules below re-read
            // it.
            id = generateViewId()
            layoutParams.width = MATCH_PARENT
            layoutParams.height = MATCH_PARENT
            (layoutParams as RelativeLayout.LayoutParams).apply {
                // 12 dp bottom margin matches the OFF layout that setState2 restores.
                bottomMargin = DimensionUtils.toPxInt(12)
            }.also { p -> layoutParams = p }
            setImageResource(
                if (rightEnabled) R.drawable.fg_switch_left else R.drawable.fg_switch_single
            )
            ImageViewCompat.setImageTintList(
                this,
                getColor(this@WallSwitchPowerButton.context, R.color.colorPrimaryLightX)
                    .toColorStateList()
            )
        }

        // A 40 x 5 dp bar centred horizontally and aligned to the icon's bottom, 12 dp up.
        // setState2 recolours it to show ON, OFF or error.
        leftShadow!!.apply {
            id = generateViewId()
            layoutParams.width = DimensionUtils.toPxInt(40)
            layoutParams.height = DimensionUtils.toPxInt(5)
            (layoutParams as RelativeLayout.LayoutParams).apply {
                addRule(RelativeLayout.ALIGN_BOTTOM, leftIcon!!.id)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                bottomMargin = DimensionUtils.toPxInt(12)
            }.also { p -> layoutParams = p }
            setImageResource(R.drawable.rounded_20_background)
            ImageViewCompat.setImageTintList(
                this,
                getColor(this@WallSwitchPowerButton.context, R.color.colorPrimary)
                    .toColorStateList()
            )
        }

        leftProgress!!.apply {
            layoutParams.width = MATCH_PARENT
            layoutParams.height = WRAP_CONTENT
            (layoutParams as RelativeLayout.LayoutParams).apply {
                // Aligned on all four sides with the shadow, so the indeterminate bar covers
                // exactly the shadow bar.
                addRule(RelativeLayout.ALIGN_LEFT, leftShadow!!.id)
                addRule(RelativeLayout.ALIGN_TOP, leftShadow!!.id)
                addRule(RelativeLayout.ALIGN_RIGHT, leftShadow!!.id)
                addRule(RelativeLayout.ALIGN_BOTTOM, leftShadow!!.id)
            }.also { p -> layoutParams = p }
            // Hidden until setState2 receives PRG or SEC_PRG.
            isIndeterminate = true
            visibility = INVISIBLE
            setIndicatorColor(defaultColorProgress)
            trackColor = getColor(this@WallSwitchPowerButton.context, R.color.colorPrimary)
            trackCornerRadius = DimensionUtils.toPxInt(36)
            trackThickness = DimensionUtils.toPxInt(5)
        }

        setupLeftBadge(tf, activeBg)

        // Same weight and margin rules as the left gang, with the sides swapped.
        rightSection!!.apply {
            contentDescription = "wall-switch-right"
            visibility = if (rightEnabled) VISIBLE else GONE
            layoutParams.width = MATCH_PARENT
            layoutParams.height = MATCH_PARENT
            (layoutParams as LinearLayout.LayoutParams).apply {
                weight = if (leftEnabled) 1f else 2f
                leftMargin = if (leftEnabled) DimensionUtils.toPxInt(2) else 0
            }.also { p -> layoutParams = p }
            setBackgroundResource(
                if (leftEnabled) R.drawable.bg_switch_right else R.drawable.bg_switch_single
            )
        }

        // Needs its fresh id before rightShadow and the right badge anchor to it below.
        rightIcon!!.apply {
            id = generateViewId()
            layoutParams.width = MATCH_PARENT
            layoutParams.height = MATCH_PARENT
            (layoutParams as RelativeLayout.LayoutParams).apply {
                bottomMargin = DimensionUtils.toPxInt(12)
            }.also { p -> layoutParams = p }
            setImageResource(
                if (leftEnabled) R.drawable.fg_switch_right else R.drawable.fg_switch_single
            )
            ImageViewCompat.setImageTintList(
                this,
                getColor(this@WallSwitchPowerButton.context, R.color.colorPrimaryLightX)
                    .toColorStateList()
            )
        }

        rightShadow!!.apply {
            id = generateViewId()
            layoutParams.width = DimensionUtils.toPxInt(40)
            layoutParams.height = DimensionUtils.toPxInt(5)
            (layoutParams as RelativeLayout.LayoutParams).apply {
                addRule(RelativeLayout.ALIGN_BOTTOM, rightIcon!!.id)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                bottomMargin = DimensionUtils.toPxInt(12)
            }.also { p -> layoutParams = p }
            setImageResource(R.drawable.rounded_20_background)
            ImageViewCompat.setImageTintList(
                this,
                getColor(this@WallSwitchPowerButton.context, R.color.colorPrimary)
                    .toColorStateList()
            )
        }

        rightProgress!!.apply {
            layoutParams.width = MATCH_PARENT
            layoutParams.height = WRAP_CONTENT
            (layoutParams as RelativeLayout.LayoutParams).apply {
                addRule(RelativeLayout.ALIGN_LEFT, rightShadow!!.id)
                addRule(RelativeLayout.ALIGN_TOP, rightShadow!!.id)
                addRule(RelativeLayout.ALIGN_RIGHT, rightShadow!!.id)
                addRule(RelativeLayout.ALIGN_BOTTOM, rightShadow!!.id)
            }.also { p -> layoutParams = p }
            isIndeterminate = true
            visibility = INVISIBLE
            setIndicatorColor(defaultColorProgress)
            trackColor = getColor(this@WallSwitchPowerButton.context, R.color.colorPrimary)
            trackCornerRadius = DimensionUtils.toPxInt(36)
            trackThickness = DimensionUtils.toPxInt(5)
        }

        // Right gang last, after all of its views have ids.
        setupRightBadge(tf, activeBg)
    }

    /**
     * Clicks on the whole section report the channel index, 0 for the left gang and 1 for the
     * right one. The badge wrappers keep their own popup click handler.
     */
    override fun setOnClick(listener: ClickListener) {
        leftSection?.setOnClickListener { listener.onClick(0) }
        rightSection?.setOnClickListener { listener.onClick(1) }
    }

    /**
     * The return value of onLongClick is passed through, so the listener decides whether the long
     * press is consumed.
     */
    override fun setOnLongClick(listener: ClickListener) {
        leftSection?.setOnLongClickListener { listener.onLongClick(0) }
        rightSection?.setOnLongClickListener { listener.onLongClick(1) }
    }

    /**
     * Returns null for an index other than 0 or 1, because no text view exists for it.
     */
    override fun getBadgeValue(channelTextViewIndex: Int): String? {
        return getChannelTextView(channelTextViewIndex)?.text?.toString()
    }

    /**
     * Returns the clickable badge wrapper, not the section, for channel 0 or 1.
     */
    override fun getChannelView(channelTextViewIndex: Int): RelativeLayout? {
        return when (channelTextViewIndex) {
            0 -> leftBadgeLayout
            1 -> rightBadgeLayout
            else -> null
        }
    }

    /**
     * One entry per bound channel, filled by bindChannels. It is empty before binding.
     */
    private var states: Array<PowerState> = emptyArray()
    /**
     * A negative index asks for the base class's state, falling back to OFF when that is null.
     */
    override fun getCurrentState(channelTextViewIndex: Int): PowerState {
        return if (channelTextViewIndex >= 0) states[channelTextViewIndex] else (state
            ?: PowerState.OFF)
    }

    /**
     * Only ON and OFF change an entry here, so during ERR or progress it keeps the last ON/OFF
     * value.
     */
    private var isOn: Array<Boolean> = emptyArray()
    override fun isPowerOn(channelTextViewIndex: Int): Boolean {
        return if (channelTextViewIndex >= 0) isOn[channelTextViewIndex] else false
    }

    /**
     * Lets the base class handle the state first, then updates this view's own state on the main
     * thread. A negative index applies the state to every channel and to both gangs.
     */
    override fun setState2(state: PowerState, channelTextViewIndex: Int) {
        super.setState2(state, channelTextViewIndex)

        runOnMainThread {
            try {
                // Skips all work when a single channel already has this state. A negative index
                // always redraws.
                if (channelTextViewIndex >= 0 && states[channelTextViewIndex] == state) return@runOnMainThread
                if (channelTextViewIndex >= 0) states[channelTextViewIndex] = state
                else {
                    states.forEachIndexed { index, _ ->
                        states[index] = state
                    }
                }
                // Index 0 holds the left suffix and index 1 the right one. A state with no case,
                // or an unbound channel, keeps the bare name.
                val descriptions = arrayOf("", "")
                // Rebuilds isOn and the descriptions from every channel, not just the changed one,
                // so both section labels stay current.
                states.forEachIndexed { index, channelState ->
                    when (channelState) {
                        PowerState.ON -> {
                            isOn[index] = true; descriptions[index] = " is on"
                        }

                        PowerState.OFF -> {
                            isOn[index] = false; descriptions[index] = " is off"
                        }

                        PowerState.ERR -> descriptions[index] = " is error"
                        PowerState.PRG, PowerState.SEC_PRG -> descriptions[index] = " is progress"
                        else -> {}
                    }
                }
                // For example, a left channel in ON becomes "wall-switch-left is on".
                leftSection?.contentDescription = "wall-switch-left" + descriptions[0]
                rightSection?.contentDescription = "wall-switch-right" + descriptions[1]

                // Index 0 or 1 updates only that gang; any other index updates both.
                val icons = when (channelTextViewIndex) {
                    0 -> listOf(leftIcon)
                    1 -> listOf(rightIcon)
                    else -> listOf(leftIcon, rightIcon)
                }
                val shadows = when (channelTextViewIndex) {
                    0 -> listOf(leftShadow)
                    1 -> listOf(rightShadow)
                    else -> listOf(leftShadow, rightShadow)
                }
                val progresses = when (channelTextViewIndex) {
                    0 -> listOf(leftProgress)
                    1 -> listOf(rightProgress)
                    else -> listOf(leftProgress, rightProgress)
                }

                // The 30 ms transition animates the tint, visibility, scale and margin changes
                // that follow.
                val transition: Transition = AutoTransition()
                transition.setDuration(30)
                TransitionManager.beginDelayedTransition(this, transition)

                // The visuals use the new state argument, not the states array. PRG, SEC_PRG and
                // other states leave the shadow tint as it was.
                shadows.forEach { iv ->
                    if (iv != null) {
                        when (state) {
                            PowerState.ON -> ImageViewCompat.setImageTintList(
                                iv, defaultColorOn.toColorStateList()
                            )

                            PowerState.OFF -> ImageViewCompat.setImageTintList(
                                iv, getColor(context, R.color.colorPrimary).toColorStateList()
                            )

                            PowerState.ERR -> ImageViewCompat.setImageTintList(
                                iv, defaultColorError.toColorStateList()
                            )
                            else -> {}
                        }
                    }
                }

                // Progress bars are GONE for every non-progress state. The indicator colour tells
                // PRG (primary) apart from SEC_PRG (secondary).
                progresses.forEach { progress ->
                    progress?.visibility = when (state) {
                        PowerState.PRG, PowerState.SEC_PRG -> VISIBLE
                        else -> GONE
                    }
                    when (state) {
                        PowerState.PRG -> {
                            progress?.setIndicatorColor(defaultColorProgress)
                        }

                        PowerState.SEC_PRG -> {
                            progress?.setIndicatorColor(defaultColorSecondaryProgress)
                        }
                        else -> {}
                    }
                }

                // ON flips the icon vertically and moves it down 6 dp with no bottom margin. OFF
                // restores scale 1, no top margin and the 12 dp bottom margin set by refreshView.
                // Other states keep the icon's current pose.
                icons.forEach { iv ->
                    when (state) {
                        PowerState.ON -> iv?.scaleY = -1f
                        PowerState.OFF -> iv?.scaleY = 1f
                        else -> {}
                    }
                    // The params are assigned back to the icon so it lays out again and the
                    // transition animates the shift.
                    if (iv != null) {
                        (iv.layoutParams as RelativeLayout.LayoutParams).apply {
                            when (state) {
                                PowerState.ON -> {
                                    topMargin = DimensionUtils.toPxInt(6)
                                }

                                PowerState.OFF -> {
                                    topMargin = 0
                                }
                                else -> {}
                            }
                            when (state) {
                                PowerState.ON -> {
                                    bottomMargin = 0
                                }

                                PowerState.OFF -> {
                                    bottomMargin = DimensionUtils.toPxInt(12)
                                }
                                else -> {}
                            }
                        }.also { p -> iv.layoutParams = p }
                    }
                }
            } catch (t: Throwable) {
                // Any failure during the update is only logged, so one bad update does not stop
                // the main thread.
                t.printStackTrace()
            }
        }
    }

    /**
     * The text still passes through the badge's two-character filter. An index other than 0 or 1
     * is ignored.
     */
    override fun onBadgeTextSet(text: String?, channelTextViewIndex: Int) {
        getChannelTextView(channelTextViewIndex)?.text = text
    }

    /**
     * Index 0 is the left badge text, 1 the right one, and anything else gives null.
     */
    override fun getChannelTextView(channelTextViewIndex: Int): TextView? {
        return when (channelTextViewIndex) {
            0 -> leftBadgeText
            1 -> rightBadgeText
            else -> null
        }
    }

    /**
     * Runs after all property initializers above it, so the enabled flags and size fields are
     * already set when applyDefaults reads or uses them.
     */
    init {
        applyDefaults(context, attrs, 0)
    }
}
