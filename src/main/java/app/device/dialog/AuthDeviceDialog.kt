/*
 * Shows a dialog that asks for a device's password and hands the typed text to the caller's
 * callback instead of saving it. The companion keeps the last registered instance. A recreated
 * dialog with no callback of its own takes device and callback from that instance in onAttach. The
 * callback gets the password on confirm and null on cancel. It also gets null on a dismissal,
 * except while the activity is changing configuration.
 */
package app.device.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import ir.midenor.needtool.views.A3TextView
import app.attr.ViewIds
import strings.unquote
import app.ui.hideKeyboard
import app.ui.isKeyboardVisible
import utils.setSafeOnClickListener

@SuppressLint("SetTextI18n")
class AuthDeviceDialog : DialogFragment() {

    private var device: Device? = null
    /**
     * Receives the non-blank password, or null. The buttons clear it after invoking it, so
     * onDismiss does not report again.
     */
    private var callback: ((String?) -> Unit)? = null


    private fun fillFields() {
        // The title shows the device name. A null device leaves it empty.
        getView()?.findViewById<A3TextView?>(ViewIds.tvTitle)?.text = device?.name
        // The !! requires the view and the ssid label to exist when this runs from onViewCreated.
        // Otherwise it throws.
        getView()?.findViewById<A3TextView?>(ViewIds.tvSsid)!!.text = device?.ssid?.unquote().orEmpty()
        getView()?.findViewById<AppCompatTextView?>(ViewIds.tvError)?.visibility = View.INVISIBLE
    }

    /**
     * Only the key-down Enter event presses confirm and is consumed. Other events return false.
     */
    private fun onEnterKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        return if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            getView()?.findViewById<MaterialButton?>(ViewIds.btnConfirm)?.performClick()
            true
        } else false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Re-registers a dialog restored by the fragment manager; such a dialog takes device and
        // callback over from the instance it replaces.
        current()?.takeIf { it !== this && callback == null }?.let {
            device = it.device
            callback = it.callback
        }
        // Registration happens after the takeover, so the previous instance is read before it is
        // replaced.
        register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        App.log("AddDeviceDialog > onCreateView()")
        dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
        dialog?.window?.requestFeature(STYLE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(R.drawable.bg_dialogs)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) dialog?.window?.setClipToOutline(true)
        return inflater.inflate(R.layout.df_auth_device, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        if (getActivity()?.isKeyboardVisible() == true) getActivity()?.hideKeyboard()
        // During a configuration change the dialog is torn down and rebuilt. Skipping the null
        // report keeps the callback alive for the new instance to take over in onAttach.
        if (getActivity()?.isChangingConfigurations != true) callback?.invoke(null)
        super.onDismiss(dialog)
    }


    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.log("AddDeviceDialog > onViewCreated()")
        super.onViewCreated(view, savedInstanceState)

        fillFields()

        // password
        view.findViewById<TextInputEditText?>(ViewIds.etPassword)?.also {
            it.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    getView()?.findViewById<AppCompatTextView?>(ViewIds.tvError)?.visibility = View.INVISIBLE
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            it.setOnKeyListener { v, keyCode, event -> onEnterKey(v, keyCode, event) }
        }
        // default password
        view.findViewById<A3TextView?>(ViewIds.tvDefaultPassword)?.setSafeOnClickListener({
            getView()?.findViewById<TextInputEditText?>(ViewIds.etPassword)?.setText("123456789")
        })
        // cancel
        view.findViewById<MaterialButton?>(ViewIds.btnCancel)?.setSafeOnClickListener({
            App.log("AddDeviceDialog > onViewCreated() > btnCancel setSafeOnClickListener")
            callback?.invoke(null)
            callback = null
            // Allows state loss, so cancel still closes the dialog after the activity has saved
            // its state.
            dismissAllowingStateLoss()
        })
        // ok
        view.findViewById<MaterialButton?>(ViewIds.btnConfirm)?.setSafeOnClickListener({
            val password = getView()?.findViewById<TextInputEditText?>(ViewIds.etPassword)?.text?.toString().orEmpty()
            // isBlank also rejects passwords made only of whitespace. For example, "   " shows the
            // error and keeps the dialog open.
            if (password.isBlank()) {
                getView()?.findViewById<AppCompatTextView?>(ViewIds.tvError)?.visibility = View.VISIBLE
            } else {
                // The password is passed exactly as typed, with no trimming, even though blank
                // input was checked.
                callback?.invoke(password)
                callback = null
                dismissAllowingStateLoss()
            }
        })
    }

    /**
     * Adds the fragment by commit and prints any exception, for example one thrown after the
     * activity's state has been saved.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {

        /**
         * Only register changes this field. It is never cleared, so it can still point to a
         * destroyed dialog whose device and callback a later instance may adopt.
         */
        private var instance: AuthDeviceDialog? = null

        fun current(): AuthDeviceDialog? {
            return instance
        }

        /**
         * The dialog is registered as soon as it is built, so a restored copy can find it in
         * onAttach.
         */
        fun create(device: Device?, callback: ((String?) -> Unit)?): AuthDeviceDialog {
            return AuthDeviceDialog().also {
                it.device = device
                it.callback = callback
            }.also {
                register(it)
            }
        }

        fun register(dialog: AuthDeviceDialog) {
            instance = dialog
        }

    }

}
