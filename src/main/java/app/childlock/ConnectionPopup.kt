/*
 * Fills a small anchored popup with the current connection state, worked out once when the popup
 * is built. The constructor inflates the layout, sets how the window behaves, makes a long press
 * on the root layout dismiss it, and then calls updateConnectionStatus. That method reads the
 * app-wide network type and flags. For Wi-Fi it reads the SSID and looks up a stored Device by
 * DeviceConnector.ipOf of that SSID. It then picks one of several displays for the image, title
 * and subtitle views.
 */
package app.childlock

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.attr.ViewIds
import app.net.DeviceConnector
import app.popup.AnchoredPopupWindow
import app.ui.getStringRes
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.utils.connection.ConnMngr
import ir.midenor.needtool.views.A3RelativeLayout

/**
 * The title text is built by joining resource strings with device names and labels, which this
 * lint check would flag.
 */
@SuppressLint("SetTextI18n")
class ConnectionPopup(context: Context) : AnchoredPopupWindow(), PopupWindow.OnDismissListener {
    /**
     * The inflated layout is kept so updateConnectionStatus can find the image and both text views
     * by their ViewIds.
     */
    private val rootView: View

    init {
        // A null parent is passed because the popup window hosts this view, not an existing view
        // hierarchy.
        rootView = LayoutInflater.from(context).inflate(R.layout.popup_connection, null)
        contentView = rootView
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Focusable plus outside-touchable lets a tap outside the popup close it.
        isFocusable = true
        isOutsideTouchable = true
        setOnDismissListener(this)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // A value of zero turns off the show and dismiss animations.
        animationStyle = 0
        // Returning true consumes the long press, so no click is delivered after the dismiss.
        rootView.findViewById<A3RelativeLayout>(ViewIds.lytRoot).setOnLongClickListener { v ->
            this@ConnectionPopup.dismiss()
            true
        }
        // This runs only once, so the popup shows a snapshot taken at construction and is not
        // refreshed while it is open.
        updateConnectionStatus()
    }

    /**
     * Needed because the popup registers itself as its own dismiss listener in init; nothing is
     * done on dismiss.
     */
    override fun onDismiss() {}

    /**
     * Every WIFI and DATA outcome sets the image visibility, the title text, its content
     * description and the subtitle visibility. Any other network type returns early and leaves the
     * inflated layout unchanged.
     */
    private fun updateConnectionStatus() {
        val context = rootView.context
        try {
            val ssid: String
            val device: Device?
            when (App.networkType) {
                App.NetworkType.WIFI -> {
                    ssid = ConnMngr.getWifiSsid(context)
                    // An empty SSID is shown as a lost connection even though the network type is
                    // WIFI.
                    if (ssid.isEmpty()) {
                        rootView.findViewById<AppCompatImageView>(ViewIds.img).visibility = View.GONE
                        rootView.findViewById<AppCompatTextView>(ViewIds.txtTitle).text =
                            getStringRes(context, R.string.connection_lost)
                        rootView.findViewById<AppCompatTextView>(ViewIds.txtTitle).contentDescription =
                            "Connection lost"
                        rootView.findViewById<AppCompatTextView>(ViewIds.txtSubTitle).visibility = View.GONE
                        return
                    }
                    // When Wi-Fi is available and the SSID equals this exact literal, no device
                    // lookup is made and a generic connected display is shown. In the lookup path,
                    // a null database or DAO gives a null device.
                    device = if (App.isWifiAvailable && ssid == "<unknown ssid>") {
                        rootView.findViewById<AppCompatImageView>(ViewIds.img).visibility = View.VISIBLE
                        rootView.findViewById<AppCompatImageView>(ViewIds.img)
                            .setImageResource(R.drawable.ic_modem)
                        rootView.findViewById<AppCompatTextView>(ViewIds.txtTitle).text =
                            getStringRes(context, R.string.connected)
                        rootView.findViewById<AppCompatTextView>(ViewIds.txtTitle).contentDescription =
                            "Connected"
                        rootView.findViewById<AppCompatTextView>(ViewIds.txtSubTitle).visibility = View.GONE
                        return
                    } else {
                        App.database?.deviceDao?.findByIp(DeviceConnector.ipOf(ssid))
                    }
                }

                App.NetworkType.DATA -> {
                    if (App.isOnline) {
                        rootView.findViewById<AppCompatImageView>(ViewIds.img).visibility = View.VISIBLE
                        rootView.findViewById<AppCompatImageView>(ViewIds.img)
                            .setImageResource(R.drawable.ic_data)
                        rootView.findViewById<AppCompatTextView>(ViewIds.txtTitle).text =
                            getStringRes(context, R.string.mobile_data_connection)
                        rootView.findViewById<AppCompatTextView>(ViewIds.txtTitle).contentDescription =
                            "Connected to mobile data"
                    } else {
                        rootView.findViewById<AppCompatImageView>(ViewIds.img).visibility = View.GONE
                        rootView.findViewById<AppCompatTextView>(ViewIds.txtTitle).text =
                            getStringRes(context, R.string.connection_lost)
                        rootView.findViewById<AppCompatTextView>(ViewIds.txtTitle).contentDescription =
                            "Connection lost"
                    }

                    // The subtitle is hidden in both mobile data outcomes; only a matched device
                    // shows one.
                    rootView.findViewById<AppCompatTextView>(ViewIds.txtSubTitle).visibility = View.GONE

                    return
                }

                else -> return
            }

            // Reached only for WIFI with a non-empty SSID that is not the literal above. For
            // example, a device named "Hall" gives a title of the connected_to string followed by
            // "Hall", and the subtitle shows labelOf(ssid). With no match, the title ends with
            // ipOf(ssid) and the subtitle is hidden.
            if (device != null) {
                rootView.findViewById<AppCompatImageView>(ViewIds.img).visibility = View.VISIBLE
                rootView.findViewById<AppCompatImageView>(ViewIds.img)
                    .setImageResource(R.drawable.ic_pek_outline)
                rootView.findViewById<AppCompatTextView>(ViewIds.txtTitle).text =
                    "${getStringRes(context, R.string.connected_to)} ${device.name}"
                rootView.findViewById<AppCompatTextView>(ViewIds.txtTitle).contentDescription =
                    "Connected to ${device.name} ${device.ssid}"
                rootView.findViewById<AppCompatTextView>(ViewIds.txtSubTitle).visibility = View.VISIBLE
                rootView.findViewById<AppCompatTextView>(ViewIds.txtSubTitle).text =
                    DeviceConnector.labelOf(ssid)
            } else {
                rootView.findViewById<AppCompatImageView>(ViewIds.img).visibility = View.VISIBLE
                rootView.findViewById<AppCompatImageView>(ViewIds.img)
                    .setImageResource(R.drawable.ic_modem)
                rootView.findViewById<AppCompatTextView>(ViewIds.txtTitle).text =
                    "${getStringRes(context, R.string.connected_to)} ${DeviceConnector.ipOf(ssid)}"
                rootView.findViewById<AppCompatTextView>(ViewIds.txtTitle).contentDescription =
                    "Connected to ${DeviceConnector.labelOf(ssid)}"
                rootView.findViewById<AppCompatTextView>(ViewIds.txtSubTitle).visibility = View.GONE
            }

        } catch (e: Throwable) {
            // Any failure, such as from the lookup or a string lookup, is only logged. The views
            // keep whatever the earlier steps had already set.
            e.printStackTrace()
        }
    }
}
