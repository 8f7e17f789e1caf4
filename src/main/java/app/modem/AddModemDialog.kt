/*
 * Shows a form for adding a router to a device. The confirm button sends the SSID and password to
 * the device's Networks page. On an "ok" reply it adds the Modem to the stored device, calls back
 * and closes. Its settings live only in fields filled by newInstance, which also records the
 * dialog as current until it is destroyed.
 */
package app.modem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.net.RequestBuilder
import app.ui.showToast
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.db.models.Modem

/**
 * Asks for a router's name and password and saves them on the device with Networks?CMD=2. The
 * callback gets the added modem and the device's reply; the device then restarts to join it.
 */
class AddModemDialog : DialogFragment() {
    /**
     * These are set only by newInstance and not saved in a Bundle, so a dialog that the system
     * rebuilds starts with them empty.
     */
    private var title = ""
    private var ssid = ""
    private var baseUrl = ""
    private var device: Device? = null
    private var callback: ((Modem?, String?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated dialog has lost its callback, so it closes itself rather than run with empty
        // settings.
        if (callback == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.df_add_modem, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txtModemTitle).text = title
        val edtSsid = view.findViewById<EditText>(R.id.edtModemSsid)
        edtSsid.setText(ssid)
        view.findViewById<View>(R.id.btnModemCancel).setOnClickListener { dismissAllowingStateLoss() }
        view.findViewById<View>(R.id.btnModemConfirm).setOnClickListener { button ->
            val modem = Modem(edtSsid.text.toString().trim(), view.findViewById<EditText>(R.id.edtModemPass).text.toString())
            // The SSID is trimmed first, so one made only of spaces counts as empty; the password
            // may be empty.
            if (modem.ssid.isNullOrEmpty()) {
                showToast(R.string.please_enter_ssid)
                return@setOnClickListener
            }
            // Disabled while the request runs so a second tap can't send it twice; each failure
            // path enables it again.
            button.isEnabled = false
            // The page name is joined straight onto baseUrl, so a baseUrl ending in "/" gives
            // "…/Networks?", with CMD=2, ssid and pass added as parameters.
            RequestBuilder(requireContext())
                .setUrl("${baseUrl}Networks?")
                .addParam("CMD", "2")
                .addParam("ssid", modem.ssid!!)
                .addParam("pass", modem.pass!!)
                .send({ response ->
                    if (response == "ok") {
                        device?.let {
                            it.addModem(modem)
                            App.database?.deviceDao?.upsert(it)
                        }
                        callback?.invoke(modem, response)
                        dismissAllowingStateLoss()
                    } else {
                        // Any reply but "ok" counts as a failure and keeps the dialog open for
                        // another try.
                        button.isEnabled = true
                        showToast(R.string.operation_failed)
                    }
                }, {
                    button.isEnabled = true
                    showToast(R.string.operation_failed)
                })
        }
    }

    override fun onDestroy() {
        // Clears current only if it still points here, so a newer dialog created in the meantime
        // stays current.
        if (current == this) current = null
        super.onDestroy()
    }

    companion object {
        private var current: AddModemDialog? = null

        fun current() = current

        fun newInstance(title: String, ssid: String, baseUrl: String, device: Device?, callback: (Modem?, String?) -> Unit) =
            AddModemDialog().also {
                it.title = title
                it.ssid = ssid
                it.baseUrl = baseUrl
                it.device = device
                it.callback = callback
                current = it
            }
    }
}
