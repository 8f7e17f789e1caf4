/*
 * Runs a device settings screen whose check box and admin switch send flags 0 and 1 to the device
 * over HTTP, and whose spinner changes the control type after a yes/no dialog. A check box click
 * hides the box, shows a progress bar and sends flagRequest with AuthResponseHandler. A reply
 * containing "ok" runs ConfirmDeviceAction, which reloads the device from App.database, stores the
 * flag and hides the progress bar again. "Wrong_pass" opens AuthDeviceDialog to ask for the
 * password, resends with it and saves it. Any other reply or error goes to ToggleCheckboxAction,
 * which restores the box. The device field, url and the two loading flags are state shared across
 * these handlers. newInstance puts the url and device id into the arguments so onViewCreated can
 * restore them.
 */
package app.devices.password

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import app.attr.ViewIds
import app.device.dialog.AuthDeviceDialog
import app.net.RequestBuilder
import app.ui.fadeIn
import app.ui.fadeOut
import app.ui.argumentDevice
import app.ui.getOrCreateArguments
import app.ui.keepDeviceId
import app.ui.isValidJson
import app.ui.showToast
import app.ui.toIntOrZero
import com.android.volley.VolleyError
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.switchmaterial.SwitchMaterial
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.ui.setting.device.DeviceSettingAct
import ir.midenor.needtool.views.ForceSelectableSpinner
import org.json.JSONObject

class DevicePasswordFragment : Fragment() {

    /**
     * Maps every network error to encountered_a_problem and passes it to onError. In
     * onViewCreated, onError is a ToggleCheckboxAction, so a failed send also puts the check box
     * back.
     */
    private class AuthErrorHandler(
        private val onError: (Int) -> Unit
    ) : (VolleyError) -> Unit {
        override fun invoke(p1: VolleyError) {
            onError(R.string.encountered_a_problem)
        }
    }

    private class ButtonClickOne(
        private val onClick: (MaterialButton, Int) -> Unit
    ) : (View) -> Unit {
        override fun invoke(p1: View) {
            onClick(p1 as MaterialButton, 0)
        }
    }

    private class ButtonClickTwo(
        private val onClick: (MaterialButton, Int) -> Unit
    ) : (View) -> Unit {
        override fun invoke(p1: View) {
            onClick(p1 as MaterialButton, 1)
        }
    }

    private class ButtonClickThree(
        private val onClick: (MaterialButton, Int) -> Unit
    ) : (View) -> Unit {
        override fun invoke(p1: View) {
            onClick(p1 as MaterialButton, 2)
        }
    }

    private class ButtonClickFour(
        private val onClick: (MaterialButton, Int) -> Unit
    ) : (View) -> Unit {
        override fun invoke(p1: View) {
            onClick(p1 as MaterialButton, 3)
        }
    }

    /**
     * Success step for the check box flag. Here index is the flag value, not a position: 1 when
     * the box was checked and 0 otherwise, and it is always written into flags[0].
     */
    private class ConfirmDeviceAction(
        private val fragment: DevicePasswordFragment,
        private val index: Int
    ) : () -> Unit {
        override fun invoke() {
            // Reloads by id instead of writing the held copy, so a password that
            // SetPasswordResponse has just saved is kept. A null device throws here.
            fragment.device = App.database?.deviceDao?.findById(fragment.device!!.id)
            // With null flags, the device is still saved and the toast still shown, but no flag
            // changes.
            if (fragment.device?.flags != null) {
                fragment.device!!.flags!![0] = index
            }
            App.database?.deviceDao?.update(fragment.device!!)
            // The progress bar is hidden 300 ms later through the check box's queue. If the view
            // is gone, nothing is posted, but the toast and result still run.
            fragment.view?.findViewById<MaterialCheckBox>(ViewIds.checkBox)?.postDelayed({
                fragment.hideProgress()
            }, 300)
            fragment.context?.showToast(R.string.done_successfully)
            fragment.activity?.setResult(Activity.RESULT_OK)
        }
    }

    /**
     * Failure step for the check box, called with a string resource id. checked is the state after
     * the user's click, so the box goes back to the state before it: a click that checked the box
     * leaves it unchecked.
     */
    private class ToggleCheckboxAction(
        private val fragment: DevicePasswordFragment,
        private val checked: Boolean
    ) : (Int) -> Unit {
        override fun invoke(p1: Int) {
            // If the view was destroyed, the !! throws and is swallowed, so no toast is shown
            // either.
            try {
                fragment.view?.findViewById<MaterialCheckBox>(ViewIds.checkBox)!!.isChecked = !checked
                fragment.view?.findViewById<MaterialCheckBox>(ViewIds.checkBox)?.postDelayed({
                    fragment.hideProgress()
                }, 300)
                fragment.showToast(p1)
            }
            catch (e: Throwable) {
                // ignored
            }
        }
    }

    private class CheckAuthResponseHandler(
        private val handler: Handler,
        private val timeout: ProgressTimeout,
        private val onSuccess: (Button, Int, String) -> Unit,
        private val button: MaterialButton,
        private val index: Int,
        private val fragment: DevicePasswordFragment,
        private val onError: (Int, MaterialButton) -> Unit,
        private val request: RequestBuilder
    ) : (String) -> Unit {

        private class CheckAuthError(
            private val onError: (Int, MaterialButton) -> Unit,
            private val button: MaterialButton
        ) : (VolleyError) -> Unit {
            override fun invoke(p1: VolleyError) {
                onError(R.string.operation_failed, button)
            }
        }

        private class CheckAuthResponse(
            private val fragment: DevicePasswordFragment,
            private val onSuccess: (Button, Int, String) -> Unit,
            private val button: MaterialButton,
            private val index: Int,
            private val onError: (Int, MaterialButton) -> Unit,
            private val password: String
        ) : (String) -> Unit {

            override fun invoke(p1: String) {
                try {
                    if (p1.isNotEmpty() && p1.isValidJson() && JSONObject(p1).getString("d").toIntOrZero() != 0) {
                        fragment.device = App.database?.deviceDao?.findById(fragment.device!!.id)
                        fragment.device?.password = password
                        App.database?.deviceDao?.update(fragment.device!!)

                        onSuccess(button, index, p1)
                    }
                    else if (p1.contains("Wrong_pass")) {
                        onError(R.string.incorrect_password, button)
                    }
                    else {
                        onError(R.string.operation_failed, button)
                    }
                }
                catch (e: Throwable) {
                    onError(R.string.operation_failed, button)
                }
            }
        }

        private class CheckPasswordListener(
            private val onError: (Int, MaterialButton) -> Unit,
            private val button: MaterialButton,
            private val request: RequestBuilder,
            private val fragment: DevicePasswordFragment,
            private val onSuccess: (Button, Int, String) -> Unit,
            private val index: Int
        ) : (String?) -> Unit {

            override fun invoke(p1: String?) {
                if (p1 == null) {
                    onError(R.string.passwords_do_not_match, button)
                }
                else {
                    request.addParam("pass", p1)
                    request.send(
                        CheckAuthResponse(fragment, onSuccess, button, index, onError, p1),
                        CheckAuthError(onError, button)
                    )
                }
            }
        }

        class CheckAuthErrorHandler(
            private val handler: Handler,
            private val timeout: ProgressTimeout,
            private val onError: (Int, MaterialButton) -> Unit,
            private val button: MaterialButton
        ) : (VolleyError) -> Unit {
            override fun invoke(p1: VolleyError) {
                handler.removeCallbacks(timeout)
                onError(R.string.operation_failed, button)
            }
        }

        override fun invoke(p1: String) {
            try {
                handler.removeCallbacks(timeout)
                if (p1.isNotEmpty() && p1.isValidJson() && JSONObject(p1).getString("d").toIntOrZero() != 0) {
                    onSuccess(button, index, p1)
                }
                else if (p1.contains("Wrong_pass")) {
                    fragment.showToast(R.string.incorrect_password)
                    AuthDeviceDialog.create(
                        fragment.device,
                        CheckPasswordListener(onError, button, request, fragment, onSuccess, index)
                    ).show(fragment.parentFragmentManager, "AuthDeviceDialog")
                }
                else {
                    onError(R.string.operation_failed, button)
                }
            }
            catch (e: Throwable) {
                onError(R.string.operation_failed, button)
            }
        }
    }

    private class ShowContentAction(
        private val fragment: DevicePasswordFragment
    ) : () -> Unit {
        override fun invoke() {
            fragment.view?.findViewById<LinearLayout>(ViewIds.contentLayout)?.visibility = View.VISIBLE
            fragment.view?.findViewById<AppCompatTextView>(ViewIds.messageView)?.visibility = View.GONE
        }
    }

    /**
     * Handles the first reply to a flag request. Matching is by substring, so any body containing
     * "ok" counts as success. A body containing "Wrong_pass" asks the user for the password
     * through AuthDeviceDialog and reuses the same RequestBuilder. Any other body is reported as
     * operation_failed.
     */
    private class AuthResponseHandler(
        private val onSuccess: () -> Unit,
        private val fragment: DevicePasswordFragment,
        private val onError: (Int) -> Unit,
        private val request: RequestBuilder,
        private val checked: Boolean
    ) : (String) -> Unit {

        /**
         * Receives the dialog's result. A null result is reported as passwords_do_not_match. Any
         * other value is added to the reused request as pass and sent again.
         */
        private class PasswordConfirmListener(
            private val onError: (Int) -> Unit,
            private val request: RequestBuilder,
            private val fragment: DevicePasswordFragment,
            private val checked: Boolean,
            private val onSuccess: () -> Unit
        ) : (String?) -> Unit {

            private class SetPasswordError(
                private val onError: (Int) -> Unit
            ) : (VolleyError) -> Unit {
                override fun invoke(p1: VolleyError) {
                    onError(R.string.operation_failed)
                }
            }

            /**
             * Handles the retried request. On "ok" it sets the box to the requested state, stores
             * the typed password in the database and only then calls onSuccess. onSuccess is
             * ConfirmDeviceAction, which reloads the device, so this order keeps the new password
             * when the flag is saved.
             */
            private class SetPasswordResponse(
                private val fragment: DevicePasswordFragment,
                private val checked: Boolean,
                private val onSuccess: () -> Unit,
                private val onError: (Int) -> Unit,
                private val password: String
            ) : (String) -> Unit {
                /**
                 * A second "Wrong_pass" only reports incorrect_password. It does not open the
                 * dialog again.
                 */
                override fun invoke(p1: String) {
                    try {
                        if (p1.contains("ok")) {
                            fragment.view?.findViewById<MaterialCheckBox>(ViewIds.checkBox)!!.isChecked = checked

                            fragment.device = App.database?.deviceDao?.findById(fragment.device!!.id)
                            fragment.device?.password = password
                            App.database?.deviceDao?.update(fragment.device!!)

                            onSuccess()
                        }
                        else if (p1.contains("Wrong_pass")) {
                            onError(R.string.incorrect_password)
                        }
                        else {
                            onError(R.string.operation_failed)
                        }
                    }
                    catch (e: Throwable) {
                        onError(R.string.operation_failed)
                    }
                }
            }

            override fun invoke(p1: String?) {
                if (p1 == null) {
                    onError(R.string.passwords_do_not_match)
                }
                else {
                    request.addParam("pass", p1)
                    request.send(
                        SetPasswordResponse(fragment, checked, onSuccess, onError, p1),
                        SetPasswordError(onError)
                    )
                }
            }
        }

        /**
         * Exceptions while parsing or showing the dialog are reported as encountered_a_problem,
         * not operation_failed.
         */
        override fun invoke(p1: String) {
            try {
                if (p1.contains("ok")) {
                    onSuccess()
                }
                else if (p1.contains("Wrong_pass")) {
                    fragment.showToast(R.string.incorrect_password)
                    AuthDeviceDialog.create(
                        fragment.device,
                        PasswordConfirmListener(
                            onError,
                            request,
                            fragment,
                            checked,
                            onSuccess
                        )
                    ).show(fragment.parentFragmentManager, "AuthDeviceDialog")
                }
                else {
                    onError(R.string.operation_failed)
                }
            }
            catch (e: Throwable) {
                onError(R.string.encountered_a_problem)
            }
        }
    }

    /**
     * Shows the content layout and hides the message view. onViewCreated runs it once, right away,
     * so the controls are visible from the start.
     */
    private class ShowContentOnLoad(
        private val fragment: DevicePasswordFragment
    ) : () -> Unit {
        override fun invoke() {
            fragment.view?.findViewById<LinearLayout>(ViewIds.contentLayout)?.visibility = View.VISIBLE
            fragment.view?.findViewById<AppCompatTextView>(ViewIds.messageView)?.visibility = View.GONE
        }
    }

    interface ProgressTimeout: Runnable {
        override fun run()
    }

    companion object {
        /**
         * The fields are set directly for this instance. The url and device id also go into the
         * arguments, because a fragment re-created by the system is built without these fields.
         */
        fun newInstance(parent: DeviceSettingAct, device: Device?, url: String?) = DevicePasswordFragment().also {
            it.device = device
            it.url = url
            it.getOrCreateArguments().putString("url", url)
            it.keepDeviceId(device)
        }
    }

    /**
     * Often replaced by a fresh copy from App.database before a write. The response handlers use
     * !! on it, so they need it to be non-null.
     */
    private var device: Device? = null
    internal var url: String? = null
    /**
     * While true, the spinner listener ignores selections. setSpinnerLoading sets it.
     */
    internal var spinnerLoading = false
    /**
     * While true, the admin switch listener ignores changes. setSwitchLoading sets it.
     */
    internal var switchLoading = false

    fun getDevice() = device

    fun setDevice(device: Device?) {
        this.device = device
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frg_device_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A re-created screen reads its device (looked up again) and url back from the arguments.
        if (device == null) device = argumentDevice()
        if (url == null) url = arguments?.getString("url")
        ShowContentOnLoad(this)()
        val checkBox = view.findViewById<MaterialCheckBox>(ViewIds.checkBox)
        // Checked only when flags exists, has an element 0 and that element is 1. Null flags or an
        // empty array leave the box unchecked.
        checkBox.isChecked = device?.flags?.getOrNull(0) == 1
        // A click, not a check change, so that the handlers' own isChecked writes send nothing.
        checkBox.setOnClickListener {
            // The check box has already toggled when the click listener runs, so this is the new
            // state the user asked for.
            val checked = checkBox.isChecked
            checkBox.fadeOut()
            view.findViewById<ProgressBar>(ViewIds.progressBar).fadeIn()
            val request = flagRequest(0, checked)
            val onError = ToggleCheckboxAction(this, checked)
            // The same request object goes to AuthResponseHandler so that a password retry can
            // resend it with a new pass.
            request.send(AuthResponseHandler(ConfirmDeviceAction(this, if (checked) 1 else 0), this, onError, request, checked), AuthErrorHandler(onError))
        }
        val chkAdmin = view.findViewById<SwitchMaterial>(R.id.chkAdmin)
        // Switch for flag 1, using the same all-or-nothing rule as the check box for flag 0.
        chkAdmin.isChecked = device?.flags?.getOrNull(1) == 1
        chkAdmin.setOnCheckedChangeListener { _, checked ->
            if (switchLoading) return@setOnCheckedChangeListener
            chkAdmin.fadeOut()
            view.findViewById<ProgressBar>(R.id.sw1Loading).fadeIn()
            val request = flagRequest(1, checked)
            val onError = SwitchStateUpdate(this, checked)
            request.send(SwitchAuthResponse(SwitchFlagUpdate(this, if (checked) 1 else 0), this, onError, request, checked), SwitchErrorHandler(onError))
        }
        val spinner = view.findViewById<ForceSelectableSpinner>(R.id.spinnerDevCtrlType)
        spinner.adapter = ArrayAdapter.createFromResource(view.context, R.array.ctrl_types, android.R.layout.simple_spinner_dropdown_item)
        // Clamps the stored type into the list. With three entries, a stored 5 selects 2, and a
        // null device selects 0.
        spinner.setSelection((device?.ctrlType ?: 0).coerceIn(0, spinner.count - 1))
        spinner.onItemSelectedEvenIfUnchangedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, item: View?, position: Int, id: Long) {
                // Returns early on the starting selection, on reselecting the stored type and
                // while spinnerLoading is set, so the confirm dialog opens only for a real change.
                if (spinnerLoading || position == (device?.ctrlType ?: 0)) return
                val callback = ControlTypeDialogCallback(this@DevicePasswordFragment, position)
                val dialog = AlertDialog.Builder(view.context)
                    .setTitle(R.string.configuration)
                    .setMessage(R.string.are_you_sure)
                    .setPositiveButton(R.string.yes, null)
                    .setNegativeButton(R.string.no, null)
                    .setCancelable(false)
                    .create()
                // The callback hides the buttons and keeps the dialog open while the request runs.
                dialog.setOnShowListener {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { callback(true, dialog) }
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener { callback(false, dialog) }
                }
                dialog.show()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /** Device?CMD=2 for one of the device's flags, with the stored password. */
    private fun flagRequest(index: Int, checked: Boolean) = RequestBuilder(requireContext())
        .setUrl("${url}Device?")
        .addParam("CMD", "2")
        .addParam("action", "flags")
        .addParam("index", index.toString())
        .addParam("value", if (checked) "1" else "0")
        .addParam("pass", device?.password?.trim() ?: "123456789")

    // Hides the progress bar and shows the check box again.
    private fun hideProgress() {
        view?.findViewById<ProgressBar>(ViewIds.progressBar)?.let { it.fadeOut() }
        view?.findViewById<MaterialCheckBox>(ViewIds.checkBox)?.let { it.fadeIn() }
    }
}

/**
 * Set just before the code itself changes the control-type spinner or the admin switch, so that
 * their listeners don't send that change to the device; cleared once the change has run.
 */
internal fun setSpinnerLoading(fragment: DevicePasswordFragment, loading: Boolean) {
    // The flag lasts only until the view's queue runs the posted clear. It therefore covers just
    // the changes made in the same pass: set true, then setSelection, and the clear runs after the
    // listener has already skipped. With no view, nothing is posted and the flag stays as set.
    fragment.spinnerLoading = loading
    fragment.view?.post { fragment.spinnerLoading = false }
}

/**
 * Same one-pass rule as setSpinnerLoading, but for the admin switch's listener.
 */
internal fun setSwitchLoading(fragment: DevicePasswordFragment, loading: Boolean) {
    fragment.switchLoading = loading
    fragment.view?.post { fragment.switchLoading = false }
}
