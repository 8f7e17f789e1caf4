package com.brideto.ui.customviews

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.attr.ViewIds
import app.connection.AppPrefs
import app.popup.AnchoredPopupWindow
import app.ui.Clock
import app.ui.ClickUtils
import app.ui.DimensionUtils
import app.ui.RunnableQueue
import app.ui.SnackbarHelper
import app.ui.digitValue
import app.ui.getStringRes
import app.ui.isVpnActive
import app.ui.postDelayed
import app.ui.removeCallbacks
import app.ui.runOnMain
import com.google.android.material.card.MaterialCardView
import com.brideto.R

/**
 * Base for power buttons. It holds the per-state colors and the channel hooks. Channel -1 is the
 * default when a caller names no channel. Subclasses draw in refreshView, which runs after
 * inflation and again on every attach.
 */
abstract class PowerButtonBase(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    protected var colorOn: Int = 0
        protected set(value) { field = value }

    protected var colorOff: Int = 0
        protected set(value) { field = value }

    protected var colorProgress: Int = 0
        protected set(value) { field = value }

    protected var colorSecondaryProgress: Int = 0
        protected set(value) { field = value }

    protected var colorError: Int = 0
        protected set(value) { field = value }

    var appendStateToContentDescription = true

    open var badgeSize: Int = DimensionUtils.dpToPxInt(28)

    open var optionSize: Int = DimensionUtils.dpToPxInt(24)

    open var optionMargins: Int = DimensionUtils.dpToPxInt(3)

    open var badgeTextSize: Float = 16F

    open var getChannelName: (Int) -> String     = EmptyNameProvider

    var getChannelOptionImageSrc : (Int) -> Int     = ZeroImageProvider

    var onChannelOptionClick : () -> Unit     = NoOpAction

    open var getChannelInfoPopup : (Int) -> ChannelInfoPopup?     = NullPopupProvider

    protected var state: PowerState? = null

    private var powerOn = false

    /**
     * Popup showing a channel name next to an anchor. A null style argument leaves that color or
     * stroke as the popup layout has it.
     */
    class ChannelInfoPopup(
        private val context: Context,
        private val cardBackgroundColor: Int? = null,
        private val strokeColor: Int? = null,
        private val strokeWidth: Int? = null,
        private val textColor: Int? = null) : AnchoredPopupWindow(), PopupWindow.OnDismissListener {

        private val contentView: View = LayoutInflater.from(context).inflate(R.layout.popup_channelinfo, null)

        private var channelName: String = ""

        private val dismissRunnable = Runnable { runDismiss() }
        /**
         * Focusable and outside-touchable, with a background drawable set, so an outside tap or
         * back closes it. animationStyle 0 turns off the show and hide animation.
         */
        init {
            setContentView(contentView)
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            isFocusable = true
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            animationStyle = 0
        }

        override fun showAtAnchor(anchor: View, gravity: Int, xOff: Int, yOff: Int, arrowOff: Int, isAboveAnchor: Boolean, popupWidth: Int, popupHeight: Int) {
            super.showAtAnchor(anchor, gravity, xOff, yOff, arrowOff, isAboveAnchor, popupWidth, popupHeight)

            // Styling runs after the window is already shown. A failure here is only logged, so
            // the popup stays up with the layout defaults.
            try{
                // Registered again on every show, because dismissSafely clears it.
                setOnDismissListener(this)
                cardBackgroundColor?.let {
                    contentView.findViewById<MaterialCardView>(ViewIds.cardChannelInfo).setCardBackgroundColor(cardBackgroundColor)
                }
                strokeColor?.let {
                    contentView.findViewById<MaterialCardView>(ViewIds.cardChannelInfo).setStrokeColor(strokeColor)
                }
                strokeWidth?.let {
                    contentView.findViewById<MaterialCardView>(ViewIds.cardChannelInfo).strokeWidth = strokeWidth
                }
                textColor?.let {
                    contentView.findViewById<AppCompatTextView>(ViewIds.txtName).setTextColor(textColor)
                }
                val cardChannelInfo = contentView.findViewById<MaterialCardView>(ViewIds.cardChannelInfo)
                ClickUtils.setClickAction(cardChannelInfo) {
                    dismissRunnable.run()
                }
                // The name is read at show time, so setChannelName called while the popup is
                // showing appears only on the next show.
                contentView.findViewById<AppCompatTextView>(ViewIds.txtName).text = channelName
            }catch (err: Throwable){
                err.printStackTrace()
            }
            // Cancel any pending auto-dismiss first, so showing again restarts the three seconds
            // instead of closing early. Shown at 0 s and again at 2 s, it closes at 5 s.
            removeCallbacks(dismissRunnable)

            // Auto-dismiss after three seconds
            postDelayed(3000, dismissRunnable)
        }

        /**
         * Runs only for dismissals that skip dismissSafely, such as an outside tap or back,
         * because that path removes this listener first. Only those dismissals set the preference
         * to false.
         */
        override fun onDismiss() {
            AppPrefs.get(context).setChannelInfoPopupShow(false)
            removeCallbacks(dismissRunnable)
        }

        /**
         * The card tap and the timer both end here. The dismiss is queued rather than run inline.
         */
        private fun runDismiss(){
            RunnableQueue.enqueue { dismissSafely() }
        }

        private fun dismissSafely(){
            try {
                setOnDismissListener(null)
                dismiss()
            }catch (err: Throwable){
                err.printStackTrace()
            }
        }

        fun setChannelName(name: String){
            channelName = name
        }

    }

    /**
     * The parameters are ignored. The base only restores the default colors.
     */
    protected open fun applyDefaults(context: Context?, attrs: AttributeSet?, defStyleAttr: Int){
        setColors()
    }

    protected open fun getBadgeValue(channel: Int = -1) : String?{
        return null
    }

    /**
     * A null state reads as OFF. The base ignores the channel.
     */
    open fun getCurrentState(channel: Int = -1) : PowerState {
        return state ?: PowerState.OFF
    }

    /**
     * The channel is ignored, so one flag covers the whole button.
     */
    open fun isPowerOn(channel: Int) : Boolean {
        return powerOn
    }

    open fun setColors(on:   Int =   defaultColorOn,
                       off:   Int = defaultColorOff,
                       error: Int = defaultColorError,
                       progress: Int = defaultColorProgress,
                       secondaryProgress: Int = defaultColorSecondaryProgress) {
        this.colorOn = on
        this.colorOff = off
        this.colorError = error
        this.colorProgress = progress
        this.colorSecondaryProgress = secondaryProgress
    }

    /**
     * The NL_* states have no color here and give 0, which is Color.TRANSPARENT.
     */
    protected fun getColorForState(state: PowerState): Int {
        return  when (state) {
            PowerState.ON -> colorOn
            PowerState.OFF -> colorOff
            PowerState.PRG -> colorProgress
            PowerState.SEC_PRG -> colorSecondaryProgress
            PowerState.ERR -> colorError
            else -> 0
        }
    }

    protected abstract fun refreshView()

    fun setError(channel: Int = - 1) {
        setState2(PowerState.ERR, channel)
    }

    /**
     * The base neither stores the state nor redraws. It only tracks powerOn and the error hint.
     * PRG, SEC_PRG and NL_* leave powerOn unchanged.
     */
    open fun setState2(state: PowerState, chanel: Int = -1) {
        when(state){
            PowerState.ON -> {
                powerOn = true
                // The counter and timestamp live in the companion object, so ON or OFF on any
                // button resets the count for every button.
                errorCount = 0
                lastErrorTime = 0
            }
            PowerState.OFF -> {
                powerOn = false
                errorCount = 0
                lastErrorTime = 0
            }
            PowerState.ERR -> {
                // Count errors at least a second apart; on the third one, hint about an active VPN
                if(Clock.now() - lastErrorTime > 1000){
                    errorCount++
                    lastErrorTime = Clock.now()
                    if(errorCount >= 3){
                        // Reset before the VPN check, so the next hint needs three more counted
                        // errors whether or not a snackbar was shown.
                        errorCount = 0
                        if(context.isVpnActive()){
                            val root = rootView.findViewById<View>(android.R.id.content)
                            SnackbarHelper.showSnackBar(
                                context = context,
                                view = root,
                                snack = context.getStringRes(R.string.turn_off_vpn_and_retry),
                                typeface = R.font.font_vazir_medium,
                                textColor = R.color.gray2,
                                borderResId = R.color.warning_stroke_color,
                                duration = 6000,
                                gravity = Gravity.TOP
                            )
                        }
                    }
                }
            }
            else -> { }
        }
    }

    fun setStateFromChar(c: Char, chanel: Int = -1){
        var state = PowerState.OFF
        // Only the digit 1 means ON. Every other character gives OFF.
        if(c.digitValue() == 1) {
            state = PowerState.ON
        }
        setState2(state, chanel)
    }
    
    override fun onFinishInflate() {
        super.onFinishInflate()

        refreshView()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        refreshView()

    }

    protected open fun getChannelTextView(channel: Int): TextView? {
        return null
    }

    protected open fun getChannelView(channel: Int): RelativeLayout? {
        return null
    }

    abstract fun setOnClick(click: ClickListener?)

    abstract fun setOnLongClick(click: ClickListener?)

    /**
     * Null, or any value other than 1, gives OFF.
     */
    fun setStateFromInteger(integer: Int?, chanel: Int = -1) {
        setState2(if(integer == 1) PowerState.ON else PowerState.OFF, chanel)
    }

    fun setStateFromBoolean(boolean: Boolean, chanel: Int = -1) {
        setState2(if(boolean) PowerState.ON else PowerState.OFF, chanel)
    }

    /**
     * Opens the popup by simulating a tap on the channel view. Nothing happens when that view is
     * null, and errors are only logged.
     */
    fun showChannelInfoPopup(chanel: Int = -1){
        try {
            val view = getChannelView(chanel)
            view?.performClick()
        }catch (err: Throwable){
            err.printStackTrace()
        }
    }

    fun dismissChannelInfoPopup(chanel: Int = -1){
        try {
            // The popup providers build a popup when none exists, so this may create one just to
            // dismiss it. Errors are ignored without logging.
            getChannelInfoPopup.invoke(chanel)?.dismiss()
        }catch (err: Throwable){
        }
    }

    protected open fun onBadgeTextSet(text: String, chanel: Int){

    }

    /**
     * Posted to the main thread, so callers may use any thread. The displayed text comes from
     * getBadgeValue, not from value. value only reaches onBadgeTextSet, which runs before the text
     * is set.
     */
    fun showBadge(value: Int, chanel: Int = -1){
        runOnMain{
            try{
                getChannelView(chanel)?.visibility = View.VISIBLE
                onBadgeTextSet(value.toString(), chanel)
                getChannelTextView(chanel)?.text = getBadgeValue(chanel)
            }catch (err: Throwable){
                err.printStackTrace()
            }
        }
    }

    fun setProgress(enable: Boolean = true, chanel: Int = -1) {
        setState2(if(enable) PowerState.PRG else PowerState.OFF, chanel)
    }

    /**
     * Always targets the default channel -1.
     */
    fun setSecondaryProgress(enable: Boolean = true) {
        setState2(if(enable) PowerState.SEC_PRG else PowerState.OFF)
    }

    fun turnOff() {
    setState2(PowerState.OFF)
}

    interface ClickListener{
        fun onClick(chanel: Int = -1)
        fun onLongClick(chanel: Int = -1) : Boolean
    }

    /**
     * In the base, setState2 ignores the NL_* states and getColorForState maps them to 0.
     */
    enum class PowerState  {
        ON, OFF, PRG, SEC_PRG, ERR,
        NL_CONSTANT,
        NL_BLINK,
        NL_CHRISTMAS,
        NL_RAINBOW
    }

    companion object {
        val defaultColorOn =  Color.parseColor("#7EF400")
        private val defaultColorOff = Color.parseColor("#202020")
        val defaultColorProgress = Color.parseColor("#e2e200")
        val defaultColorSecondaryProgress = Color.parseColor("#aaaaaa")
        val defaultColorError = Color.parseColor("#ec0000")
        /**
         * Shared by every button in the process, not kept per instance.
         */
        private var errorCount = 0
        private var lastErrorTime: Long = 0
    }
}
