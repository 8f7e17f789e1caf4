/*
 * A fragment that shows a stored device's network details and lets the user change its
 * access-point mode and captive ("autoload") setting. onViewCreated loads the Device row by
 * deviceIndex and wires the views. It then starts two independent loads: a CMD=1 request whose
 * JSON reply becomes one copyable row per key, and a token request whose result fills the webhook
 * token field. AP and captive changes are sent as CMD=2 requests to the "Device?" endpoint derived
 * from serverUrl. They are written back to the database only after the device answers exactly
 * "ok".
 */
package app.netinfo

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import app.http.ApiCall
import app.http.ApiCallback
import app.http.ApiResponse
import app.net.DeviceConnector
import app.net.RequestBuilder
import app.net.getHost
import app.net.supportsAp
import app.net.supportsAutoload
import app.remote.DeviceApiHolder
import app.ui.copyTextToClipboard
import app.ui.copyToClipboard
import app.ui.dpToPxInt
import app.ui.getFragmentString
import app.ui.isRtl
import app.ui.setDebouncedClickListener
import app.ui.showMessage
import app.ui.showToast
import app.ui.toast
import com.android.volley.VolleyError
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.utils.connection.ConnMngr
import ir.midenor.needtool.views.A3RelativeLayout
import ir.midenor.needtool.views.ForceSelectableSpinner
import org.json.JSONObject

/**
 * deviceIndex and serverUrl are plain public fields. The caller must set them before the view is
 * created, because onViewCreated reads both and builds every request from them.
 */
@SuppressLint("UseRequireInsteadOfGet")
class NetInfoFragment : Fragment() {
    /**
     * Null until onViewCreated looks it up, and also null when no row matches deviceIndex. In that
     * case the AP and captive rows stay hidden and the token row is never shown.
     */
    private var device: Device? = null

    /**
     * Database id passed to deviceDao.findById, both on setup and again before each successful
     * save.
     */
    var deviceIndex = 0
    /**
     * Spinner labels from R.array.ap_states; the request sends the selected position, not the
     * label.
     */
    private var apStates: Array<String>? = null

    /**
     * Network-info endpoint used as is for CMD=1. Commands strip "Networks?" and append "Device?",
     * so "X/Networks?" becomes "X/Device?".
     */
    var serverUrl = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_setting_network_netinfo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first selection comes from setting up the spinner and must not send a request
        var isFirst = true
        // Decides which icon of the AP and token fields is shown and which side of the spinner
        // gets padding.
        val isRtl = resources.isRtl()

        // Synchronous database read on the calling thread; its result gates the views set up
        // below.
        device = App.database?.deviceDao?.findById(deviceIndex)

        // The AP row and the captive row each appear only when the device reports the matching
        // capability.
        getView()?.findViewById<RelativeLayout>(R.id.rlApState)?.visibility = if (device?.supportsAp == true) View.VISIBLE else View.GONE
        getView()?.findViewById<A3RelativeLayout>(R.id.rlCaptive)?.visibility = if (device?.supportsAutoload == true) View.VISIBLE else View.GONE

        apStates = resources.getStringArray(R.array.ap_states)
        val apAdapter: ArrayAdapter<String?> =
            ArrayAdapter<String?>(requireContext(), R.layout.itm_spn_def, apStates!!)
        apAdapter.setDropDownViewResource(R.layout.itm_spn_dd_def)

        // In RTL only the start icon shows, otherwise only the end icon.
        getView()?.findViewById<TextInputLayout>(R.id.tilApState)?.isStartIconVisible = isRtl
        getView()?.findViewById<TextInputLayout>(R.id.tilApState)?.isEndIconVisible = !isRtl

        val spnAp = getView()?.findViewById<ForceSelectableSpinner>(R.id.spnApState)
        spnAp?.adapter = apAdapter
        val spnApP = getView()?.findViewById<ForceSelectableSpinner>(R.id.spnApState)
        // Adds 20 dp on the left when RTL and on the right otherwise, keeping the vertical padding
        // unchanged.
        spnApP?.setPadding(
            if (isRtl) dpToPxInt(20) else 0, spnApP.paddingTop,
            if (!isRtl) dpToPxInt(20) else 0, spnApP.paddingBottom
        )

        // Uses the listener that fires even when the same position is picked again, so re-choosing
        // the current mode still resends it.
        spnAp?.onItemSelectedEvenIfUnchangedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                    val edtAp = getView()?.findViewById<TextInputEditText>(R.id.edtApState)
                    // Mirrors the chosen label into the visible text field on every callback,
                    // including the first.
                    edtAp?.setText(getView()?.findViewById<ForceSelectableSpinner>(R.id.spnApState)?.selectedItem as String?)

                    if (!isFirst) {
                        // A true result from DeviceConnector.check skips the request. The spinner
                        // keeps showing the new choice, and the database is not touched.
                        if (DeviceConnector.check(activity, device)) return

                        RequestBuilder(activity)
                            .setUrl(
                                serverUrl.replace("Networks?", "") + "Device?"
                            )
                            .addParam("CMD", "2")
                            .addParam("action", "AP")
                            .addParam(
                                "mode",
                                getView()?.findViewById<ForceSelectableSpinner>(R.id.spnApState)?.selectedItemPosition.toString()
                            )
                            .send({ resp: String ->
                                try {
                                    if (resp == "ok") {
                                        // Re-reads the row so only apState changes and other
                                        // stored fields keep their latest values.
                                        device = App.database?.deviceDao?.findById(deviceIndex)
                                        // Stores the spinner position, the same number sent as
                                        // "mode"; 0 if the view is gone.
                                        device?.apState =
                                            getView()?.findViewById<ForceSelectableSpinner>(R.id.spnApState)?.selectedItemPosition ?: 0

                                        App.database?.deviceDao?.update(device!!)
                                        // Tells the host activity a device setting changed. Only
                                        // the AP path sets this result.
                                        activity?.setResult(Activity.RESULT_OK)

                                        context?.toast(R.string.done_successfully)
                                    } else context?.toast(R.string.encountered_a_problem)
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                }
                            }, { _: VolleyError -> context?.toast(R.string.encountered_a_problem) })
                    }
                    // Cleared after the first callback, so every later selection sends a request.
                    isFirst = false
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {
                }
            }
        // Restores the saved mode, defaulting to position 0. This initial selection is the one
        // isFirst keeps from sending.
        spnAp?.setSelection(device?.apState ?: 0)

        // Unchecked when no device row was found.
        getView()?.findViewById<MaterialCheckBox>(R.id.chkCaptive)?.isChecked = device != null && device!!.captive
        getView()?.findViewById<A3RelativeLayout>(R.id.rlCaptive)?.setDebouncedClickListener {
            // The box is flipped before the check and the request. Both "mode" and the saved
            // captive value read this new state. A refused check or a failed request flips it
            // back.
            getView()?.findViewById<MaterialCheckBox>(R.id.chkCaptive)?.apply {
                isChecked = !isChecked
            }
            // Captures the new state; every failure branch restores !wanted, which is the state
            // before the click.
            val wanted = getView()?.findViewById<MaterialCheckBox>(R.id.chkCaptive)?.isChecked == true

            if (DeviceConnector.check(activity, device)) {
                getView()?.findViewById<MaterialCheckBox>(R.id.chkCaptive)?.isChecked = !wanted
                return@setDebouncedClickListener
            }

            RequestBuilder(activity)
                .setUrl(serverUrl.replace("Networks?", "") + "Device?")
                .addParam("CMD", "2")
                .addParam("action", "autoload")
                .addParam(
                    "mode",
                    if (getView()?.findViewById<MaterialCheckBox>(R.id.chkCaptive)?.isChecked == true) "1"
                    else "0"
                )
                .send({ resp: String ->
                    try {
                        if (resp == "ok") {
                            // Same reload-then-update pattern as the AP path, saving the checkbox
                            // state that was sent as "mode".
                            device = App.database?.deviceDao?.findById(deviceIndex)
                            device?.captive =
                                getView()?.findViewById<MaterialCheckBox>(R.id.chkCaptive)?.isChecked == true

                            App.database?.deviceDao?.update(device!!)

                            context?.toast(R.string.done_successfully)
                        } else {
                            getView()?.findViewById<MaterialCheckBox>(R.id.chkCaptive)?.isChecked = !wanted
                            context?.toast(R.string.encountered_a_problem)
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }, { _: VolleyError ->
                    getView()?.findViewById<MaterialCheckBox>(R.id.chkCaptive)?.isChecked = !wanted
                    context?.toast(R.string.encountered_a_problem)
                })
        }

        // Hidden until loadDeviceToken confirms the device has the credentials needed to ask for a
        // token.
        getView()?.findViewById<A3RelativeLayout>(R.id.rlWebhookToken)?.visibility = View.GONE
        // Start and end icons do the same copy; only one is visible, depending on layout
        // direction.
        getView()?.findViewById<TextInputLayout>(R.id.tilWebhookToken)?.setStartIconOnClickListener {
            context?.copyToClipboard(
                getView()?.findViewById<TextInputEditText>(R.id.edtWebhookToken)!!.text,
                getFragmentString(R.string.device_webhook_token),
                false
            )
            showToast(R.string.copied)
        }
        getView()?.findViewById<TextInputLayout>(R.id.tilWebhookToken)?.setEndIconOnClickListener {
            context?.copyToClipboard(
                getView()?.findViewById<TextInputEditText>(R.id.edtWebhookToken)!!.text,
                getFragmentString(R.string.device_webhook_token),
                false
            )
            showToast(R.string.copied)
        }

        getView()?.findViewById<AppCompatImageButton>(R.id.btnRetryWebhookToken)?.setDebouncedClickListener {
            // The retry button is shown only after a failed or empty token response.
            loadDeviceToken()
        }
        getView()?.findViewById<AppCompatImageButton>(R.id.btnRetryNetInfo)?.setDebouncedClickListener {
            loadNetworkInfo()
        }

        // Both loads run at once and report into separate progress and retry views.
        loadNetworkInfo()
        loadDeviceToken()
    }

    private fun loadDeviceToken() {
        // Both mqttPassword and modemsId must be non-empty. Only mqttPassword is sent, but
        // modemsId still gates the request.
        if (!device?.mqttPassword.isNullOrEmpty() && !device?.modemsId.isNullOrEmpty()) {
            getView()?.findViewById<A3RelativeLayout>(R.id.rlWebhookToken)?.visibility = View.VISIBLE
            // Both copy icons stay hidden while loading, so an empty field cannot be copied.
            getView()?.findViewById<TextInputLayout>(R.id.tilWebhookToken)?.isStartIconVisible = false
            getView()?.findViewById<TextInputLayout>(R.id.tilWebhookToken)?.isEndIconVisible = false
            getView()?.findViewById<ProgressBar>(R.id.prgWebhookToken)?.visibility = View.VISIBLE
            getView()?.findViewById<AppCompatImageButton>(R.id.btnRetryWebhookToken)?.visibility = View.GONE

            // Asynchronous call keyed by the device host and mqttPassword; the callbacks touch
            // views only through getView(), which is null once the view is destroyed.
            DeviceApiHolder.api.getToken(
                device!!.getHost(), device!!.mqttPassword!!
            ).enqueue(object : ApiCallback<JsonObject> {
                override fun onResponse(
                    call: ApiCall<JsonObject>,
                    response: ApiResponse<JsonObject>
                ) {
                    try {
                        getView()?.findViewById<ProgressBar>(R.id.prgWebhookToken)?.visibility = View.GONE

                        if (response.isSuccessful) {
                            // The token is read from the "data" field of the JSON body. A missing
                            // or empty value shows the retry button but no message.
                            val token = response.body()?.get("data")?.asString
                            if (token.isNullOrEmpty()) {
                                getView()?.findViewById<AppCompatImageButton>(R.id.btnRetryWebhookToken)?.visibility =
                                    View.VISIBLE
                            } else {
                                // Falls back to RTL when the fragment is detached and has no
                                // context.
                                val isRtl = context?.resources?.isRtl() ?: true

                                getView()?.findViewById<TextInputLayout>(R.id.tilWebhookToken)?.isStartIconVisible =
                                    isRtl
                                getView()?.findViewById<TextInputLayout>(R.id.tilWebhookToken)?.isEndIconVisible =
                                    !isRtl
                                getView()?.findViewById<TextInputEditText>(R.id.edtWebhookToken)?.setText(
                                    token
                                )
                            }
                            // Only a successful HTTP response returns here. A non-successful one,
                            // or an exception above, falls through to the shared failure handling.
                            return
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                    // Passes a blank Throwable, so the stack trace printed there carries no cause.
                    onFailure(call, Throwable())
                }

                override fun onFailure(call: ApiCall<JsonObject>, t: Throwable) {
                    try {
                        getView()?.findViewById<ProgressBar>(R.id.prgWebhookToken)?.visibility = View.GONE
                        getView()?.findViewById<AppCompatImageButton>(R.id.btnRetryWebhookToken)?.visibility =
                            View.VISIBLE

                        // Connected to Wi-Fi suggests the phone is on the device's own network, so
                        // the message asks for internet access; otherwise a generic retry toast
                        // shows.
                        if (ConnMngr.isWifiConnected(context)) showMessage(R.string.are_connected_to_device_connect_to_internet)
                        else showToast(R.string.unsuccessful_retry)

                        t.printStackTrace()
                    } catch (new_t: Throwable) {
                        new_t.printStackTrace()
                    }
                }
            })
        } else getView()?.findViewById<A3RelativeLayout>(R.id.rlWebhookToken)?.visibility = View.GONE
    }

    private fun loadNetworkInfo() {
        getView()?.findViewById<ProgressBar>(R.id.prgNetInfo)?.visibility = View.VISIBLE
        getView()?.findViewById<AppCompatImageButton>(R.id.btnRetryNetInfo)?.visibility =
            View.GONE

        // CMD=1 requests the network-info JSON, with up to 3 retries and a 2000 ms timeout per
        // attempt.
        RequestBuilder(activity)
            .setUrl(serverUrl)
            .addParam("CMD", "1")
            .setMaxRetries(3)
            .setTimeoutMs(2000)
            .send({ resp: String ->
                try {
                    getView()?.findViewById<ProgressBar>(R.id.prgNetInfo)?.visibility =
                        View.GONE
                    getView()?.findViewById<AppCompatImageButton>(R.id.btnRetryNetInfo)?.visibility =
                        View.GONE

                    // Parse errors from showNetworkInfo are caught and printed here, leaving the
                    // progress bar hidden and the retry button hidden.
                    showNetworkInfo(resp)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }, { obj: VolleyError ->
                try {
                    getView()?.findViewById<ProgressBar>(R.id.prgNetInfo)?.visibility =
                        View.GONE
                    getView()?.findViewById<AppCompatImageButton>(R.id.btnRetryNetInfo)?.visibility =
                        View.VISIBLE
                    // On failure the retry button reappears so loadNetworkInfo can be called
                    // again.
                    showToast(R.string.unsuccessful_retry)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                obj.printStackTrace()
            })
    }

    /**
     * Null replies draw nothing. The JSONObject constructor throws on malformed text, and that
     * error reaches the caller's catch.
     */
    private fun showNetworkInfo(resp: String?) {
        if (resp == null) return

        JSONObject(resp.trim()).apply {
            // One row per top-level key, in the iteration order of keys(). Rows are appended to
            // llNetInfo, which is never cleared here.
            keys().forEach { key ->
                try {
                    // Inflated against llNetInfo with attachToRoot false so its layout params
                    // apply; it is added explicitly below.
                    LayoutInflater.from(this@NetInfoFragment.context).inflate(
                        R.layout.itm_netinfo_info,
                        getView()?.findViewById<LinearLayout>(R.id.llNetInfo),
                        false
                    ).apply {
                        // Tapping a row copies only its value text, not the key.
                        setOnClickListener {
                            this@NetInfoFragment.context?.copyTextToClipboard(
                                it.findViewById<TextView>(R.id.txtInfoValue).text.toString(),
                                getFragmentString(R.string.device_information),
                                false
                            )
                            showToast(R.string.copied)
                        }
                        findViewById<AppCompatTextView>(R.id.txtInfoTitle)!!.text = key
                        // getString here is the JSONObject's, returning the value for this key as
                        // text.
                        findViewById<TextView>(R.id.txtInfoValue)!!.text = getString(key)
                        getView()?.findViewById<LinearLayout>(R.id.llNetInfo)?.addView(this)
                    }
                } catch (e: NullPointerException) {
                    // Only NullPointerException is caught per row, such as a missing view id or a
                    // detached fragment; other errors stop the loop.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Only calls the base class; pending callbacks rely on getView() returning null after this.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
