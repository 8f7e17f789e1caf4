/*
 * Draws a square power toggle out of stacked child views: a background image, an icon, an optional
 * ring and indeterminate spinner, a transparent image button that takes all clicks, a hidden text
 * block, a top-left badge and a bottom-right option circle. Construction runs applyDefaults, which
 * reads styled attributes into setAttributes, computes pixel sizes in recalculateSizes and then
 * creates the children. refreshView sizes, positions and styles those children from the stored
 * fields. State changes arrive through setState2, which posts icon, spinner colour, ring tint and
 * spinner visibility updates to the main thread through the companion helpers. Listener setters on
 * this view are forwarded to the inner image button.
 */
package com.brideto.ui.customviews

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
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
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import fr.castorflex.android.circularprogressbar.CircularProgressDrawable
import com.brideto.App
import com.brideto.R
import com.brideto.ui.customviews.PowerButtonBase.ChannelInfoPopup
import com.brideto.ui.customviews.PowerButtonBase.ClickListener
import com.brideto.ui.customviews.PowerButtonBase.PowerState
import app.attr.Styleables
import app.ui.AnimationUtils
import app.ui.ClickUtils
import app.ui.ColorUtils
import app.ui.ResourceUtils
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The child layout code in refreshView casts the children's params to RelativeLayout.LayoutParams,
 * so it relies on this container giving its children params of that type.
 */
@SuppressLint("ClickableViewAccessibility")
class PowerButton(context: Context, attrs: AttributeSet?) : PowerButtonBase(context, attrs) {

    /**
     * POWER draws the icon as a 4dp-wide strip centred horizontally and always uses TINT icon
     * mode. IMAGE stretches the icon over the background bounds. setAttributes picks IMAGE
     * whenever an image resource is given.
     */
    enum class ContentType {
        POWER,
        IMAGE
    }

    /**
     * Ordinals are the integer codes that setAttributes and the styled attribute use: 0 NORMAL, 1
     * MINI, 2 MICRO, 3 CUSTOM. Any other code throws from values() indexing. CUSTOM takes its
     * width from customSize; the other sizes use dimensions loaded in applyDefaults.
     */
    enum class ButtonSize {
        NORMAL,
        MINI,
        MICRO,
        CUSTOM
    }

    /**
     * NONE hides both the ring and the spinner. SURROUND draws them at the background edge, with
     * an inner margin of 0. INSIDE insets them by a margin that depends on the size.
     */
    enum class RingStyle {
        NONE,
        SURROUND,
        INSIDE
    }

    /**
     * CHANGE swaps between onImageRes and offImageRes on ON and OFF. TINT keeps one drawable and
     * tints it with the state colour. Ordinal 0 is CHANGE, so a null mode code selects CHANGE
     * unless the content is POWER.
     */
    enum class IconMode {
        CHANGE,
        TINT
    }

    /**
     * Child views are created in applyDefaults and stay null until then, which is why every access
     * is null-safe.
     */
    private var image: AppCompatImageView? = null
    private var backgroundImage: AppCompatImageView? = null
    private var ringImage: AppCompatImageView? = null
    private var progressBar: ProgressBar? = null
    private var imageButton: AppCompatImageButton? = null
    private var textContainer: RelativeLayout? = null
    private var primaryText: AppCompatTextView? = null
    private var leftText: AppCompatTextView? = null
    private var centerText: AppCompatTextView? = null
    private var rightText: AppCompatTextView? = null

    /**
     * Returns the icon view that refreshView and the state helpers draw into.
     */
    fun getImg(): AppCompatImageView? {
        return image
    }

    /**
     * Only swaps the reference. The given view is not added to the hierarchy here, yet later icon,
     * tint and state updates go to it.
     */
    fun setImg(imageView: AppCompatImageView?) {
        image = imageView
    }

    /**
     * Side length in pixels, used only when buttonSize is CUSTOM. It is kept across setAttributes
     * calls that pass no custom size.
     */
    private var customSize = 0
    /**
     * Side of the square in pixels, computed by recalculateSizes. It is applied to this view, the
     * background, the image button and the text container, and it feeds the badge placement.
     */
    private var size = 0
    private var imageRes = 0
    /**
     * Inset of the icon from the background on all four sides.
     */
    private var iconMargin = 0
    /**
     * recalculateSizes always resets this to 0, so the margins refreshView sets from it and its
     * term in the badge maths are zero.
     */
    private var margin = 0
    private var iconPadding = 0
    /**
     * These widths, along with the mini and micro widths, are loaded in applyDefaults before the
     * first setAttributes call, so the first size calculation sees real dimensions instead of 0.
     */
    private var defaultWidth = 0
    /**
     * When non-null, refreshView tints the icon with this colour; when null, refreshView applies
     * no tint.
     */
    private var tintColor: Int? = null
    private var miniWidth = 0
    private var microWidth = 0
    private var contentType = ContentType.POWER
    private var buttonSize = ButtonSize.NORMAL
    /**
     * Text size in sp for the centre, left and right texts, derived in recalculateSizes. The
     * primary text uses a fixed 16.
     */
    private var textSize = 0f
    /**
     * Multiplies every size-derived value. A null scale from callers becomes 1.
     */
    private var scale = 1f
    private var ringStyle = RingStyle.NONE
    private var ringVisible = true
    private var progressStrokeWidth = ResourceUtils.dpToPxInt(2)
    /**
     * Inset of the ring and spinner inside the background. The initial 8dp is overwritten by every
     * recalculateSizes call.
     */
    private var innerMargin = ResourceUtils.dpToPxInt(8)

    private var badgeLayout: RelativeLayout? = null
    private var badgeText: AppCompatTextView? = null
    /**
     * The only badge text. onBadgeTextSet writes it, getBadgeValue returns it for any index, and
     * setAttributes overwrites it, including with null.
     */
    private var label: String? = null

    private var channelInfoPopup: ChannelInfoPopup? = null

    /**
     * Creates one popup on first use and returns that same instance for every index afterwards.
     */
    override var getChannelInfoPopup: (Int) -> ChannelInfoPopup? = {
        if (channelInfoPopup == null) {
            channelInfoPopup = ChannelInfoPopup(context)
        }
        channelInfoPopup
    }

    private var optionLayout: RelativeLayout? = null
    private var optionImage: AppCompatImageView? = null
    /**
     * Side of the option circle; optionMargins is the inset of the option icon inside it.
     */
    override var optionSize = ResourceUtils.dpToPxInt(32)
    override var optionMargins = ResourceUtils.dpToPxInt(6)

    private var iconMode = IconMode.TINT
    /**
     * These start at 0 but setAttributes always overwrites them. A -1 from callers or styled
     * attributes is stored as null, and null makes CHANGE mode keep the current icon.
     */
    private var onImageRes: Int? = 0
    private var offImageRes: Int? = 0
    /**
     * Every child gets this same elevation, so among them the draw order still follows the order
     * in which applyDefaults added them.
     */
    private val elvtn: Float by lazy { ResourceUtils.dpToPxInt(4).toFloat() }

    init {
        // Runs once per instance. Afterwards the children exist and the fields hold the attribute
        // values.
        applyDefaults(context, attrs, 0)
    }

    /**
     * Maps each enum argument to its ordinal for setAttributes. A null argument is passed on as
     * null, which for most fields means reset to the default rather than keep the current value.
     */
    fun configure(
        imageRes: Int? = null,
        ringStyle: RingStyle? = null,
        ringVisible: Boolean? = null,
        iconPadding: Int? = null,
        iconMode: IconMode? = null,
        onImageRes: Int? = null,
        offImageRes: Int? = null,
        buttonSize: ButtonSize? = null,
        customSize: Int? = null,
        scaleValue: Float? = null,
        tintColor: Int? = null,
        label: String? = null
    ) {
        setAttributes(
            imageRes,
            ringStyle?.ordinal,
            ringVisible,
            iconPadding,
            iconMode?.ordinal,
            onImageRes,
            offImageRes,
            buttonSize?.ordinal,
            customSize,
            scaleValue,
            tintColor,
            label
        )
    }

    /**
     * Each call replaces the whole configuration. A null imageRes means POWER content with
     * R.drawable.line; a null ring style means NONE; a null icon mode means CHANGE; a null button
     * size means NORMAL; a null scale means 1. tintColor, label and both state images are
     * overwritten even with null. Only ringVisible and iconPadding keep their previous values when
     * null, and customSize keeps its stored pixels. The integer codes must be valid ordinals.
     */
    fun setAttributes(
        imageRes: Int?,
        ringStyle: Int?,
        ringVisible: Boolean?,
        iconPadding: Int?,
        iconMode: Int?,
        onImageRes: Int?,
        offImageRes: Int?,
        buttonSize: Int?,
        customSize: Int?,
        scaleValue: Float?,
        tintColor: Int?,
        label: String?
    ) {
        this.contentType = if (imageRes != null) ContentType.IMAGE else ContentType.POWER
        this.imageRes = imageRes ?: R.drawable.line
        this.ringStyle = RingStyle.values()[ringStyle ?: 0]
        if (ringVisible != null) {
            this.ringVisible = ringVisible
        }
        if (iconPadding != null) {
            this.iconPadding = iconPadding
        }

        this.iconMode = IconMode.values()[iconMode ?: 0]
        // POWER content always tints by state, whatever mode was requested.
        if (this.contentType == ContentType.POWER) {
            this.iconMode = IconMode.TINT
        }
        // Normalize image resources: treat -1 (sentinel for none) as null
        this.onImageRes = if (onImageRes != null && onImageRes == -1) null else onImageRes
        this.offImageRes = if (offImageRes != null && offImageRes == -1) null else offImageRes
        // When both state images are set, the current state picks the drawable: ON uses onImageRes
        // and every other state uses offImageRes. When only one is set, imageRes stays as given.
        if (this.onImageRes != null && this.offImageRes != null) {
            if (this.state == PowerState.ON) {
                this.imageRes = this.onImageRes!!
            } else {
                this.imageRes = this.offImageRes!!
            }
        }
        this.buttonSize = ButtonSize.values()[buttonSize ?: 0]
        // A custom size overrides any buttonSize code. For example, MINI with customSize 120 gives
        // CUSTOM at 120 px times scale.
        if (customSize != null) {
            this.customSize = customSize
            this.buttonSize = ButtonSize.CUSTOM
        }
        this.scale = (scaleValue ?: 1F)
        this.tintColor = tintColor
        this.label = label
        // Recomputing here means the sizes already follow the new scale and size mode before any
        // redraw.
        recalculateSizes()
        // An attached button redraws now (size, label); one not yet attached draws on attach.
        if (isAttachedToWindow) refreshView()
    }

    /**
     * Requires a non-null context, because the !! below throws otherwise. It loads the size
     * dimensions first, feeds the styled attributes into setAttributes, and then creates the
     * children in a fixed order that sets their stacking.
     */
    protected override fun applyDefaults(context: Context?, attrs: AttributeSet?, defStyle: Int) {
        super.applyDefaults(context, attrs, defStyle)
        context?.let {
            defaultWidth = it.resources.getDimensionPixelSize(R.dimen.frgs_power_def_width)
            miniWidth = it.resources.getDimensionPixelSize(R.dimen.frgs_power_mini_width)
            microWidth = it.resources.getDimensionPixelSize(R.dimen.frgs_fabs_def_width)
        }
        val typedArray = context!!.theme.obtainStyledAttributes(
            attrs,
            Styleables.PowerButton,
            defStyle,
            0
        )
        // Each attribute index is read only when present; a missing one passes null and so takes
        // the setAttributes default. The indexes map as follows: 8 icon, 6 ring style, 5 ring
        // visible, 9 icon padding, 10 icon mode, 4 on image, 3 off image, 7 button size, 1 custom
        // size, 2 scale, 11 tint, 0 label.
        setAttributes(
            if (typedArray.hasValue(8)) typedArray.getResourceId(8, R.drawable.line) else null,
            if (typedArray.hasValue(6)) typedArray.getInt(6, 0) else null,
            if (typedArray.hasValue(5)) typedArray.getBoolean(5, true) else null,
            if (typedArray.hasValue(9)) typedArray.getDimensionPixelSize(9, 0) else null,
            if (typedArray.hasValue(10)) typedArray.getInt(10, 0) else null,
            if (typedArray.hasValue(4)) typedArray.getResourceId(4, -1) else null,
            if (typedArray.hasValue(3)) typedArray.getResourceId(3, -1) else null,
            if (typedArray.hasValue(7)) typedArray.getInt(7, 0) else null,
            if (typedArray.hasValue(1)) typedArray.getDimensionPixelSize(
                1,
                ResourceUtils.dpToPxInt(145)
            ) else null,
            if (typedArray.hasValue(2)) typedArray.getFloat(2, 1f) else null,
            if (typedArray.hasValue(11)) typedArray.getColor(
                11,
                Color.RED
            ) else null,
            if (typedArray.hasValue(0)) typedArray.getString(0) else null
        )
        // The TypedArray is recycled only after setAttributes has read every value from it.
        typedArray.recycle()
        // The description is defaulted before the image button is created so the button copies it.
        // State suffixes then build on it, for example "power is on".
        if (contentDescription == null || contentDescription.isEmpty()) {
            contentDescription = "power"
        }
        // Children are added from bottom to top: background, icon, ring, spinner, then the
        // transparent image button above them so it receives touches. The text container, badge
        // and option circle come after it and sit above the button.
        backgroundImage = AppCompatImageView(context)
        addView(backgroundImage)

        image = AppCompatImageView(context)
        addView(image)

        ringImage = AppCompatImageView(context)
        addView(ringImage)

        progressBar = ProgressBar(context)
        addView(progressBar)
        imageButton = AppCompatImageButton(context)
        imageButton!!.contentDescription = contentDescription
        addView(imageButton)

        textContainer = RelativeLayout(context)
        primaryText = AppCompatTextView(context)
        leftText = AppCompatTextView(context)
        centerText = AppCompatTextView(context)
        rightText = AppCompatTextView(context)
        addView(textContainer)
        textContainer?.addView(primaryText)
        textContainer?.addView(leftText)
        textContainer?.addView(centerText)
        textContainer?.addView(rightText)

        badgeLayout = RelativeLayout(context)
        badgeText = AppCompatTextView(context)
        addView(badgeLayout)
        badgeLayout?.addView(badgeText)

        optionLayout = RelativeLayout(context)
        optionImage = AppCompatImageView(context)
        addView(optionLayout)
        optionLayout!!.addView(optionImage)
    }

    /**
     * Ignores the index: one label serves all indexes and is drawn on the next refreshView.
     */
    protected override fun onBadgeTextSet(value: String?, index: Int) {
        label = value
    }

    /**
     * Returns the same badge layout for every index.
     */
    protected override fun getChannelView(index: Int): RelativeLayout? {
        return badgeLayout
    }

    protected override fun getChannelTextView(index: Int): TextView? {
        return badgeText
    }

    protected override fun getBadgeValue(index: Int): String? {
        return label
    }

    /**
     * Wraps a ClickListener so that clicks on the inner button call its onClick; the view argument
     * is not passed on.
     */
    override fun setOnClick(listener: ClickListener) {
        imageButton?.setOnClickListener { invokeClickListener(listener, it) }
    }

    /**
     * Returns the listener's onLongClick result, which decides whether the long press is consumed.
     */
    override fun setOnLongClick(listener: ClickListener) {
        imageButton?.setOnLongClickListener { invokeLongClickListener(listener, it) }
    }

    /**
     * Listeners go to the inner button because it covers the whole square and is drawn above the
     * icon layers. While that button is null, these calls do nothing.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        imageButton?.setOnClickListener(listener)
    }

    override fun setOnLongClickListener(listener: View.OnLongClickListener?) {
        imageButton?.setOnLongClickListener(listener)
    }

    override fun setOnContextClickListener(listener: View.OnContextClickListener?) {
        imageButton?.setOnContextClickListener(listener)
    }

    /**
     * refreshView installs its own touch listener on the same inner button each time it runs,
     * which replaces a listener set here.
     */
    override fun setOnTouchListener(listener: View.OnTouchListener?) {
        imageButton?.setOnTouchListener(listener)
    }

    /**
     * Reports false while the inner button does not exist.
     */
    override fun hasOnClickListeners(): Boolean {
        return imageButton?.hasOnClickListeners() ?: false
    }

    // Delegate clicks to the inner image button
    override fun performClick(): Boolean {
        return imageButton?.performClick() ?: false
    }

    /**
     * Forwards like performClick, so a programmatic click reaches the listener set on the inner
     * button.
     */
    override fun callOnClick(): Boolean {
        return imageButton?.callOnClick() ?: false
    }

    /**
     * The option circle refresh is posted before the equality check, so it runs even when the
     * state is unchanged. A new state then posts four updates to the main thread in this order:
     * icon, spinner colour, ring tint and spinner visibility.
     */
    override fun setState2(state: PowerState, source: Int) {
        super.setState2(state, source)
        postOptionRefresh()
        if (this.state === state) {
            return
        }
        // The state is stored before posting, so the posted icon update and anything reading state
        // see the new value.
        this.state = state
        setImageState(state)
        when (this.state) {
            PowerState.ON -> {
                // The suffix builds on this view's own description; PRG and SEC_PRG share the text
                // "is progress".
                if (appendStateToContentDescription) {
                    imageButton?.contentDescription = "$contentDescription is on"
                }
                // ON tints both the spinner and the ring with colorOn, and passing true hides the
                // spinner.
                setProgressColor(colorOn)
                setProgressBgColor(colorOn)
                setProgressState(true)
            }

            PowerState.OFF -> {
                if (appendStateToContentDescription) {
                    imageButton?.contentDescription = "$contentDescription is off"
                }
                setProgressColor(colorOff)
                setProgressBgColor(colorOff)
                setProgressState(true)
            }

            // The spinner takes colorProgress over a ring in colorOff. Passing false shows the
            // spinner when animations are enabled.
            PowerState.PRG -> {
                if (appendStateToContentDescription) {
                    imageButton?.contentDescription = "$contentDescription is progress"
                }
                setProgressColor(colorProgress)
                setProgressBgColor(colorOff)
                setProgressState(false)
            }

            // Same as PRG except that the spinner takes colorSecondaryProgress.
            PowerState.SEC_PRG -> {
                if (appendStateToContentDescription) {
                    imageButton?.contentDescription = "$contentDescription is progress"
                }
                setProgressColor(colorSecondaryProgress)
                setProgressBgColor(colorOff)
                setProgressState(false)
            }

            // The spinner and ring both take colorError, and the spinner is hidden.
            PowerState.ERR -> {
                if (appendStateToContentDescription) {
                    imageButton?.contentDescription = "$contentDescription is error"
                }
                setProgressColor(colorError)
                setProgressBgColor(colorError)
                setProgressState(true)
            }

            else -> {
            }
        }
    }

    /**
     * Posting lets callers on any thread change the state; the helper runs on the main thread
     * after the current message. A new Handler is made for each call, but all of them share the
     * main looper, so the posts run in call order.
     */
    private fun setImageState(state: PowerState) {
        Handler(Looper.getMainLooper()).post {
            applyImageState(this, state)
        }
    }

    private fun setProgressColor(color: Int) {
        Handler(Looper.getMainLooper()).post {
            applyProgressColor(this, color)
        }
    }

    private fun setProgressBgColor(color: Int) {
        Handler(Looper.getMainLooper()).post {
            applyProgressBackground(this, color)
        }
    }

    /**
     * Passing true makes the helper set INVISIBLE. Passing false sets VISIBLE only when animations
     * are enabled.
     */
    private fun setProgressState(visible: Boolean) {
        Handler(Looper.getMainLooper()).post {
            applyProgressVisibility(this, visible)
        }
    }

    /**
     * Shows the text container and sets the primary text on the button.
     */
    fun setText(text: String) {
        // A later refreshView hides the text container again, so text must be set after the last
        // refresh to stay visible.
        Handler(Looper.getMainLooper()).post {
            applyPrimaryText(this, text)
        }
    }

    /**
     * Set a bitmap icon on the button.
     */
    fun setImage(bitmap: Bitmap) {
        // Replaces the icon drawable directly. The next refreshView resets it to imageRes, and in
        // CHANGE mode an ON or OFF change replaces it.
        Handler(Looper.getMainLooper()).post {
            setBitmapSafely(this, bitmap)
        }
    }

    /**
     * Same lifetime as the bitmap overload: refreshView and CHANGE-mode state changes overwrite
     * this resource.
     */
    fun setImage(@DrawableRes resId: Int) {
        Handler(Looper.getMainLooper()).post {
            setImageResourceSafely(this, resId)
        }
    }

    /**
     * Example: NORMAL with a defaultWidth of 120 px and scale 1.5 gives size 180. CUSTOM with
     * customSize 144 and scale 1 gives size 144 and iconMargin 40, because 144 / 3.6 = 40.
     */
    private fun recalculateSizes() {
        when (buttonSize) {
            ButtonSize.NORMAL -> size = (scale * defaultWidth).roundToInt()
            ButtonSize.MINI -> size = (scale * miniWidth).roundToInt()
            ButtonSize.MICRO -> size = (scale * microWidth).roundToInt()
            ButtonSize.CUSTOM -> size = (scale * customSize).roundToInt()
        }
        when (buttonSize) {
            ButtonSize.NORMAL -> iconMargin = (scale * context.resources.getDimensionPixelSize(R.dimen.frgs_power_def_icon_margin)).roundToInt()
            ButtonSize.MINI -> iconMargin = (scale * context.resources.getDimensionPixelSize(R.dimen.frgs_power_mini_icon_margin)).roundToInt()
            ButtonSize.MICRO -> iconMargin = (scale * ResourceUtils.dpToPxInt(6)).roundToInt()
            ButtonSize.CUSTOM -> iconMargin = (scale * (size / 3.6).roundToInt()).roundToInt()
        }
        margin = 0
        // NONE and SURROUND use 0, so the ring and spinner reach the background edges. INSIDE
        // insets them by 8, 6 or 4 dp; for CUSTOM the inset is about a sixteenth of the size, so
        // 160 dp gives 10 dp.
        innerMargin = when (ringStyle) {
            RingStyle.NONE -> 0
            RingStyle.INSIDE ->
                when (buttonSize) {
                    ButtonSize.NORMAL -> ResourceUtils.dpToPxInt(8)
                    ButtonSize.MINI -> ResourceUtils.dpToPxInt(6)
                    ButtonSize.MICRO -> ResourceUtils.dpToPxInt(4)
                    ButtonSize.CUSTOM -> ResourceUtils.dpToPx(ResourceUtils.pxToDp(size) / 16)
                }

            RingStyle.SURROUND -> 0
        }
        // Each preset uses a fixed sp value times scale. CUSTOM divides the size in dp by 4.4, so
        // a 132 dp button at scale 1 gets 30.
        textSize = when (buttonSize) {
            ButtonSize.NORMAL -> scale * 34f
            ButtonSize.MINI -> scale * 22f
            ButtonSize.MICRO -> scale * 12f
            ButtonSize.CUSTOM -> scale * ResourceUtils.pxToDp(size) / 4.4f
        }

    }

    /**
     * Rebuilds every child's size, position, drawable and style from the current fields. It can
     * run repeatedly: each call resets backgrounds, re-adds the same rules and re-installs the
     * touch and badge listeners. It ends by posting an option circle refresh.
     */
    protected override fun refreshView() {
        var font: Typeface? = null
        var font2: Typeface? = null
        try {
            // A failure to load a font is swallowed, and that text keeps the default typeface.
            font = App.getTypeface(context)
        } catch (e: Throwable) {
        }
        try {
            font2 = App.getCodeTypeface(context)
        } catch (e: Throwable) {
        }
        // Size this view with whichever layout params its parent uses
        try {
            // Tries the RelativeLayout params cast first and then whatever params object the
            // parent supplied. If no params exist yet, every attempt throws silently and the size
            // stays unset until a later refresh.
            val params = layoutParams as RelativeLayout.LayoutParams
            params.width = size
            params.height = size
            layoutParams = params
        } catch (e: Throwable) {
            try {
                val params = layoutParams
                params.width = size
                params.height = size
                layoutParams = params
            } catch (e1: Throwable) {
                try {
                    val params = layoutParams as LinearLayout.LayoutParams
                    params.width = size
                    params.height = size
                    layoutParams = params
                } catch (e2: Throwable) {
                    try {
                        val params = layoutParams as FrameLayout.LayoutParams
                        params.width = size
                        params.height = size
                        layoutParams = params
                    } catch (e3: Throwable) {
                        try {
                            val params = layoutParams as ConstraintLayout.LayoutParams
                            params.width = size
                            params.height = size
                            layoutParams = params
                        } catch (e4: Throwable) {
                        }
                    }
                }
            }
        }

        // The background id anchors the ALIGN rules for the ring, spinner and icon, so it is set
        // before those rules are added.
        backgroundImage?.setId(R.id.imgBgPower)
        backgroundImage?.setBackgroundResource(R.drawable.bg_power_button_normal)
        backgroundImage?.layoutParams?.width = size
        backgroundImage?.layoutParams?.height = size
        try {
            (backgroundImage?.layoutParams as? RelativeLayout.LayoutParams)?.let {
                it.setMargins(
                    this.margin,
                    this.margin,
                    this.margin,
                    this.margin
                )
            }
        } catch (e: Throwable) {}
        try {
            (backgroundImage?.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.setMargins(
                    this.margin,
                    this.margin,
                    this.margin,
                    this.margin
                )
            }
        } catch (e: Throwable) {}
        try {
            (backgroundImage?.layoutParams as? FrameLayout.LayoutParams)?.let {
                it.setMargins(
                    this.margin,
                    this.margin,
                    this.margin,
                    this.margin
                )
            }
        } catch (e: Throwable) {}
        try {
            (backgroundImage?.layoutParams as? ConstraintLayout.LayoutParams)?.let {
                it.setMargins(
                    this.margin,
                    this.margin,
                    this.margin,
                    this.margin
                )
            }
        } catch (e: Throwable) {}
        backgroundImage?.let { ViewCompat.setElevation(it, elvtn) }
        // The ring is drawn only when the style is not NONE and ringVisible is true. It stretches
        // to the parent, aligns to all four background edges and is inset by innerMargin.
        if (ringStyle != RingStyle.NONE && ringVisible) {
            ringImage?.visibility = View.VISIBLE
            ringImage?.layoutParams?.width = RelativeLayout.LayoutParams.MATCH_PARENT
            ringImage?.layoutParams?.height = RelativeLayout.LayoutParams.MATCH_PARENT
            ringImage?.setImageResource(R.drawable.ic_ring)
            (ringImage?.layoutParams as RelativeLayout.LayoutParams?)?.let { params ->
                params.setMargins(
                    innerMargin,
                    innerMargin,
                    innerMargin,
                    innerMargin
                )
                params.addRule(RelativeLayout.ALIGN_TOP, backgroundImage!!.id)
                params.addRule(RelativeLayout.ALIGN_BOTTOM, backgroundImage!!.id)
                params.addRule(RelativeLayout.ALIGN_RIGHT, backgroundImage!!.id)
                params.addRule(RelativeLayout.ALIGN_LEFT, backgroundImage!!.id)
            }
            ringImage?.let { ViewCompat.setElevation(it, elvtn) }
        } else {
            ringImage?.visibility = View.GONE
        }
        // The spinner is shown for any ring style, regardless of ringVisible. Its drawable is
        // rebuilt on each refresh in colorPrimaryDark, and the next state change recolours it. If
        // the builder throws, the spinner is hidden.
        if (ringStyle != RingStyle.NONE) {
            progressBar?.visibility = View.VISIBLE
            progressBar?.layoutParams?.width = RelativeLayout.LayoutParams.MATCH_PARENT
            progressBar?.layoutParams?.height = RelativeLayout.LayoutParams.MATCH_PARENT
            (progressBar?.layoutParams as RelativeLayout.LayoutParams?)?.let { params ->
                params.setMargins(
                    innerMargin,
                    innerMargin,
                    innerMargin,
                    innerMargin
                )
                params.addRule(RelativeLayout.ALIGN_TOP, backgroundImage!!.id)
                params.addRule(RelativeLayout.ALIGN_BOTTOM, backgroundImage!!.id)
                params.addRule(RelativeLayout.ALIGN_RIGHT, backgroundImage!!.id)
                params.addRule(RelativeLayout.ALIGN_LEFT, backgroundImage!!.id)
            }
            try {
                progressBar?.let {
                    it.indeterminateDrawable = CircularProgressDrawable.Builder(context).style(1)
                        .color(ColorUtils.getColor(context, R.color.colorPrimaryDark))
                        .maxSweepAngle(200)
                        .minSweepAngle(20)
                        .sweepSpeed(1.7f)
                        .rotationSpeed(1.7f)
                        .strokeWidth(progressStrokeWidth.toFloat())
                        .build()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                progressBar?.visibility = View.GONE
            }
            progressBar?.let { ViewCompat.setElevation(it, elvtn) }
        } else {
            // Clearing the drawable means applyProgressColor finds nothing to colour while the
            // style is NONE.
            progressBar?.indeterminateDrawable = null
            progressBar?.visibility = View.GONE
        }
        // Resets the icon to imageRes on each refresh, dropping any bitmap or resource set through
        // setImage.
        image?.setImageResource(imageRes)
        // A later state change in TINT mode replaces this tint with the state colour.
        if (tintColor != null) {
            try {
                ImageViewCompat.setImageTintList(
                    image!!,
                    ColorUtils.toColorStateList(tintColor!!)
                )
            } catch (e: Throwable) {
            }
        }
        // POWER draws a 4dp strip spanning the background height and centred horizontally. IMAGE
        // aligns to all four background edges. Both are inset by iconMargin and padded by
        // iconPadding.
        image?.layoutParams?.width =
            if (contentType == ContentType.POWER) ResourceUtils.dpToPxInt(4) else RelativeLayout.LayoutParams.MATCH_PARENT
        image?.layoutParams?.height = RelativeLayout.LayoutParams.MATCH_PARENT
        (image?.layoutParams as RelativeLayout.LayoutParams?)?.let { params ->
            params.setMargins(this.iconMargin, this.iconMargin, this.iconMargin, this.iconMargin)
            params.addRule(RelativeLayout.ALIGN_TOP, backgroundImage!!.id)
            params.addRule(RelativeLayout.ALIGN_BOTTOM, backgroundImage!!.id)
            if (contentType == ContentType.IMAGE) {
                params.addRule(RelativeLayout.ALIGN_RIGHT, backgroundImage!!.id)
                params.addRule(RelativeLayout.ALIGN_LEFT, backgroundImage!!.id)
            }
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1)
        }
        image?.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
        image?.let { ViewCompat.setElevation(it, elvtn) }
        imageButton?.setId(R.id.imgbPower)
        // Clearing the background leaves the button as a transparent square over the layers
        // beneath it.
        imageButton?.setBackgroundResource(0)
        imageButton?.layoutParams?.width = size
        imageButton?.layoutParams?.height = size
        try {
            (imageButton?.layoutParams as? RelativeLayout.LayoutParams)?.let {
                it.setMargins(
                    this.margin,
                    this.margin,
                    this.margin,
                    this.margin
                )
            }
        } catch (e: Throwable) {}
        try {
            (imageButton?.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.setMargins(
                    this.margin,
                    this.margin,
                    this.margin,
                    this.margin
                )
            }
        } catch (e: Throwable) {}
        try {
            (imageButton?.layoutParams as? FrameLayout.LayoutParams)?.let {
                it.setMargins(
                    this.margin,
                    this.margin,
                    this.margin,
                    this.margin
                )
            }
        } catch (e: Throwable) {}
        try {
            (imageButton?.layoutParams as? ConstraintLayout.LayoutParams)?.let {
                it.setMargins(
                    this.margin,
                    this.margin,
                    this.margin,
                    this.margin
                )
            }
        } catch (e: Throwable) {}
        imageButton?.let { ViewCompat.setElevation(it, elvtn) }
        // Swaps the background drawable to show the pressed look. Returning false lets the button
        // go on to handle the press and the click. Actions other than DOWN, UP and CANCEL, such as
        // MOVE, leave the background unchanged.
        imageButton?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                backgroundImage?.setBackgroundResource(R.drawable.bg_power_button_selected)
            } else if (event.action == MotionEvent.ACTION_UP) {
                backgroundImage?.setBackgroundResource(R.drawable.bg_power_button_normal)
            } else if (event.action == MotionEvent.ACTION_CANCEL) {
                backgroundImage?.setBackgroundResource(R.drawable.bg_power_button_normal)
            }
            // Allow touch events to continue to the ImageButton for click handling
            false
        }
        // The text container covers the same square as the button.
        textContainer?.let {
            val params = it.layoutParams
            params.width = size
            params.height = size
            it.layoutParams = params
        }

        // The primary and centre texts are both centred, so they overlap. setText fills the
        // primary text; the centre, left and right texts are only styled here.
        primaryText?.let {
            val params = it.layoutParams as RelativeLayout.LayoutParams
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 1)
            it.layoutParams = params
        }
        // Position center, left and right relative to the center text
        centerText?.id = R.id.txtC
        centerText?.let {
            val params = it.layoutParams as RelativeLayout.LayoutParams
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 1)
            it.layoutParams = params
        }
        // The left text ends 6dp before the centre text and the right text starts 6dp after it,
        // both centred vertically. These rules depend on the txtC id set just above.
        leftText?.let {
            val leftLayoutParams = it.layoutParams as RelativeLayout.LayoutParams
            leftLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1)
            leftLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.txtC)
            val offset = ResourceUtils.dpToPxInt(6)
            leftLayoutParams.setMargins(leftLayoutParams.leftMargin, leftLayoutParams.topMargin, offset, leftLayoutParams.bottomMargin)
            it.layoutParams = leftLayoutParams
        }
        rightText?.let {
            val rightLayoutParams = it.layoutParams as RelativeLayout.LayoutParams
            rightLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1)
            rightLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.txtC)
            rightLayoutParams.setMargins(ResourceUtils.dpToPxInt(6), rightLayoutParams.topMargin, rightLayoutParams.rightMargin, rightLayoutParams.bottomMargin)
            it.layoutParams = rightLayoutParams
        }

        // The primary text is fixed at 16 sp; the other three take textSize.
        primaryText?.gravity = Gravity.CENTER
        primaryText?.textSize = 16f
        centerText?.textSize = textSize
        leftText?.textSize = textSize
        rightText?.textSize = textSize
        if (font != null) {
            try {
                primaryText?.typeface = font
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        if (font2 != null) {
            try {
                centerText?.typeface = font2
                leftText?.typeface = font2
                rightText?.typeface = font2
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        // The container is hidden on every refresh, whatever text it holds.
        textContainer?.visibility = View.GONE


        // Configure badge layout and container
        badgeLayout?.let {
            // The badge layout wraps its content, so its size comes from badgeText's size and
            // margins.
            val params = it.layoutParams as RelativeLayout.LayoutParams
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT
            it.layoutParams = params
        }

        badgeLayout?.isClickable = true
        // A click sets the channel name for index 0 and shows the shared popup anchored to the
        // badge. Both getChannelInfoPopup calls return the same instance.
        badgeLayout?.let { layout ->
            ClickUtils.setClickListener(layout) { anchor ->
                getChannelInfoPopup(0)?.setChannelName(getChannelName(0))
                getChannelInfoPopup(0)?.showAtAnchorWithOffset(anchor, 3, 3, false, 0, 0)
            }
        }

        // Badge foreground (API 23+)
        if (Build.VERSION.SDK_INT >= 23) {
            badgeText?.foreground = ContextCompat.getDrawable(context, R.drawable.fg_power_button)
        }

        // The badge background is a grey fill with a dark stroke, and the large corner radius
        // rounds it into a circle.
        val mDrawable = GradientDrawable()
        mDrawable.setColor(Color.parseColor("#666666"))
        mDrawable.cornerRadius = 360f
        mDrawable.setStroke(ResourceUtils.dpToPxIntDouble(1.5), Color.parseColor("#222222"))

        // Gap between the circle and the corner of its bounding square, projected on one axis
        val sizedWithMargins = size + margin * 4
        val halfSize = (sizedWithMargins / 2).toDouble()
        // Example: with size 200 and margin 0, halfSize is 100, and (141.42 − 100) / 1.414 gives a
        // gap of about 29.
        val diagonalFitRadius = ((sqrt(2.0) * halfSize - halfSize) / sqrt(2.0)).toInt()

        // Position badge inside the button at top-left
        badgeText?.let {
            val params = it.layoutParams as RelativeLayout.LayoutParams
            params.width = badgeSize
            params.height = badgeSize
            // With badgeSize 20 and a gap of 29, 29 > 10, so the top and left margins are 19 and
            // the bottom and right margins are 9 plus 8dp. If half the badge exceeds the gap, the
            // top and left margins are 0 and the other two are 4dp.
            val offset = if (diagonalFitRadius > badgeSize / 2) diagonalFitRadius - badgeSize / 2 else 0
            val bottomOffs = if (diagonalFitRadius > badgeSize / 2) diagonalFitRadius / 3 + ResourceUtils.dpToPxInt(8) else ResourceUtils.dpToPxInt(4)
            params.setMargins(offset, offset, bottomOffs, bottomOffs)
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1)
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1)
            it.layoutParams = params
        }

        if (font2 != null) {
            badgeText?.typeface = font2
        }
        badgeText?.gravity = Gravity.CENTER
        // The length filter keeps at most two characters, so "123" shows as "12".
        badgeText?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(2))
        badgeText?.maxLines = 1
        badgeText?.let { ViewCompat.setBackground(it, mDrawable) }
        badgeText?.setTextColor(Color.parseColor("#fafafa"))
        badgeText?.textSize = badgeTextSize
        badgeText?.text = getBadgeValue() ?: ""
        // The badge shows only when the label is non-null; an empty string shows an empty circle.
        badgeLayout?.visibility = if (getBadgeValue() == null) View.GONE else View.VISIBLE

        postOptionRefresh()
    }

    /**
     * Defers the option refresh to the main thread so it can be requested from setState2 on any
     * thread.
     */
    private fun postOptionRefresh() {
        Handler(Looper.getMainLooper()).post {
            refreshOptionView(this)
        }
    }

    /**
     * Static helpers that the posted lambdas call with the button; each helper receives the button
     * explicitly rather than capturing it.
     */
    companion object {
        @JvmStatic
        private fun setImageResourceSafely(button: PowerButton, @DrawableRes resId: Int) {
            try {
                // Any exception is printed and the icon is left unchanged.
                button.image?.setImageResource(resId)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        private fun setBitmapSafely(button: PowerButton, bitmap: Bitmap) {
            try {
                button.image?.setImageBitmap(bitmap)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        private fun applyImageState(button: PowerButton, state: PowerState) {
            // CHANGE acts only on ON and OFF; other states and null resources keep the current
            // icon. TINT uses getColorForState, and a missing icon throws inside the try and is
            // ignored.
            when (button.iconMode) {
                IconMode.CHANGE -> {
                    val res = when (state) {
                        PowerState.ON -> button.onImageRes
                        PowerState.OFF -> button.offImageRes
                        else -> null
                    }
                    if (res != null) {
                        button.image?.setImageResource(res)
                    }
                }

                IconMode.TINT -> {
                    try {
                        ImageViewCompat.setImageTintList(
                            button.image!!,
                            ColorUtils.toColorStateList(button.getColorForState(state))
                        )
                    } catch (_: Throwable) {
                    }
                }
            }
        }

        @JvmStatic
        private fun invokeClickListener(listener: ClickListener, v: View) {
            listener.onClick()
        }

        @JvmStatic
        private fun invokeLongClickListener(listener: ClickListener, v: View): Boolean {
            return listener.onLongClick()
        }

        @JvmStatic
        private fun applyProgressColor(button: PowerButton, color: Int) {
            try {
                val drawable = button.progressBar?.indeterminateDrawable as CircularProgressDrawable?
                if (drawable != null) {
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                    drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                    DrawableCompat.setTint(drawable, color)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        private fun applyProgressBackground(button: PowerButton, color: Int) {
            try {
                ImageViewCompat.setImageTintList(
                    button.ringImage!!,
                    ColorUtils.toColorStateList(color)
                )
            } catch (ignored: Throwable) {
            }
        }

        @JvmStatic
        private fun applyProgressVisibility(button: PowerButton, visible: Boolean) {
            button.progressBar?.let {
                it.visibility = if (visible || !AnimationUtils.isEnabled(button.context)) View.INVISIBLE else View.VISIBLE
            }
        }

        @JvmStatic
        private fun applyPrimaryText(button: PowerButton, text: String) {
            try {
                button.textContainer?.visibility = View.VISIBLE
                button.primaryText?.text = text
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        private fun refreshOptionView(button: PowerButton) {
            try {
                val resId = button.getChannelOptionImageSrc(0)
                if (resId != 0) {
                    val mDrawable = GradientDrawable()
                    mDrawable.setColor(Color.parseColor("#6a6a6a"))
                    mDrawable.setStroke(2, ColorUtils.toColorStateList(Color.BLACK))
                    mDrawable.cornerRadius = 360f
                    button.optionLayout?.visibility = View.VISIBLE
                    button.optionLayout?.isClickable = true
                    button.optionLayout?.isFocusable = true
                    button.optionLayout?.let {
                        ClickUtils.setClickListener(it) { button.onChannelOptionClick() }
                    }
                    button.optionLayout?.let {
                        val params = it.layoutParams as RelativeLayout.LayoutParams
                        params.width = button.optionSize
                        params.height = button.optionSize
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1)
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1)
                        it.layoutParams = params
                    }

                    button.optionLayout?.let { ViewCompat.setBackground(it, mDrawable) }
                    button.optionImage?.scaleType = ImageView.ScaleType.FIT_CENTER
                    button.optionImage?.setImageResource(resId)
                    button.optionImage?.let {
                        val params = it.layoutParams as RelativeLayout.LayoutParams
                        val optionMargins = button.optionMargins
                        params.setMargins(
                            optionMargins,
                            optionMargins,
                            optionMargins,
                            optionMargins
                        )
                        it.layoutParams = params
                    }
                    button.optionImage?.let {
                        ImageViewCompat.setImageTintList(
                            it,
                            ColorUtils.toColorStateList(Color.WHITE)
                        )
                    }
                } else {
                    button.optionLayout?.visibility = View.GONE
                }
            } catch (_: Throwable) {
            }
        }
    }

}
