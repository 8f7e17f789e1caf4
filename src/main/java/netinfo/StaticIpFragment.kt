/*
 * Reads the static flag and the three address fields from frg_static_ip and sends them to the
 * device's Networks endpoint as one request with CMD=3. The button stays disabled while the
 * request runs and is enabled again on either outcome, and a toast reports the result. The device
 * is looked up by deviceId on each click, so its current address is used.
 */
package netinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.net.RequestBuilder
import app.ui.showToast
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.models.DemoDevice

/**
 * The static-IP tab of NetworkAct: gives the device a fixed address on its router, or lets the
 * router assign one again, with Networks?CMD=3.
 */
class StaticIpFragment : Fragment() {
    /** The device's row id; set before the view is created. */
    var deviceId = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frg_static_ip, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnSaveStaticIp).setOnClickListener { button ->
            val device = App.database?.deviceDao?.findById(deviceId) ?: return@setOnClickListener
            // A demo device answers on the local loopback at DemoDevice.port; a real one answers
            // at its connIp.
            val url = if (device.isDemo) "http://127.0.0.1:${DemoDevice.port}/" else "http://${device.connIp}/"
            fun field(id: Int) = view.findViewById<EditText>(id).text.toString().trim()
            // Disabled until the request ends either way, so repeated taps send only one request
            // at a time.
            button.isEnabled = false
            RequestBuilder(requireContext())
                .setUrl("${url}Networks?")
                .addParam("CMD", "3")
                .addParam("static", if (view.findViewById<CheckBox>(R.id.chkStaticIp).isChecked) "1" else "0")
                .addParam("ip", field(R.id.edtStaticIp))
                .addParam("gateway", field(R.id.edtGateway))
                .addParam("subnet", field(R.id.edtSubnet))
                .send({ response ->
                    button.isEnabled = true
                    // Counts as success only when the body is exactly ok; any other answer shows
                    // the failure toast.
                    showToast(if (response == "ok") R.string.done_successfully else R.string.operation_failed)
                }, {
                    button.isEnabled = true
                    showToast(R.string.operation_failed)
                })
        }
    }
}
