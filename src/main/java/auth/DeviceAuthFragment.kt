/*
 * Changes a device's password over HTTP with the current and new password and, when the device
 * accepts, stores the new password on the database record. newInstance sets the device and url as
 * fields and also in the arguments, and onViewCreated falls back to the arguments when the fields
 * are empty after recreation. The save button is disabled while a request is running and
 * re-enabled by both callbacks.
 */
package auth

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.net.RequestBuilder
import app.ui.argumentDevice
import app.ui.getOrCreateArguments
import app.ui.keepDeviceId
import app.ui.showToast
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.ui.setting.device.DeviceSettingAct

/**
 * The password tab of DeviceSettingAct: changes the device's password with Device?CMD=2, which
 * the device refuses with "Wrong_pass" when the current password is wrong.
 */
class DeviceAuthFragment : Fragment() {
    companion object {
        /**
         * The url is kept both as a field and in the arguments; keepDeviceId records the device so
         * that argumentDevice can find it again.
         */
        fun newInstance(parent: DeviceSettingAct, device: Device?, url: String?) = DeviceAuthFragment().also {
            it.device = device
            it.url = url
            it.getOrCreateArguments().putString("url", url)
            it.keepDeviceId(device)
        }
    }

    private var device: Device? = null
    private var url: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frg_device_auth, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A screen re-created by the system reads its device (looked up again) and url back from the arguments.
        if (device == null) device = argumentDevice()
        // Only fills url when it is empty, so a value set by newInstance wins over the arguments.
        if (url == null) url = arguments?.getString("url")
        view.findViewById<View>(R.id.btnSavePassword).setOnClickListener {
            // The fields are read when the button is clicked, not when the view is created, so the
            // request uses what the user typed last.
            val current = view.findViewById<EditText>(R.id.etCurrentPassword).text.toString()
            val password = view.findViewById<EditText>(R.id.etNewPassword).text.toString()
            // Only the new password is checked here, for being empty or unconfirmed; whether the
            // current one is right is left to the device.
            if (password.isEmpty() || password != view.findViewById<EditText>(R.id.etConfirmPassword).text.toString()) {
                showToast(R.string.passwords_do_not_match)
                return@setOnClickListener
            }
            // Disabling the button blocks a second request until a reply or error arrives, and
            // both callbacks turn it back on.
            it.isEnabled = false
            RequestBuilder(requireContext())
                .setUrl("${url}Device?")
                .addParam("CMD", "2")
                .addParam("action", "password")
                .addParam("pass", current)
                .addParam("new_pass", password)
                .send({ response ->
                    it.isEnabled = true
                    // Wrong_pass is tested first, so a reply that contains both markers counts as
                    // refused.
                    when {
                        response.contains("Wrong_pass") -> showToast(R.string.incorrect_password)
                        response.contains("ok") -> {
                            // The record is read again by id, and an absent device looks up id 0;
                            // if nothing is found, nothing is stored, yet success is still shown.
                            App.database?.deviceDao?.findById(device?.id ?: 0)?.let { d ->
                                d.password = password
                                App.database?.deviceDao?.update(d)
                            }
                            // RESULT_OK tells whoever started the settings activity that the
                            // device changed.
                            activity?.setResult(Activity.RESULT_OK)
                            showToast(R.string.done_successfully)
                        }
                        else -> showToast(R.string.operation_failed)
                    }
                }, { _ ->
                    it.isEnabled = true
                    // A failed request is reported with the same message as a reply that has
                    // neither marker.
                    showToast(R.string.operation_failed)
                })
        }
    }
}
