/*
 * Shows the settings screen for one stored device and talks to that device over HTTP. onCreate
 * reads the device's id and base url from the intent and loads its row; a missing row ends the
 * screen, and a demo device gets a loopback url instead. It then schedules two requests: CMD 7 to
 * Device, whose reply is kept in the companion's info and copies ApState and captive into the row,
 * and CMD 1 to Networks, whose reply is kept in extra. The buttons open child screens with the id
 * and url, and onActivityResult reloads the row or finishes when a child reports RESULT_OK.
 * Restart and factory reset send CMD 6 and CMD 5 only after a confirmation dialog. The companion's
 * canRefresh flag is false for this activity's whole life and set true again in onDestroy, which
 * also clears info and extra.
 */
package com.brideto.ui.setting

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DemoDevice
import com.brideto.ui.customviews.SettingButton
import com.brideto.ui.device_upgrade.DeviceUpgradeAct
import com.brideto.ui.setting.device.DeviceSettingAct
import com.brideto.ui.setting.network.NetworkAct
import com.brideto.ui.setting.remote.RemoteAct
import com.brideto.utils.connection.ConnMngr
import com.brideto.utils.sweetalert.StatusDialog
import ir.midenor.needtool.views.A3Toolbar
import app.location.LocationHelper
import logging.Logger
import ly.count.android.sdk.Countly
import app.modem.ModemsFragment
import app.net.RequestBuilder
import org.json.JSONObject
import app.ui.TransitionActivity
import app.ui.addToTransaction
import app.ui.getColorRes
import app.ui.getStringRes
import app.ui.runDelayed
import app.ui.runOnUi
import app.ui.setOnSafeClick
import app.ui.showToast

@SuppressLint("StaticFieldLeak", "SetTextI18n")
class SettingAct : TransitionActivity() {

    /**
     * Loaded from the database in onCreate and loaded again in onActivityResult; when either load
     * returns null the activity finishes, so code after those checks can use device!!.
     */
    var device: Device? = null
        private set
    // Context.getDeviceId() exists from API 34, so the getter takes another JVM name.
    @get:JvmName("getSettingDeviceId")
    var deviceId = 0
        private set
    private var ssid = ""
    var url = ""
        private set

    override fun screenName() = "SettingAct"
    //----------------------------------------------------------------------------------------------

    private fun refreshDevice() {
        // Both buttons show progress and are disabled while CMD 7 is pending, and both callbacks
        // below re-enable them. Each lookup is a nullable cast, so a view missing from the layout
        // is skipped.
        try {
            (findViewById<View>(R.id.btnBase) as SettingButton?)?.setProgress()
            (findViewById<View>(R.id.btnBase) as SettingButton?)?.isEnabled = false
            (findViewById<View>(R.id.btnNetwork) as SettingButton?)?.setProgress()
            (findViewById<View>(R.id.btnNetwork) as SettingButton?)?.isEnabled = false

            // The request gets up to 3 retries and a 3000 ms timeout. send takes a success handler
            // first and an error handler second.
            RequestBuilder(this)
                .setUrl("${url}Device?")
                .addParam("CMD", "7")
                .setMaxRetries(3)
                .setTimeoutMs(3000)
                .send({
                    try {
                        // The parsed reply is kept in the companion object, so every SettingAct
                        // and any other caller of getInfo() reads the same object. A body that is
                        // not JSON throws here, which skips the checks below, and the buttons are
                        // re-enabled after the catch.
                        setInfo(JSONObject(it)) // مقداردهی info

                        // devInDb!! throws when the row is missing, and the catch below then skips
                        // both checks and prints the stack trace.
                        val devInDb = App.database?.deviceDao?.findById(deviceId) // فایل دی بی دیوایس

                        // ApState
                        val dbApState = devInDb!!.apState
                        // JSONObject.getInt throws when "ApState" is missing or not a number, and
                        // that also skips the captive check. Example: stored null and a reply of 2
                        // means the row gets 2, is saved, and RESULT_OK is set.
                        val apState = getInfo()!!.getInt("ApState")
                        if (dbApState == null || dbApState != apState) {
                            devInDb.apState = getInfo()!!.getInt("ApState")
                            App.database?.deviceDao?.update(devInDb)
                            // The caller of this activity gets RESULT_OK, which tells it the
                            // stored row changed.
                            setResult(RESULT_OK)
                        }

                        // Captive
                        val dbCaptive = devInDb.captive
                        // The key is read as "capative", just as written. Stored as a Boolean: 1
                        // means true and any other number means false.
                        val captive = getInfo()!!.getInt("capative")
                        // Example: stored true and a reply of 0 gives (0 == 1) = false, which
                        // differs from true, so the row is saved with false.
                        if (dbCaptive != (captive == 1)) {
                            devInDb.captive = getInfo()!!.getInt("capative") == 1
                            App.database?.deviceDao?.update(devInDb)
                            setResult(RESULT_OK)
                        }


                    }catch (t: Throwable){
                        t.printStackTrace()
                    }

                    // This runs in its own try, after the parse and the database updates, so the
                    // buttons come back whether the block above succeeded or threw.
                    try {
                        (findViewById<View>(R.id.btnBase) as SettingButton?)?.setProgress(false)
                        (findViewById<View>(R.id.btnBase) as SettingButton?)?.isEnabled = true
                        (findViewById<View>(R.id.btnNetwork) as SettingButton?)?.setProgress(false)
                        (findViewById<View>(R.id.btnNetwork) as SettingButton?)?.isEnabled = true
                    }catch (t: Throwable){
                    }
                }, {
                    // The error path unlocks the buttons the same way as success. It leaves info
                    // as it was, so readers keep the previous reply.
                    try {
                        (findViewById<View>(R.id.btnBase) as SettingButton?)?.setProgress(false)
                        (findViewById<View>(R.id.btnBase) as SettingButton?)?.isEnabled = true
                        (findViewById<View>(R.id.btnNetwork) as SettingButton?)?.setProgress(false)
                        (findViewById<View>(R.id.btnNetwork) as SettingButton?)?.isEnabled = true
                    }catch (t: Throwable){
                    }

                    try {
                        // The toast is wrapped so that a failure here does not escape the
                        // callback.
                        showToast(this, R.string.operation_failed)
                    }catch (t: Throwable){
                        t.printStackTrace()
                    }
                })

        }catch (t: Throwable){
            // Catches failures while the buttons are changed and the request is built and sent.
            t.printStackTrace()
        }
    }
    //----------------------------------------------------------------------------------------------

    private fun requestNetworks() {
        // Only a success handler is passed, so this method has no failure handling of its own.
        // Later readers of getExtra() see the last reply that parsed.
        try {
            RequestBuilder(this)
                .setUrl("${url}Networks?")
                .addParam("CMD", "1") // Network Setting
                .setMaxRetries(3)
                .setTimeoutMs(3000)
                .send({
                    try {
                        // A body that is not JSON throws here and extra keeps its earlier value.
                        setExtra(JSONObject(it))
                    }catch (t: Throwable){
                        t.printStackTrace()
                    }
                })

        }catch (t: Throwable){
            t.printStackTrace()
        }
    }
    //----------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // The breadcrumb is recorded before super.onCreate, so a crash during creation still shows
        // this entry.
        App.addCrashBreadcrumb2("SettingAct > onCreate()")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_setting)

        // Clears canRefresh. onResume, onStart and onStop clear it again, so it stays false until
        // onDestroy sets it back to true.
        setActive(false)

        // A missing "id" extra gives 0, and the lookup below then decides whether the screen can
        // go on.
        deviceId = intent.getIntExtra("id", 0)
        ssid = intent.getStringExtra("ssid") ?: ""
        url = intent.getStringExtra("url") ?: ""

        // If the database itself is null, device is null too and the screen closes.
        device = App.database?.deviceDao?.findById(deviceId)
        if (device == null) {
            // The early return means no requests are scheduled and no click handlers are set.
            finish()
            return
        }
        if (device!!.isDemo)
            url = "http://127.0.0.1:${DemoDevice.port}/"

        //......................................................................
        runDelayed(500) {
            // get device info
            refreshDevice()
        }
        // The Networks request starts 500 ms later than the device request, so the two run one
        // after the other.
        runDelayed(1000) {
            // get device network info
            requestNetworks()
        }

        //......................................................................
        (findViewById<View>(R.id.toolbar) as A3Toolbar?)?.onNavigationClick = {
            App.addCrashBreadcrumb2("SettingAct > onCreate() > toolbar onBackClick")
            finish()
        }
        //......................................................................

        (findViewById<View>(R.id.btnBase) as SettingButton?)?.setOnSafeClick {
            // Every child screen gets the same id and url. onActivityResult ignores the request
            // code and looks only at the result code.
            App.addCrashBreadcrumb2("SettingAct > onCreate() > btnBase onClick")
            val intent = Intent(this, DeviceSettingAct::class.java)
            intent.putExtra("id", deviceId)
            intent.putExtra("url", url)
            // Request code 1999. A RESULT_OK from this child reloads the row and refreshes both
            // requests.
            startActivityForResult(intent, 1999)
        }
        (findViewById<View>(R.id.btnModem) as SettingButton?)?.setOnSafeClick {
            App.addCrashBreadcrumb2("SettingAct > onCreate() > btnModem onClick")
            // Opens the modem list as a fragment inside the act_setting container, with the four
            // transition animations. It passes the current url and device.
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(getEnterAnimRes(), getExitAnimRes(), getBackEnterAnimRes(), getBackExitAnimRes())
                .addToTransaction(R.id.act_setting, ModemsFragment.newInstance(url, device))
                .commit()
        }
        (findViewById<View>(R.id.btnNetwork) as SettingButton?)?.setOnSafeClick {
            App.addCrashBreadcrumb2("SettingAct > onCreate() > btnNetwork onClick")
            val intent = Intent(this, NetworkAct::class.java)
            intent.putExtra("id", deviceId)
            intent.putExtra("url", url)
            // Request code 2000. It is handled the same way as 1999.
            startActivityForResult(intent, 2000)
        }
        (findViewById<View>(R.id.btnRemote) as SettingButton?)?.setOnSafeClick {
            App.addCrashBreadcrumb2("SettingAct > onCreate() > btnRemote onClick")
            val intent = Intent(this, RemoteAct::class.java)
            intent.putExtra("id", deviceId)
            intent.putExtra("url", url)
            // Request code 2100. It is handled the same way as 1999.
            startActivityForResult(intent, 2100)
        }
        (findViewById<View>(R.id.btnUpgrade) as SettingButton?)?.setOnSafeClick {
            App.addCrashBreadcrumb2("SettingAct > onCreate() > btnUpgrade onClick")
            // Gets only the id, not the url. It is started without a result, so finishing it does
            // not trigger a reload here.
            val intent = Intent(this, DeviceUpgradeAct::class.java)
            intent.putExtra("id", deviceId)
            startActivity(intent)
        }
        (findViewById<View>(R.id.btnRestart) as SettingButton?)?.setOnSafeClick {
            // Shows a confirmation dialog first; nothing is sent until the user confirms.
            restartDevice()
        }
        (findViewById<View>(R.id.btnRestore) as SettingButton?)?.setOnSafeClick {
            // Shows a confirmation dialog first; the factory reset request is sent only after
            // confirmation.
            restoreDevice()
        }
    }
    //----------------------------------------------------------------------------------------------

    override fun onResume() {
        super.onResume()
        // Cleared again so that returning from a child screen keeps other screens from refreshing.
        setActive(false)

        // Creates the shared connection manager for this activity if none exists. Otherwise the
        // existing one is pointed at this activity, so it always refers to the screen in front.
        if (ConnMngr.peekValue() == null) {
            ConnMngr.createForFragmentActivity(this)
        } else {
            ConnMngr.peekValue()?.activity = this
        }
    }
    //----------------------------------------------------------------------------------------------

    override fun onDestroy() {
        Logger.log("Me-SettingAct", "onDestroy()")
        App.addCrashBreadcrumb2("SettingAct > onDestroy()")

        // Clears the shared state this screen filled: the background flag, the cached replies and
        // any open dialogs. After this, getInfo() and getExtra() return null to every caller.
        App.backgroundRestricted = false
        setInfo(null)
        setExtra(null)
        App.dismissAllDialogs()

        super.onDestroy()
        // Runs after super.onDestroy and lets the other screens refresh again.
        setActive(true)
    }
    //----------------------------------------------------------------------------------------------

    override fun onStart() {
        App.addCrashBreadcrumb2("SettingAct > onStart()")
        super.onStart()

        // Dialogs left from a previous screen are closed before this one becomes visible.
        App.dismissAllDialogs()
        setActive(false)

        App.testMode = true
        // Paired with the Countly onStop call in onStop, so analytics sees when this screen starts
        // and stops.
        Countly.sharedInstance().onStart(this)
    }
    //----------------------------------------------------------------------------------------------

    override fun onStop() {
        App.addCrashBreadcrumb2("SettingAct > onStop()")
        super.onStop()
        setActive(false)

        Countly.sharedInstance().onStop()
    }
    //----------------------------------------------------------------------------------------------

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Keeps the app-wide focus flag in step with this window.
        App.isFocused = hasFocus
    }
    //----------------------------------------------------------------------------------------------

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        App.addCrashBreadcrumb2("SettingAct > onRequestPermissionsResult()")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forwards every permission result to LocationHelper, whatever the request code.
        LocationHelper.obtain(this).onRequestPermissionsResult2(requestCode, permissions, grantResults)
    }
    //----------------------------------------------------------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        App.addCrashBreadcrumb2("SettingAct > onActivityResult()")
        super.onActivityResult(requestCode, resultCode, data)

        // LocationHelper sees every result before the resultCode check, including canceled ones.
        LocationHelper.obtain(this).onActivityResult2(requestCode, resultCode, data)

        // Any request code counts. A non-OK result is ignored, while an OK result is passed on to
        // this activity's own caller.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            // If the data or the "back" extra is missing, the value is false. When it is true, the
            // screen closes without reloading.
            val backToDevices = data?.getBooleanExtra("back", false) ?: false
            if (backToDevices)
                runOnUi {
                    finish()
                }
            else {
                // The row is read again because the child may have changed or deleted it. A
                // deleted row closes this screen.
                device = App.database?.deviceDao?.findById(deviceId)
                if (device == null) {
                    finish()
                    return
                }
                // Reloads device info at once and the network list after 1000 ms, matching the
                // order used in onCreate.
                refreshDevice()
                runDelayed(1000) {
                    requestNetworks()
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    private fun restoreDevice() {
        App.addCrashBreadcrumb2("SettingAct > restoreDevice()")

        // Each call builds a new dialog, so its confirm and cancel handlers refer only to this
        // dialog.
        val dialog = StatusDialog(this, true, 3)

        dialog.setTitle(getStringRes(R.string.factory_reset))
        dialog.setContentText(getStringRes(R.string.are_you_sure_you_want_to_reset_to_factory_settings))

        // On confirm, both buttons are hidden and a wait message is shown, so the request cannot
        // be sent twice or the dialog closed while CMD 5 is pending.
        dialog.setConfirmButton(getStringRes(R.string.yes)) {
            it.setButtonColor(getColorRes(R.color.pek))
            it.setDialogType(5)
            it.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.GONE
            it.getButton(DialogInterface.BUTTON_NEGATIVE).visibility = View.GONE
            it.setContentText(getStringRes(R.string.please_wait))

            // The address is read from the url field set in onCreate. CMD 5 is sent with at most
            // 2 retries and a 3000 ms timeout.
            RequestBuilder(this)
                .setUrl("${url}Device?")
                .addParam("CMD", "5") //restore device-> Set device to factory default
                .setMaxRetries(2)
                .setTimeoutMs(3000)
                .send({ response ->
                    if (response == "Restore_OK" || response == "restorok") {
                        //-------------------------------------------------------------------------------------------
                        fun onRestoreSucceed() {
                            // Shows success, then waits 1500 ms, closes the dialog and deletes the
                            // device row. It returns RESULT_OK with restore_device=true and
                            // finishes. If the row is already gone, device!! throws, the empty
                            // catch skips setResult and finish, and the screen stays open.
                            App.addCrashBreadcrumb2("SettingAct > onRestoreSucceed()")
                            //..................................................................
                            try {
                                dialog.setDialogType(2)
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.GONE
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.visibility = View.GONE
                                dialog.setContentText(getStringRes(R.string.factory_reset_was_successful))
                            }catch (t: Throwable){
                            }
                            //..................................................................
                            runDelayed(1500) {
                                try {
                                    dialog.dismissDialog()
                                }catch (t: Throwable){
                                }
                                try {
                                    val device = App.database?.deviceDao?.findById(deviceId)
                                    App.database?.deviceDao?.delete(device!!)
                                    val intent = Intent()
                                    intent.putExtra("restore_device", true)
                                    setResult(RESULT_OK, intent)
                                    finish()
                                }catch (t: Throwable){
                                }
                            }
                        }
                        //-------------------------------------------------------------------------------------------
                        onRestoreSucceed()
                    } else {
                        //-------------------------------------------------------------------------------------------
                        try {
                            // Any body other than the two accepted strings shows the failure text.
                            // Both buttons come back, labeled Cancel and Retry.
                            dialog.setDialogType(1)
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.VISIBLE
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.text = getString(R.string.cancel)
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.visibility = View.VISIBLE
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.text = getString(R.string.retry)
                            dialog.setContentText(getStringRes(R.string.operation_failed))
                        }catch (t: Throwable){
                        }
                        //-------------------------------------------------------------------------------------------
                    }
                }, { error ->
                    if (error.message == null) {
                        //-------------------------------------------------------------------------------------------
                        fun onRestoreSucceed() {
                            // Reached from the error handler when the error's message is null.
                            // That case follows exactly the same steps as a success reply; only an
                            // error with a message shows the failure state.
                            App.addCrashBreadcrumb2("SettingAct > onRestoreSucceed()")
                            //..................................................................
                            try {
                                dialog.setDialogType(2)
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.GONE
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.visibility = View.GONE
                                dialog.setContentText(getStringRes(R.string.factory_reset_was_successful))
                            }catch (t: Throwable){
                            }
                            //..................................................................
                            runDelayed(1500) {
                                try {
                                    dialog.dismissDialog()
                                }catch (t: Throwable){
                                }
                                try {
                                    val device = App.database?.deviceDao?.findById(deviceId)
                                    App.database?.deviceDao?.delete(device!!)
                                    val intent = Intent()
                                    intent.putExtra("restore_device", true)
                                    setResult(RESULT_OK, intent)
                                    finish()
                                }catch (t: Throwable){
                                }
                            }
                        }
                        //-------------------------------------------------------------------------------------------
                        onRestoreSucceed()
                    } else {
                        //-------------------------------------------------------------------------------------------
                        try {
                            // An error that carries a message shows the same Cancel and Retry
                            // state as a rejected reply.
                            dialog.setDialogType(1)
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.VISIBLE
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.text = getString(R.string.cancel)
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.visibility = View.VISIBLE
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.text = getString(R.string.retry)
                            dialog.setContentText(getStringRes(R.string.operation_failed))
                        }catch (t: Throwable){
                        }
                        //-------------------------------------------------------------------------------------------
                    }
                })
        }

        // Declining closes the dialog and sends nothing.
        dialog.setCancelButton(getStringRes(R.string.no)) {
            it.dismissDialog()
        }

        dialog.show()
    }
    //----------------------------------------------------------------------------------------------

    private fun restartDevice() {
        App.addCrashBreadcrumb2("SettingAct > restartDevice()")

        // Follows the same dialog flow as restoreDevice, but with CMD 6 and different texts.
        val dialog = StatusDialog(this, true, 3)

        dialog.setTitle(getStringRes(R.string.restart_device))
        dialog.setContentText(getStringRes(R.string.are_you_sure_you_want_to_restart_device))

        dialog.setConfirmButton(getStringRes(R.string.yes)) {
            it.setButtonColor(getColorRes(R.color.pek))
            it.setDialogType(5)
            it.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.GONE
            it.getButton(DialogInterface.BUTTON_NEGATIVE).visibility = View.GONE
            it.setContentText(getStringRes(R.string.please_wait))

            // The address is read from the url field. CMD 6 is sent with at most 2 retries and a
            // 3000 ms timeout.
            RequestBuilder(this)
                .setUrl("${url}Device?")
                .addParam("CMD", "6") //Restart Device
                .setMaxRetries(2)
                .setTimeoutMs(3000)
                .send({ response ->
                    if (response == "Restart_OK" || response == "restartok") {
                        //-------------------------------------------------------------------------------------------
                        fun onRestartSucceed() {
                            // After 1500 ms it closes the dialog and finishes. Unlike reset, it
                            // does not change the row or set a result, so the caller gets whatever
                            // result was set earlier, such as RESULT_OK from refreshDevice.
                            App.addCrashBreadcrumb2("SettingAct > onRestartSucceed()")
                            //..................................................................
                            try {
                                dialog.setDialogType(2)
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.visibility = View.GONE
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.GONE
                                dialog.setContentText(getStringRes(R.string.restart_was_successful))
                            }catch (t: Throwable){
                            }
                            //..................................................................
                            runDelayed(1500) {
                                try{
                                    dialog.dismissDialog()
                                }catch(t: Throwable){
                                }
                                try {
                                    finish()
                                }catch (t: Throwable){
                                }
                            }
                        }
                        //-------------------------------------------------------------------------------------------
                        onRestartSucceed()
                    } else {
                        //-------------------------------------------------------------------------------------------
                        try {
                            // Any body other than "Restart_OK" or "restartok" shows the failure
                            // text. Both buttons return as Cancel and Retry.
                            dialog.setDialogType(1)
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.VISIBLE
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.text = getString(R.string.cancel)
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.visibility = View.VISIBLE
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.text = getString(R.string.retry)
                            dialog.setContentText(getStringRes(R.string.operation_failed))
                        }catch (t: Throwable){
                        }
                        //-------------------------------------------------------------------------------------------
                    }
                }, { error ->
                    if (error.message == null) {
                        //-------------------------------------------------------------------------------------------
                        fun onRestartSucceed() {
                            // Reached from the error handler when the error's message is null;
                            // this is handled the same as a successful restart reply.
                            App.addCrashBreadcrumb2("SettingAct > onRestartSucceed()")
                            //..................................................................
                            try {
                                dialog.setDialogType(2)
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.visibility = View.GONE
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.GONE
                                dialog.setContentText(getStringRes(R.string.restart_was_successful))
                            }catch (t: Throwable){
                            }
                            //..................................................................
                            runDelayed(1500) {
                                try{
                                    dialog.dismissDialog()
                                }catch(t: Throwable){
                                }
                                try {
                                    finish()
                                }catch (t: Throwable){
                                }
                            }
                        }
                        //-------------------------------------------------------------------------------------------
                        onRestartSucceed()
                    } else {
                        //-------------------------------------------------------------------------------------------
                        try {
                            // An error with a message shows the failure state, the same as a
                            // rejected reply.
                            dialog.setDialogType(1)
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.VISIBLE
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.text = getString(R.string.cancel)
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.visibility = View.VISIBLE
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.text = getString(R.string.retry)
                            dialog.setContentText(getStringRes(R.string.operation_failed))
                        }catch (t: Throwable){
                        }
                        //-------------------------------------------------------------------------------------------
                    }
                })
        }

        dialog.setCancelButton(getStringRes(R.string.no)) {
            it.dismissDialog()
        }

        dialog.show()
    }
    //----------------------------------------------------------------------------------------------

    companion object {
        //------------------------------------------------------------------------------------------
        /**
         * False while a SettingAct exists: MainAct and the notification's network task refresh
         * only while it is true.
         */
        var canRefresh = true
        /**
         * Another name for canRefresh, as is isActive(); all three read the same flag.
         */
        val isEnabled get() = canRefresh
        //------------------------------------------------------------------------------------------
        private var info: JSONObject? = null
        /**
         * info holds the last parsed CMD 7 reply and extra the last CMD 1 reply. Both are shared
         * by every instance and caller, overwritten by each successful parse, and set to null in
         * onDestroy.
         */
        private var extra: JSONObject? = null
        //------------------------------------------------------------------------------------------

        init {
            // Runs once, when the companion is first used, and turns on AppCompat vector drawables
            // from resources for the whole process.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
        //------------------------------------------------------------------------------------------

        fun isActive() = canRefresh

        fun getInfo() = info

        fun getExtra() = extra

        /**
         * The single writer of canRefresh used by this activity's lifecycle methods.
         */
        fun setActive(active: Boolean) {
            canRefresh = active
        }

        /**
         * Replaces the shared reply. null means no device info is available.
         */
        fun setInfo(info: JSONObject?) {
            this.info = info
        }

        fun setExtra(extra: JSONObject?) {
            this.extra = extra
        }
        //------------------------------------------------------------------------------------------
    }
}
