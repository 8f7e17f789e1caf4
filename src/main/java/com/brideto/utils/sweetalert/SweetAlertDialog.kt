/*
 * Builds one alert dialog from a single layout and shows or hides each part as its setter fills
 * it. The init block looks up every view once, greys the cancel and neutral buttons, makes the
 * confirm button close the dialog until a listener replaces that, and applies the starting colour
 * and type. Many methods are extra names that forward to one setter, so changing setAlertType,
 * setColor, bind or dismissWithAnimation changes all of them. show and dismiss keep the
 * companion's current on the dialog shown last, and onStart decides whether the switch shows, so
 * its listener must be set before showing.
 */
package com.brideto.utils.sweetalert

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import com.brideto.R

/**
 * The app's alert dialog: an icon or spinner for its type, a title, a text or a custom view, an
 * optional switch and up to three buttons (confirm, cancel, neutral). Types: 0 plain, 1 error,
 * 2 success, 3 warning, 5 progress.
 */
open class SweetAlertDialog(
    context: Context?,
    cancelable: Boolean,
    private val withSwitch: Boolean,
    alertType: Int
) : AppCompatDialog(context!!) {

    /**
     * Dialogs made through this constructor never show the switch, because withSwitch is false.
     */
    constructor(context: Context?, cancelable: Boolean, alertType: Int) : this(context, cancelable, false, alertType)

    private val root: View
    private val icon: TextView
    private val progress: ProgressBar
    private val titleView: TextView
    private val contentView: TextView
    private val customContainer: FrameLayout
    private val switch: SwitchCompat
    private val confirmButton: Button
    private val cancelButton: Button
    private val neutralButton: Button
    /**
     * Starts as the accent colour; init hands it to setColor, so the spinner and confirm button
     * are tinted before any caller sets a colour.
     */
    private var color = ContextCompat.getColor(context!!, R.color.views_alert_accent)

    /**
     * Called with the switch's new state; the switch shows only when the dialog was made with it
     * and this is set.
     */
    var onToggleListener: ((dialog: SweetAlertDialog, checked: Boolean) -> Unit)? = null

    var contentText: CharSequence?
        get() = contentView.text
        /**
         * Renamed on the JVM because this setter would otherwise have the same signature as the
         * setContentText function below.
         */
        @JvmName("assignContentText") set(value) = setContentText(value)

    init {
        // The no-title feature has to be requested before setContentView; requesting it afterwards
        // throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dlg_sweet_alert)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Each lookup throws if the layout lacks the id, so the layout and these ids must change
        // together.
        root = findViewById(R.id.alertRoot)!!
        icon = findViewById(R.id.alertIcon)!!
        progress = findViewById(R.id.alertProgress)!!
        titleView = findViewById(R.id.title_text)!!
        contentView = findViewById(R.id.content_text)!!
        customContainer = findViewById(R.id.custom_view_container)!!
        switch = findViewById(R.id.alertSwitch)!!
        confirmButton = findViewById(R.id.confirm_button)!!
        cancelButton = findViewById(R.id.cancel_button)!!
        neutralButton = findViewById(R.id.neutral_button)!!
        val gray = ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.views_alert_button_gray))
        ViewCompat.setBackgroundTintList(cancelButton, gray)
        ViewCompat.setBackgroundTintList(neutralButton, gray)
        // The default action only closes the dialog; bind replaces it, so a confirm listener has
        // to dismiss the dialog itself.
        confirmButton.setOnClickListener { dismissWithAnimation() }
        switch.setOnCheckedChangeListener { _, checked -> onToggleListener?.invoke(this, checked) }
        setCancelable(cancelable)
        // One flag governs both the back key and taps outside the dialog.
        setCanceledOnTouchOutside(cancelable)
        setColor(color)
        setAlertType(alertType)
    }

    override fun onStart() {
        super.onStart()
        // Checked on every start, so a switch listener set after the dialog is already showing
        // takes effect only the next time it starts.
        switch.isVisible = withSwitch && onToggleListener != null
    }

    override fun show() {
        super.show()
        current = this
    }

    override fun dismiss() {
        // The identity check keeps an older dialog from clearing the reference: if A is shown,
        // then B, then A is dismissed, current still points at B.
        if (current === this) current = null
        super.dismiss()
    }

    fun setAlertType(type: Int) {
        // For example, type 3 shows "!" tinted with the warning colour and hides the spinner, type
        // 5 hides the icon and shows the spinner, and any other value such as 0 or 4 hides both.
        val (glyph, colorRes) = when (type) {
            1 -> "✕" to R.color.views_alert_error
            2 -> "✓" to R.color.views_alert_success
            3 -> "!" to R.color.views_alert_warning
            else -> null to 0
        }
        icon.isVisible = glyph != null
        if (glyph != null) {
            icon.text = glyph
            ViewCompat.setBackgroundTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(context, colorRes)))
        }
        progress.isVisible = type == 5
    }

    fun changeAlertType(type: Int) = setAlertType(type)

    fun setDialogType(type: Int) = setAlertType(type)

    /**
     * Colours the spinner and the confirm button.
     */
    fun setColor(color: Int) {
        this.color = color
        progress.indeterminateTintList = ColorStateList.valueOf(color)
        ViewCompat.setBackgroundTintList(confirmButton, ColorStateList.valueOf(color))
    }

    fun setButtonColor(color: Int) = setColor(color)

    fun setProgressColor(color: Int) = setColor(color)

    override fun setTitle(title: CharSequence?) {
        titleView.text = title
        // A null or empty title hides the view, so the dialog keeps no blank gap.
        titleView.isVisible = !title.isNullOrEmpty()
    }

    fun setTitleText(title: String?) = setTitle(title)

    fun setTitleColor(color: Int) = titleView.setTextColor(color)

    fun setContentText(text: CharSequence?) {
        contentView.text = text
        contentView.isVisible = !text.isNullOrEmpty()
    }

    fun setCustomView(view: View?) {
        // The old custom view is removed first, so each call holds at most one view, and null
        // simply hides the container.
        customContainer.removeAllViews()
        if (view != null) customContainer.addView(view)
        customContainer.isVisible = view != null
    }

    private fun bind(button: Button, text: String?, listener: (SweetAlertDialog) -> Unit) {
        // Null keeps the label the layout gives the button; any bound button becomes visible, even
        // if it was hidden before.
        if (text != null) button.text = text
        button.isVisible = true
        button.setOnClickListener { listener(this) }
    }

    fun setConfirmButton(text: String?, listener: (SweetAlertDialog) -> Unit) = bind(confirmButton, text, listener)

    fun setConfirmText(text: String?, listener: (SweetAlertDialog) -> Unit) = setConfirmButton(text, listener)

    fun setAllowButton(text: String?, listener: (SweetAlertDialog) -> Unit) = setConfirmButton(text, listener)

    fun onConfirmListener(text: String?, listener: (SweetAlertDialog) -> Unit) = setConfirmButton(text, listener)

    fun setCancelButton(text: String?, listener: (SweetAlertDialog) -> Unit) = bind(cancelButton, text, listener)

    fun setCancelText(text: String?, listener: (SweetAlertDialog) -> Unit) = setCancelButton(text, listener)

    fun setCloseButton(text: String?, listener: (SweetAlertDialog) -> Unit) = setCancelButton(text, listener)

    fun onCancelListener(text: String?, listener: (SweetAlertDialog) -> Unit) = setCancelButton(text, listener)

    fun setNeutralButton(text: String?, listener: (SweetAlertDialog) -> Unit) = bind(neutralButton, text, listener)

    /**
     * Can hide the cancel button again after setCancelButton or one of its other names has shown
     * it.
     */
    fun showCancelButton(show: Boolean) {
        cancelButton.isVisible = show
    }

    fun setSwitchListener(listener: (dialog: SweetAlertDialog, checked: Boolean) -> Unit) {
        onToggleListener = listener
    }

    /**
     * DialogInterface.BUTTON_POSITIVE is the confirm button, BUTTON_NEGATIVE the cancel button and
     * BUTTON_NEUTRAL the neutral one.
     */
    fun getButton(which: Int): Button = when (which) {
        DialogInterface.BUTTON_POSITIVE -> confirmButton
        DialogInterface.BUTTON_NEGATIVE -> cancelButton
        else -> neutralButton
    }

    fun dismissWithAnimation() {
        // A dialog that is not showing has nothing to fade, so it is dismissed at once.
        if (!isShowing) return dismiss()
        // Fades the whole dialog to transparent over 150 ms and only then dismisses it, so current
        // is cleared after the fade.
        root.animate().alpha(0f).setDuration(150).withEndAction { dismiss() }.start()
    }

    fun close() = dismissWithAnimation()

    fun closeDialog() = dismissWithAnimation()

    fun dismissDialog() = dismissWithAnimation()

    companion object {
        /**
         * The dialog on screen, so that the app can close it when it goes away.
         */
        var current: SweetAlertDialog? = null
    }
}
