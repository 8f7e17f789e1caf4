/*
 * Shows a dialog that takes a password for a given Device, stores it on that device, asks ConnMngr
 * to add the device's network and upserts the device into the local database when the reported
 * status is ADDED. create() sets the device and callback and registers the dialog as the
 * companion's current instance. onAttach registers it again, and onDestroy clears the slot only
 * while it still holds this dialog. The callback gets the device on confirm and null on cancel or
 * dismissal. Each button clears the callback after answering, so the dismissal that follows does
 * not report a second time.
 */
package app.device.dialog

import android.annotation.SuppressLint
import android.app.Activity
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
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import com.brideto.utils.connection.ConnMngr
import app.connection2.AddStatus
import ir.midenor.needtool.views.A3TextView
import app.attr.ViewIds
import strings.unquote
import app.ui.hideKeyboard
import app.ui.isKeyboardVisible
import app.ui.postDelayed
import utils.setSafeOnClickListener

@SuppressLint("SetTextI18n")
class AddDeviceDialog : DialogFragment() {

    /**
     * Device may be null. The fields then show empty or default text, and addDevice2 returns
     * without doing anything.
     */
    private var device: Device? = null
    /**
     * Caller's result hook. Both buttons set it to null after invoking it, so onDismiss's null
     * report only fires when the dialog closes some other way.
     */
    private var callback: ((Device?) -> Unit)? = null


    /**
     * Only the ADDED status writes the device to the database. Every other status is ignored. The
     * confirm handler invokes its own callback right after this call returns, whatever the status
     * turns out to be.
     */
    @SuppressLint("MissingPermission")
    private fun addDevice2(activity: Activity?, device: Device?) {
        App.log("AddDeviceDialog > addDevice()")
        if (device == null) return

        ConnMngr.createForActivity(activity).addDeviceNetwork(device) { addStatus ->
            when(addStatus) {
                AddStatus.ADDED -> {
                    App.database?.deviceDao?.upsert(device)
                }
                else -> {}
            }
        }
    }


    private fun fillFields() {
        // DeviceType is derived from the device, so the title follows its type and not its name.
        getView()?.findViewById<A3TextView?>(ViewIds.tvTitle)?.text = DeviceType.fromDevice(device).knownName(context)
        // A null ssid gives an empty field instead of the text "null".
        getView()?.findViewById<TextInputEditText?>(ViewIds.etSsid)?.setText(device?.ssid?.unquote().orEmpty())
        // The error label is INVISIBLE, so it keeps its layout space. The progress bar is GONE and
        // takes no space.
        getView()?.findViewById<AppCompatTextView?>(ViewIds.tvError)?.visibility = View.INVISIBLE
        getView()?.findViewById<ProgressBar?>(ViewIds.progress)?.visibility = View.GONE
        // prefill the default password shortly after the view is shown
        postDelayed(500) {
            // The view may already be destroyed 500 ms later. getView() then yields null and the
            // write is skipped, and any throw is caught and printed.
            try {
                getView()?.findViewById<TextInputEditText?>(ViewIds.etPassword)?.setText("123456789")
            } catch (e: Throwable) { e.printStackTrace() }
        }
    }

    /**
     * Only the key-down Enter event clicks confirm and is consumed. The key-up and all other keys
     * fall through to the field's default handling.
     */
    private fun onEnterKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        return if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            getView()?.findViewById<MaterialButton?>(ViewIds.btnConfirm)?.performClick()
            true
        } else false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering on attach also covers dialogs that are not built through create(), such as
        // ones restored by the fragment manager.
        register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        App.log("AddDeviceDialog > onCreateView()")
        // The window is set up before the layout is inflated. requestFeature has to run before the
        // dialog's content is set.
        dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
        dialog?.window?.requestFeature(STYLE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(R.drawable.bg_dialogs)
        // setClipToOutline needs API 22, so older devices skip clipping to the rounded background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) dialog?.window?.setClipToOutline(true)
        return inflater.inflate(R.layout.df_add_device, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Identity check: a newer dialog registered after this one keeps its slot.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Any dismissal reports null through the callback if one is still set.
        if (getActivity()?.isKeyboardVisible() == true) getActivity()?.hideKeyboard()
        callback?.invoke(null)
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
                    // Editing the password hides the error again after a rejected confirm.
                    getView()?.findViewById<AppCompatTextView?>(ViewIds.tvError)?.visibility = View.INVISIBLE
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            it.setOnKeyListener { v, keyCode, event -> onEnterKey(v, keyCode, event) }
        }
        // default password
        view.findViewById<AppCompatTextView?>(ViewIds.tvDefaultPassword)?.setSafeOnClickListener({
            getView()?.findViewById<TextInputEditText?>(ViewIds.etPassword)?.setText("123456789")
        })
        // cancel
        view.findViewById<MaterialButton?>(ViewIds.btnCancel)?.setSafeOnClickListener({
            App.log("AddDeviceDialog > onViewCreated() > btnCancel setSafeOnClickListener")
            context?.hideKeyboard(view)
            callback?.invoke(null)
            callback = null
            dismiss()
        })
        // set
        view.findViewById<MaterialButton?>(ViewIds.btnConfirm)?.setSafeOnClickListener({
            App.log("AddDeviceDialog > onViewCreated() > btnConfirm setSafeOnClickListener")
            context?.hideKeyboard(view)
            // A missing view or field gives an empty password, which is then rejected below.
            val password = getView()?.findViewById<TextInputEditText?>(ViewIds.etPassword)?.getText()?.toString() ?: ""
            // Only an empty string is rejected here. A password made only of spaces passes.
            if (password.isEmpty()) {
                getView()?.findViewById<AppCompatTextView?>(ViewIds.tvError)?.visibility = View.VISIBLE
                return@setSafeOnClickListener
            }
            // The password is written into the shared Device object before the network request, so
            // the caller's callback receives the same object with the password set.
            device?.password = password
            addDevice2(getActivity(), device)
            callback?.invoke(device)
            callback = null
            dismiss()
        })
    }

    /**
     * Uses commit instead of the base show(). The exception that commit throws once state is saved
     * is caught and printed, so the dialog is then simply not shown.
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
         * Holds only the most recently created or attached dialog and is cleared when that dialog is destroyed.
         */
        private var instance: AddDeviceDialog? = null

        /**
         * Returns the last registered dialog, or null after that dialog is destroyed.
         */
        fun current(): AddDeviceDialog? {
            return instance
        }

        /**
         * Registering on creation makes current() return the new dialog even before it is
         * attached.
         */
        fun create(device: Device?, callback: ((Device?) -> Unit)?): AddDeviceDialog {
            return AddDeviceDialog().also {
                it.device = device
                it.callback = callback
            }.also {
                register(it)
            }
        }

        fun register(dialog: AddDeviceDialog) {
            instance = dialog
        }

    }

}
