/*
 * Joins the phone to a device's own Wi-Fi access point or to one of its modems, or confirms that
 * the device can already be reached over UDP or MQTT, and reports the outcome. State that must
 * outlive a single instance sits in the companion object: the device currently selected on each
 * tab, the permission dialog flags and the password dialog and its result. connect checks a few
 * shortcut cases, then pings the device. If the ping fails, it either shows a WifiConnectDialog
 * (Android Q and later) or drives WifiManager and ConnectivityManager itself. After each step it
 * calls itself again with tried + 1 and gives up once tried reaches 4. Every result passes through
 * notifyConnectionResult, which may first send bytes to the device, then invokes the caller's
 * callback and posts the protocol on EventBus. addDeviceNetwork registers the device's network
 * ahead of time, as a network suggestion on Q and later and as a saved WifiConfiguration before
 * that.
 */
package com.brideto.utils.connection

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import com.brideto.ui.devices.GetWifiChangePermissionAct
import com.brideto.utils.sweetalert.FancyAlertDialog
import command.CommandSource
import app.device.dialog.AddDeviceDialog
import app.device.dialog.WifiConnectDialog
import org.greenrobot.eventbus.EventBus
import logging.Logger
import ly.count.android.sdk.Countly
import app.ui.base.BaseDeviceFragment
import app.connection2.AddStatus
import app.connection2.ConnectionState
import app.connection2.Protocol
import app.net.Hosts
import transport.isDeviceSsid
import wifi.normalizeSsid
import transport.pingDevice
import transport.sendBytes
import device.upgrade.DeviceUpgrade
import app.ui.TwoArgLazy
import util.connectivityManager
import app.ui.getStringRes
import util.hasWifiChangePermission
import util.isCellularConnected
import app.ui.now
import app.ui.postDelayed
import app.ui.runDelayed
import app.ui.runInBackground
import app.ui.runOnMainThread
import util.telephonyManager
import util.wifiManager
import wifi.WifiHelper
import kotlin.concurrent.thread

/**
 * Instances come only from the companion's create methods. Each one registers itself as an
 * observer of the whole process lifecycle in init, so its callbacks follow the app going to
 * foreground and background rather than a single activity.
 */
class ConnMngr private constructor(var activity: Activity?, var appContext: Context?) : LifecycleObserver {
    /**
     * TwoArgLazy receives the private constructor as its factory. The fields below live in the
     * companion, so every ConnMngr instance and every static caller shares the same values.
     */
    companion object : TwoArgLazy<ConnMngr, Activity?, Context?>(::ConnMngr) {
        /**
         * The device selected on the Devices tab. connect compares a device's ssid against it and
         * drops APP-issued attempts for a device that is no longer selected.
         */
        private var currentDevice: Device? = null
        /**
         * The same as currentDevice, for the Groups tab.
         */
        private var currentGroupDevice: Device? = null
        private var paused = false
        /**
         * Set when the user taps the cancel button of the Wi-Fi permission dialog. Nothing here
         * resets it, so from then on showWifiPermissionDialog does nothing for the rest of the
         * process.
         */
        private var permissionDeclined = false
        /**
         * Guards against stacking permission dialogs. It is cleared 3 s after either button is
         * pressed, or at once if showing the dialog throws.
         */
        private var permissionDialogShowing = false
        /**
         * The AddDeviceDialog that is open, if any. The pre-Q path of connect polls its isVisible
         * to block until the dialog closes.
         */
        private var passwordDialog:  AddDeviceDialog? = null
        /**
         * Holds -1 while the password dialog is open, 0 when the user picked a device and 1 when
         * the dialog returned null or closed without a result. connect adds it to tried when it
         * calls itself again.
         */
        private var devicePickerResult = 0
        private var stopped  = false

            /**
             * getValue may return an instance built earlier for another activity. Both fields are
             * therefore overwritten, so the returned instance works with the activity just passed
             * in.
             */
            fun createForActivity(activity: Activity?): ConnMngr {
                val connMngr = getValue(activity, activity?.applicationContext)
                connMngr.activity = activity
                connMngr.appContext = activity?.applicationContext
                return connMngr
            }

            /**
             * Same as createForActivity. The Q+ branch of connect casts the stored activity to
             * AppCompatActivity before showing its dialog.
             */
            fun createForFragmentActivity(fragmentActivity: FragmentActivity?): ConnMngr {
                val connMngr = getValue(fragmentActivity, fragmentActivity?.applicationContext)
                connMngr.activity = fragmentActivity
                connMngr.appContext = fragmentActivity?.applicationContext
                return connMngr
            }

            /**
             * True only when the app reports a Wi-Fi network and the raw SSID from getWifiSsid
             * passes isDeviceSsid. While the app is inactive, getWifiSsid hands an empty string to
             * that check.
             */
            fun isWifiConnected(context: Context?) = App.networkType == App.NetworkType.WIFI && isDeviceSsid(getWifiSsid(context))

            /**
             * Returns an empty string when the context or the TelephonyManager is missing. connect
             * compares the result with device.connName to decide whether an MQTT link over mobile
             * data is still valid.
             */
            fun getCarrierName(context: Context?) = context?.let { telephonyManager(it) }?.networkOperatorName ?: ""

            /**
             * Returns the SSID as WifiInfo gives it. Android wraps a UTF-8 name in double quotes,
             * which is why callers pass the result through normalizeSsid. The result is an empty
             * string while App.isActive is false or any link in the chain is null.
             */
            fun getWifiSsid(context: Context?) = if (App.isActive) context?.let { wifiManager(it) }?.connectionInfo?.ssid ?: "" else ""

            fun getCurrentDevice() = currentDevice

            fun getCurrentGroupDevice() = currentGroupDevice

            /**
             * Checks the scan result's capabilities string for WEP, then PSK, then EAP, and a
             * later match overrides an earlier one. For example, "[WPA2-EAP-CCMP][ESS]" gives EAP,
             * "[WPA2-PSK-CCMP]" gives PSK, and a string with none of the three gives OPEN. These
             * are the same strings that applyWifiSecurity switches on.
             */
            fun getSecurityType(result: ScanResult): String {
                var type = "OPEN"
                if (result.capabilities.contains("WEP")) {
                    type = "WEP"
                }

                if (result.capabilities.contains("PSK")) {
                    type = "PSK"
                }

                if (result.capabilities.contains("EAP")) {
                    type = "EAP"
                }

                return type
            }

            /**
             * Changing the selection while a connect is running makes that attempt's next check
             * report UNKNOWN_ERROR for APP-issued commands.
             */
            fun setCurrentDevice(currentDevice: Device?) {
                ConnMngr.currentDevice = currentDevice
            }

            fun setCurrentGroupDevice(currentGroupDevice: Device?) {
                ConnMngr.currentGroupDevice = currentGroupDevice
            }

            /**
             * Posts to the main thread, because it builds UI. It returns without showing anything
             * when there is no activity, when a dialog is already up, or when the user has
             * declined before. Confirming opens GetWifiChangePermissionAct; cancelling marks the
             * permission as declined.
             */
            fun showWifiPermissionDialog(activity: Activity?){
            runOnMainThread {
                try {
                if(activity==null) return@runOnMainThread
                if(permissionDialogShowing) return@runOnMainThread
                if(permissionDeclined) return@runOnMainThread
                // The flag is set before show(), so another call queued on the main thread sees it
                // and returns early.
                permissionDialogShowing = true

                FancyAlertDialog(activity, true, true, 3).apply {
                    setTitle(getStringRes(activity, R.string.notice))
                    setContentText(getStringRes(activity, R.string.need_wifi_change_permission))
                    setConfirmButton(getStringRes(activity, R.string.i_allow)) {
                        it.dismissWithAnimation()
                        // The flag is cleared only 3 s after dismissal, so a call made within that
                        // window is still ignored.
                        postDelayed(3000){
                            permissionDialogShowing = false
                        }
                        activity.startActivity(Intent(activity, GetWifiChangePermissionAct::class.java))
                    }
                    setCancelButton(getStringRes(activity, R.string.i_dont_give_now)) {
                        it.dismissWithAnimation()
                        postDelayed(3000){
                            permissionDialogShowing = false
                        }
                        permissionDeclined = true
                    }
                    show()
                }
                } catch (e: Throwable) {
                    permissionDialogShowing = false
                    e.printStackTrace()
                }
            }
        }

            /**
             * Opens an AddDeviceDialog for the device on the main thread unless one is already
             * visible. If the activity is not a FragmentActivity, nothing is shown and
             * devicePickerResult keeps its old value.
             */
            @SuppressLint("SetTextI18n")
            private fun showDevicePasswordDialog(activity: Activity?, device: Device?, ){
                runOnMainThread {
                       try{
                if(activity==null) return@runOnMainThread
                if(passwordDialog?.isVisible==true) return@runOnMainThread
                App.addCrashBreadcrumb("ConnMngr > showDevicePasswordDialog()")

                val fragmentManager = (activity as? FragmentActivity)?.supportFragmentManager
                if (fragmentManager != null) {
                    // Reset before the dialog is created, so the dialog's callback can tell that
                    // no result has been recorded yet.
                    devicePickerResult = -1
                    // Only the first callback counts, because later ones find devicePickerResult
                    // no longer at -1. A non-null selection gives 0 and a null one gives 1.
                    passwordDialog = AddDeviceDialog.create(device) { selected ->
                      if(devicePickerResult == -1) devicePickerResult = if(selected!=null) 0 else 1
                    }
                    passwordDialog?.show(fragmentManager, "AddDeviceDialog")
                }
            } catch ( e: Throwable) {
                e.printStackTrace()
            }
        }
            }
    }

    /**
     * Removing before adding keeps an instance from being registered twice. Lifecycle observers
     * are added and removed on the main thread, hence runOnMainThread.
     */
    init {
        runOnMainThread {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    /**
     * The process lifecycle handlers below only write the shared paused and stopped flags in the
     * companion.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        stopped = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        stopped = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        paused = true
        stopped = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        paused = false
        stopped = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        stopped = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        stopped = true
    }
    /**
     * Clears all five allowed-bitsets, then sets them for device.wifiSecurity and returns the same
     * object it mutated. A null or unrecognised value leaves every set empty. Keys are wrapped in
     * double quotes because WifiConfiguration takes an ASCII key in quoted form; for example, a
     * password abc is stored as "abc" with the quotes.
     */
    private fun applyWifiSecurity(wifiConfig: WifiConfiguration, device: Device?): WifiConfiguration {
        wifiConfig.allowedAuthAlgorithms.clear()
        wifiConfig.allowedGroupCiphers.clear()
        wifiConfig.allowedKeyManagement.clear()
        wifiConfig.allowedPairwiseCiphers.clear()

        wifiConfig.allowedProtocols.clear()

        // The branch strings match what getSecurityType produces.
        when (device?.wifiSecurity) {
            null -> {}
            "OPEN" -> {
                // Open security
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
            }
            "WEP" -> {
                // WEP Security
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
                wifiConfig.wepKeys[0] = "\"" + device?.password + "\""
            }
            "PSK" -> {
                // WPA Security
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                wifiConfig.preSharedKey = "\"" + device?.password + "\""
            }
            "EAP" -> {
                // WPA-EAP Security
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP)
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X)
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                wifiConfig.preSharedKey = "\"" + device?.password + "\""
            }
        }

        return wifiConfig
    }

    /**
     * For a B_PATROM device reaching CONNECTED while the phone is joined to a device SSID,
     * sendAccByte2 runs first. Callers pass null as device for MQTT and error results, so only UDP
     * successes that hand in the device can trigger it. The callback is then invoked, and the
     * protocol, or UNKNOWN when it is null, is posted on EventBus for subscribers that have no
     * callback.
     */
    private fun notifyConnectionResult(callback: ((connectionState: ConnectionState, preferredConn: Protocol?) -> Unit)?, connectionState: ConnectionState, preferredConn: Protocol?, device: Device?) {
        if(device?.type==DeviceType.B_PATROM && connectionState == ConnectionState.CONNECTED){
            if (isWifiConnected(activeContext())) {
                            sendAccByte2(device?.version ?: 0.0)
                        }
        }
        callback?.invoke(connectionState, preferredConn)
        EventBus.getDefault().post(preferredConn ?: Protocol.UNKNOWN)
    }

    private fun activeContext(): Context? {
        // Uses the activity unless it is destroyed, and falls back to the application context when
        // the activity is destroyed or null.
        return (if((activity?.isDestroyed == true) ) appContext else activity) ?: appContext
    }

    /**
     * Returns the first saved configuration whose quote-stripped SSID equals ssid, so ssid must be
     * passed without quotes. A null context, a null WifiManager or a null configuredNetworks list
     * lands in the outer catch and gives null. The inner catches let one faulty entry be skipped
     * without ending the scan.
     */
    private fun findExistingConfig(context: Context?, ssid: String?): WifiConfiguration? {
        return try {
            val wifiManager = wifiManager(context!!)
            val configuredNetworks = wifiManager!!.configuredNetworks!!
            try {
                for (existingConfig in configuredNetworks) {
                    try {
                        if (normalizeSsid(existingConfig.SSID) == ssid) {
                            return existingConfig
                        }
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
            null
        } catch (ex: Throwable) {
            ex.printStackTrace()
            null
        }
    }

     /**
      * Runs on a background thread. It reports ADDING first, then either ADDED or UNKNOWN_ERROR.
      * Any thrown error, including a null ssid, mac or password on Q and later, or a mac that
      * MacAddress cannot parse, ends in UNKNOWN_ERROR through the catch.
      */
     fun addDeviceNetwork( device: Device, callback: ((addState: AddStatus) -> Unit)?) {
         runInBackground {
        try {
            // Without a context no WifiManager can be reached, so the caller gets UNKNOWN_ERROR
            // before ADDING.
            if (activeContext() == null) {
                callback?.invoke(AddStatus.UNKNOWN_ERROR)
                return@runInBackground
            }

            callback?.invoke(AddStatus.ADDING)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val wifiManager = wifiManager(activeContext()!!)!!
                // The suggestion is pinned to the device's BSSID and assumes WPA2 with the stored
                // password, whatever wifiSecurity says.
                val suggestion = WifiNetworkSuggestion.Builder()
                    .setSsid(device.ssid!!)
                    .setBssid(MacAddress.fromString(device.mac!!))
                    .setWpa2Passphrase(device.password!!)
                    .setIsAppInteractionRequired(false)
                    .setIsUserInteractionRequired(false)
                    .build()
                val status = wifiManager.addNetworkSuggestions(listOf(suggestion))
                // A suggestion that is already there (the device added again) is no failure.
                if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS &&
                    status != WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE) {
                    callback?.invoke(AddStatus.UNKNOWN_ERROR)
                    return@runInBackground
                }
            } else {
                // Before Q the network is saved directly. The SSID is quoted as WifiConfiguration
                // expects, and the BSSID pins it to the device's radio.
                val config = WifiConfiguration()
                config.SSID = "\"" + device.ssid + "\""
                config.BSSID = device.mac
                config.hiddenSSID = false
                config.priority = 40
                val wifiConfig = applyWifiSecurity(config, device)
                val netId = activeContext()?.let { wifiManager(it) }?.addNetwork(wifiConfig)
                // -1 also comes back for a network that the user saved before; that one stays added.
                if (netId == -1 && activeContext()?.let { wifiManager(it) }?.configuredNetworks
                        ?.any { it.SSID == wifiConfig.SSID } != true) {
                    callback?.invoke(AddStatus.UNKNOWN_ERROR)
                    return@runInBackground
                }
                // Persists the added network in the system's saved list.
                activeContext()?.let { wifiManager(it) }?.saveConfiguration()
            }

            callback?.invoke(AddStatus.ADDED)
        } catch (ex: Throwable) {
            ex.printStackTrace()
            callback?.invoke(AddStatus.UNKNOWN_ERROR)
        }
    }}

    /**
     * tried counts how many times connect has called itself, and the chain ends once tried reaches
     * 4. justOnce suppresses those repeat calls, and retryOnFail = false ends the attempt after
     * one failed ping. The callback can receive CONNECTING before a final state, and each repeat
     * call may report again.
     */
    fun connect(device: Device?,
                tab: BaseDeviceFragment.Tab,
                tried: Int = 0,
        forceReconnect: Boolean = false,
                justOnce: Boolean = false,
                showModemDialog: Boolean = true,
                retryOnFail: Boolean = true,
        commandFrom: CommandSource = CommandSource.APP,
        callback: ((viewState: ConnectionState, preferredConn: Protocol?) -> Unit)? = null
    ) {
        Logger.debug("Me-ConnMngr", "connect(tryed: $tried, justOnce: $justOnce)")
        if((tab==BaseDeviceFragment.Tab.DEVICES && device?.ssid != currentDevice?.ssid) || (tab==BaseDeviceFragment.Tab.GROUPS && device?.ssid != currentGroupDevice?.ssid)) {
            Logger.debug("Me-ConnMngr", "connect(tryed: $tried, justOnce: $justOnce) > device != currentDevice")
        }
        // Ends the attempt with UNKNOWN_ERROR on the fourth repeat (tried 0 → 1 → 2 → 3 → 4) or
        // when an APP-issued attempt targets a device that is no longer selected on its tab.
        // updateConnType is then called with the context alone.
        if(tried>=4 ||(tab==BaseDeviceFragment.Tab.DEVICES && device?.ssid != currentDevice?.ssid && commandFrom == CommandSource.APP) || (tab==BaseDeviceFragment.Tab.GROUPS && device?.ssid != currentGroupDevice?.ssid && commandFrom == CommandSource.APP) ) {
            device?.updateConnType(activeContext())
            notifyConnectionResult(callback, ConnectionState.UNKNOWN_ERROR, null, null)
            return
        }
        // Everything else runs on a new thread, because pinging, sleeping and polling for the
        // dialog all block.
        thread {
            try {
                val deviceSsid = device?.ssid ?: ""
                val devicePass = device?.password
                val modems = device?.modems?.toMutableList() ?: arrayListOf()
                // Null modem SSIDs become empty strings, so the list keeps the same indices as
                // modems.
                val modemSsids = modems.map { it.ssid ?: "" }.toMutableList()

                Logger.debug("Me-ConnMngr", "connect() > device: $deviceSsid")

                if (activeContext() == null) {
                    device?.updateConnType(activeContext())
                    notifyConnectionResult(callback, ConnectionState.UNKNOWN_ERROR, null, null)
                    return@thread
                }

                // Quote-stripped, so it can be compared with connName and the device and modem
                // SSIDs.
                val currentSsid = normalizeSsid(getWifiSsid(activeContext()))

                Logger.debug("Me-ConnMngr", "connect() > current: $currentSsid")
                // Fast path: the device's last recorded UDP link was on this same Wi-Fi and
                // cellular is not connected, so success is reported without pinging.
                if(App.isOnline && App.networkType == App.NetworkType.WIFI && activeContext()?.let { isCellularConnected(it) } != true && device?.connName== currentSsid && device?.connType == Protocol.UDP){
                    notifyConnectionResult(callback, ConnectionState.CONNECTED, Protocol.UDP, device)
                    return@thread
                }

                // Fast path for a recorded MQTT link on the same Wi-Fi. It passes no device, so no
                // bytes are sent.
                if(App.isOnline && App.networkType == App.NetworkType.WIFI && device?.connName== currentSsid && device?.connType == Protocol.MQTT){
                    notifyConnectionResult(callback, ConnectionState.CONNECTED, Protocol.MQTT, null)
                    return@thread
                }

                // On mobile data, connName is matched against the carrier name rather than an
                // SSID.
                if(App.isOnline && App.networkType == App.NetworkType.DATA){
                    val carName = getCarrierName(activeContext())
                    if(carName == device?.connName && device?.connType == Protocol.MQTT){
                        notifyConnectionResult(callback, ConnectionState.CONNECTED, Protocol.MQTT, null)
                        return@thread
                    }
                }

                // Already joined to the device's access point or to one of its modems, and not on
                // cellular. The connection is recorded as UDP at the device's access point address.
                if (currentSsid.isNotEmpty() && activeContext()?.let { isCellularConnected(it) } != true && (currentSsid == deviceSsid || ( modems.any {
                    it.ssid == currentSsid
                }))) {
                    Logger.debug("Me-ConnMngr", "connect() > current == deviceSsid || modemSsid has current")
                    device?.updateConnType(activeContext(), Protocol.UDP, Hosts.deviceIp)
                    notifyConnectionResult(callback, ConnectionState.CONNECTED, Protocol.UDP, device)
                    return@thread
                }

                Logger.debug("Me-ConnMngr", "connect() > ping...")
                // The ping's forceReconnect argument comes from showModemDialog and whether the
                // device is a DeviceUpgrade, not from this method's forceReconnect parameter. The
                // ping result is handled on a background thread.
                activeContext()?.pingDevice(device, forceReconnect = showModemDialog && device !is DeviceUpgrade) { conn, type, ip ->
                    runInBackground {
                        Logger.debug("Me-ConnMngr", "connect() > ping() > conn: $conn  -  type: $type  -  ip :$ip")
                        // Checked again because the selected device may have changed while the
                        // ping was running.
                        if((tab==BaseDeviceFragment.Tab.DEVICES && device?.ssid != currentDevice?.ssid && commandFrom == CommandSource.APP) ||
                            tab==BaseDeviceFragment.Tab.GROUPS && device?.ssid != currentGroupDevice?.ssid && commandFrom == CommandSource.APP){
                            device?.updateConnType(activeContext())
                            notifyConnectionResult(callback, ConnectionState.UNKNOWN_ERROR, null, null)
                            return@runInBackground
                        }
                        if (conn) {
                            if (type == Protocol.UDP) {
                                // Falls back to the default device address when the ping returns
                                // no IP.
                                device?.updateConnType(activeContext(), Protocol.UDP, ip ?: Hosts.deviceIp)
                                notifyConnectionResult(callback, ConnectionState.CONNECTED, Protocol.UDP, device)
                            } else if (type == Protocol.MQTT) {
                                device?.updateConnType(activeContext(), Protocol.MQTT)
                                notifyConnectionResult(callback, ConnectionState.CONNECTED, Protocol.MQTT,null)
                            }
                        } else if (!retryOnFail) {
                            device?.updateConnType(activeContext())
                            notifyConnectionResult(callback, ConnectionState.UNKNOWN_ERROR, null, null)
                        } else if (commandFrom == CommandSource.NTFY || commandFrom == CommandSource.SYSTEM   ) {
                            device?.updateConnType(activeContext())
                            notifyConnectionResult(callback, ConnectionState.UNKNOWN_ERROR, null, null)
                        } else {
                            try {
                                // On Q and later the app does not switch Wi-Fi itself. The user
                                // picks from the modem SSIDs, with the device's SSID last, in
                                // WifiConnectDialog. CONNECTING is reported before the dialog, and
                                // from here only a failed outcome is reported.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // These two values feed only the log line. With modems [m0,
                                    // m1]: tried 0 gives m0, tried 1 gives m1, and tried 2 or more
                                    // gives the device SSID.
                                    val useModemIndex = tried <= 1 && modems.isNotEmpty()
                                    val modemIndex = if (tried >= modems.size) modems.size - 1 else (tried)
                                    Logger.debug("Me-ConnMngr", "modem: ${if (useModemIndex) modems[modemIndex].ssid.toString() else deviceSsid} @ ${if (useModemIndex) modems[modemIndex].pass else devicePass}")
                                    try {
                                        // A modem with a null SSID throws here and is reported as
                                        // UNKNOWN_ERROR by the catch below.
                                        val ssids = modems.map { it.ssid!! }.toMutableList()
                                        ssids.add(deviceSsid)
                                        val ssidArray = ssids.toTypedArray()
                                        notifyConnectionResult(callback, ConnectionState.CONNECTING, Protocol.UDP, null)
                                        val connectDialog = WifiConnectDialog.create(ssidArray, !device?.modems.isNullOrEmpty(), showModemDialog) { success ->
                                            if (!success) {
                                                notifyConnectionResult(callback, ConnectionState.UNKNOWN_ERROR, null, null)
                                            }
                                        }

                                        // When create returns null, no dialog is shown.
                                        if(connectDialog!=null) {
                                            // If the stored activity is not an AppCompatActivity,
                                            // the cast throws and the catch reports UNKNOWN_ERROR.
                                            val fragmentManager = (activity as AppCompatActivity).supportFragmentManager
                                            connectDialog.show(fragmentManager, "ConnectDialog")
                                        }
                                    } catch (ex: Throwable) {
                                        ex.printStackTrace()
                                        notifyConnectionResult(callback, ConnectionState.UNKNOWN_ERROR, null, null)
                                    }
                                    return@runInBackground
                                }

                                notifyConnectionResult(callback, ConnectionState.CONNECTING, Protocol.UDP, null)
                                // Ensures the permission prompt in onEnd appears at most once
                                // within this attempt.
                                var neededPermissionShown = false

                                val manager = activeContext()?.let { wifiManager(it) }!!
                                // Picks the SSID whose saved configuration to look up. With modems
                                // [m0, m1]: tried 0 gives m0, tried 1 gives m1 and tried 2 gives
                                // the device SSID. With only [m0] and tried 1, the index clamps to
                                // 0 and gives m0. If the chosen SSID has no saved configuration,
                                // the device SSID's configuration is tried instead.
                                val useModemIndex = tried <= 1 && modemSsids.isNotEmpty()
                                val modemIndex = if (tried >= modemSsids.size) modemSsids.size - 1 else (tried)
                                var existingConfig = findExistingConfig(activeContext(), if (useModemIndex) modemSsids[modemIndex] else deviceSsid)
                                if (existingConfig == null) {
                                    existingConfig = findExistingConfig(activeContext(), deviceSsid)
                                }

                                // Asks for the wifi change permission once when toggling wifi was slow or failed
                               fun onEnd(start: Long, end: Long, result: Boolean) {
                                    Logger.log("Me-ConnMngr", "func($start,  $end,  $result)   done: $neededPermissionShown", true)
                                    val context = activeContext()
                                    if (context != null && !hasWifiChangePermission(context) && !neededPermissionShown && (end - start > 500L || !result)
                                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        neededPermissionShown = true
                                        showWifiPermissionDialog(activity)
                                    }
                                }

                                // Turns Wi-Fi on first if it is off, and times the call so onEnd
                                // can judge how it went.
                                var nowN = now()
                                var enableWifi = true
                                if (!manager.isWifiEnabled) {
                                   Logger.log("Me-ConnMngr", "first check wifi... hey! wifi is not enable", true)
                                    enableWifi = manager.setWifiEnabled(true)
                                }
                                onEnd(nowN, now(), enableWifi)

                                Logger.log("Me-ConnMngr", "existedNetworkId of ssid: ${existingConfig?.networkId ?: "null"}", true)
                                val existingNetworkId = existingConfig?.networkId ?: -1
                                // Only a saved configuration can be enabled by network id. Without
                                // one, the code falls through to the password path below.
                                if(existingNetworkId >=0){
                                    nowN = now()
                                    val disableWifi: Boolean

                                    // If Wi-Fi is off, it is enabled. Otherwise the phone leaves
                                    // its current access point, so the device network can be
                                    // chosen instead. disableWifi carries whichever result came
                                    // back, for onEnd.
                                    if (!manager.isWifiEnabled) {
                                        Logger.log("Me-ConnMngr", "wifi is not enable", true)
                                        enableWifi = manager.setWifiEnabled(true)
                                        Logger.log("Me-ConnMngr", "enable wifi: $enableWifi", true)
                                        disableWifi = enableWifi
                                    } else {
                                        Logger.log("Me-ConnMngr", "wifi is enable", true)
                                        disableWifi = manager.disconnect()
                                        Logger.log("Me-ConnMngr", "disconnect from current access point: $disableWifi", true)
                                        enableWifi = true
                                    }
                                    onEnd(nowN, now(), disableWifi)

                                    // enableWifi is false only when turning Wi-Fi on failed. That
                                    // ends the attempt with no further repeat calls.
                                    if(!enableWifi){
                                        device?.updateConnType(activeContext())
                                        notifyConnectionResult(callback, ConnectionState.UNKNOWN_ERROR, null, null)
                                        return@runInBackground
                                    }

                                    Logger.log("Me-ConnMngr", "enableing network and waiting 500", true)
                                    // Passing true disables the other saved networks, so the
                                    // system joins this one. The call is repeated after 500 ms and
                                    // its result logged.
                                    manager.enableNetwork(existingNetworkId, true)

                                    try {
                                        Thread.sleep(500)
                                    } catch (ex: Throwable) {
                                        ex.printStackTrace()
                                    }

                                    Logger.log("Me-ConnMngr", "enableing network", true)
                                    Logger.log("Me-ConnMngr", "enabled network... connected: ${manager.enableNetwork(existingNetworkId, true)}", true)
                                    val reconnected = manager.reconnect()
                                    // Schedules five extra reconnect calls, at 0, 500, 1000, 1500
                                    // and 2000 ms.
                                    for (i in 0..4){
                                        postDelayed(i*500) {
                                            manager.reconnect()
                                        }
                                    }
                                    Logger.log("Me-ConnMngr", "reconnect: $reconnected", true)

                                    // Android 6.0 only: WifiHelper also tries to join the SSID,
                                    // with a 10 s timeout, on the main thread. If the app cannot
                                    // write system settings, the settings screen for this package
                                    // is opened and the attempt ends with NOT_FOUNDE.
                                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                                        runOnMainThread {
                                            try {
                                                WifiHelper.withContext(activeContext()!!)
                                                    ?.connectWith(existingConfig!!.SSID, "")
                                                    ?.setTimeout(10000L)
                                                    ?.onConnectionResult(null)
                                                    ?.start()
                                            } catch (ex: Throwable) {
                                                ex.printStackTrace()
                                            }
                                        }
                                        try {
                                            if (!Settings.System.canWrite(activeContext())) {
                                                val context = activeContext()
                                                if (context != null) {
                                                    val intent =  Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
                                                        // The package URI makes the settings screen open on
                                                        // this app's entry.
                                                        data = Uri.parse("package:" + activeContext()?.packageName)
                                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                    }
                                                    context.startActivity(intent)
                                                }
                                                notifyConnectionResult(callback, ConnectionState.NOT_FOUNDE, null, null)

                                                return@runInBackground
                                            }
                                        } catch (ex: Throwable) {
                                            ex.printStackTrace()
                                        }
                                    }


                                    // If Wi-Fi is off again at this point, connect calls itself
                                    // with tried + 1 (unless justOnce) and forces retryOnFail back
                                    // to true.
                                    val currentManager = activeContext()?.let { wifiManager(it) }!!
                                    if (!currentManager.isWifiEnabled) {
                                        if(!justOnce) {
                                            connect(device, tab, tried + 1, forceReconnect, false, showModemDialog, true, commandFrom, callback)
                                        }
                                        return@runInBackground
                                    }

                                    // Matches any Wi-Fi network and drops the internet
                                    // requirement, so a network without internet access still
                                    // satisfies the request.
                                    val networkRequest =  NetworkRequest.Builder()
                                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                                            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                                    Logger.log("Me-ConnMngr", "requesting network", true)
                                    // Shared by both callbacks and the 8 s timeout. Whichever of
                                    // them runs first starts the next connect, and the others skip
                                    // it.
                                    var available = false

                                    val networkCallback = object : ConnectivityManager.NetworkCallback() {
                                        // Arms accByteNeeded, so the next CONNECTED result for a
                                        // B_PATROM device sends its bytes. After 700 ms, connect
                                        // calls itself with tried + 1 and goes through the ping
                                        // again. The callback stays registered until onLost.
                                        override fun onAvailable(network: Network) {
                                            if (!available) {
                                                Logger.log("Me-ConnMngr", "NetworkCallback > onAvailable()", true)
                                                accByteNeeded = true
                                                available = true
                                                if(!justOnce) {
                                                    runDelayed(700) {
                                                        connect(device, tab, tried + 1, forceReconnect, false, showModemDialog, retryOnFail, commandFrom, callback)
                                                    }
                                                }
                                            }

                                            super.onAvailable(network)
                                        }

                                        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                                            super.onCapabilitiesChanged(network, networkCapabilities)
                                        }

                                        override fun onLosing(network: Network, maxMsToLive: Int) {
                                            Logger.log("Me-ConnMngr", "NetworkCallback > onLosing()", true)
                                            super.onLosing(network, maxMsToLive)
                                        }

                                        // runCatching covers the IllegalArgumentException that
                                        // ConnectivityManager throws when the callback is no
                                        // longer registered.
                                        override fun onLost(network: Network) {
                                            Logger.log("Me-ConnMngr", "NetworkCallback > onLost()", true)
                                            kotlin.runCatching {
                                                activeContext()?.let { connectivityManager(it) }?.unregisterNetworkCallback(this)
                                            }
                                            super.onLost(network)
                                        }

                                        // Same as onAvailable, but the repeat call comes after 500
                                        // ms and the callback unregisters itself straight away.
                                        override fun onUnavailable() {
                                            if (!available) {
                                                Logger.log("Me-ConnMngr", "NetworkCallback > onUnavailable()", true)
                                                accByteNeeded = true
                                                available = true
                                                if(!justOnce) {
                                                    runDelayed(500) {
                                                        connect(device, tab, tried + 1, forceReconnect, false, showModemDialog, retryOnFail, commandFrom, callback)
                                                    }
                                                }
                                            }

                                            kotlin.runCatching {
                                                activeContext()?.let { connectivityManager(it) }?.unregisterNetworkCallback(this)
                                            }

                                            super.onUnavailable()
                                        }
                                    }

                                    activeContext()?.let { connectivityManager(it) }?.requestNetwork(networkRequest.build(), networkCallback)

                                    // If neither callback has fired within 8 s, the request is
                                    // withdrawn and connect calls itself with tried + 1 and
                                    // retryOnFail true. The outcome of this branch is always
                                    // reported by a later repeat call of connect.
                                    if (!available) {
                                        runDelayed(8000) {
                                            if (!available) {
                                                kotlin.runCatching {
                                                    activeContext()?.let { connectivityManager(it) }?.unregisterNetworkCallback(networkCallback)
                                                }
                                                if (!justOnce) {
                                                    connect(device, tab, tried + 1, forceReconnect, false, showModemDialog, true, commandFrom, callback)
                                                }
                                            }
                                        }
                                    }

                                    return@runInBackground
                                }

                                // Reached only without a saved configuration. A device SSID with
                                // no stored password gets the password dialog; anything else ends
                                // in NOT_FOUNDE below.
                                if (devicePass.isNullOrEmpty()) {
                                    val ssid = device?.ssid
                                    if (ssid != null && isDeviceSsid(ssid)) {
                                        showDevicePasswordDialog(activity, device)
                                        // Blocks this background thread until the password dialog is closed
                                        do {
                                            Thread.sleep(1000)
                                        } while (passwordDialog?.isVisible == true)
                                        // A dialog that closed without calling back counts as
                                        // cancelled.
                                        if(devicePickerResult ==-1)  devicePickerResult = 1

                                        runInBackground {
                                            // Picking a device repeats the attempt at the same
                                            // tried value, while cancelling uses one try. For
                                            // example, cancelling at tried 2 continues at 3.
                                            connect(device, tab, tried + devicePickerResult, forceReconnect, justOnce, showModemDialog, true, commandFrom, callback)
                                        }
                                        return@runInBackground
                                    }
                                }

                                device?.updateConnType(activeContext())
                                notifyConnectionResult(callback, ConnectionState.NOT_FOUNDE, null, null)
                            } catch (ex: Throwable) {
                                ex.printStackTrace()
                                device?.updateConnType(activeContext())
                                notifyConnectionResult(callback, ConnectionState.UNKNOWN_ERROR, null, null)
                               Logger.error("Me-ConnMngr", ex, true)
                                Countly.sharedInstance().crashes().recordHandledException(ex)
                                try {
                                    // Only an exception with exactly this text leads to the
                                    // WRITE_SETTINGS request with code 897. Other exceptions end
                                    // after the report above.
                                    if (ex.message?.contains("was not granted  either of these permissions: android.permission.CHANGE_NETWORK_STATE, android.permission.WRITE_SETTINGS") == true) {
                                        // From Android 6.0 the write-settings grant is checked
                                        // through canWrite; below that, the manifest permission is
                                        // checked.
                                        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                            Settings.System.canWrite(activeContext())
                                        else  ContextCompat.checkSelfPermission(activeContext()!!, Manifest.permission.WRITE_SETTINGS)== PackageManager.PERMISSION_GRANTED
                                        if (!granted) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                                intent.data = Uri.parse("package:${activeContext()?.packageName}")
                                                activity?.startActivityForResult(intent, 897)
                                            } else {
                                                ActivityCompat.requestPermissions(
                                                    activity!!,
                                                    arrayOf(Manifest.permission.WRITE_SETTINGS),
                                                   897)
                                            }
                                            return@runInBackground
                                        }
                                    }
                                } catch (ex: Throwable) {
                                    ex.printStackTrace()
                                }
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                // Catches failures before or during the ping call, such as in reading the device
                // fields, and reports them the same way.
                ex.printStackTrace()
                device?.updateConnType(activeContext())
                notifyConnectionResult(callback, ConnectionState.UNKNOWN_ERROR, null, null)
            }
        }}

    /**
     * Sends the three bytes at most once each time accByteNeeded is armed, and only when the
     * device version is at least 3.7. For example, version 3.6 sends nothing and the flag stays
     * armed, while 3.7 with the flag set sends the bytes and clears it.
     */
    private fun sendAccByte2(d: Double) {
        if (d >= 3.7 && accByteNeeded) {
            accByteNeeded = false
            activeContext()?.let { it.sendBytes(data = listOf<Byte>(0x02, 0x04, 0x0f)) }
            Logger.debug("Me-ConnMngr", "sendAccByte()")
        }
    }

    /**
     * Armed by the network callbacks in connect and cleared by sendAccByte2. Unlike the flags in
     * the companion, it belongs to each instance.
     */
    private var accByteNeeded = false
}
