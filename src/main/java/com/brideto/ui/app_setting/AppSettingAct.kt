/*
 * Settings screen that loads stored preferences into its controls and writes each user change back
 * to AppPrefs. It also opens system battery screens, runs a data export and import through the
 * system document picker, wipes app data and switches the MQTT connection type. onCreate installs
 * every listener first and then calls init(), which sets the controls from stored values; the
 * ignore* flags stop those programmatic updates from being handled as user changes. Export and
 * import launch the picker with request codes 2001 and 2002, which onActivityResult routes to
 * onExportResult and onImportResult. Those do the file I/O on the IO dispatcher and report through
 * a progress bar and status icon that a delayed runnable later hides.
 */
package com.brideto.ui.app_setting

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.lifecycleScope

import app.batteryopt.NotifyHelper
import app.childlock.ChildLockDialog
import app.connection.AppPrefs
import app.connection.ConnectionDebugDialog
import app.data.observeData
import app.mqtt.MqttClient
import app.mqtt.MqttManager
import app.net.BackupLinks
import app.net.ConnectionChecker
import network.formatSsid
import app.ui.TransitionActivity
import app.ui.currentLocale
import app.ui.getColor
import app.ui.getPowerManager
import app.ui.getStringRes
import app.ui.openPreferences
import app.ui.postDelayed
import app.ui.postDelayedAction
import app.ui.removeCallbacks
import app.ui.setClickListener
import app.ui.showToast
import app.ui.toColorStateList

import com.google.firebase.messaging.FirebaseMessaging
import com.brideto.App
import com.brideto.R
import events.AppEvent
import com.brideto.utils.AppRestarter
import com.brideto.utils.ProcessRestarter
import com.brideto.utils.battery.BatteryOptimizer
import com.brideto.utils.connection.mqtt.MqttOwner
import com.brideto.utils.sweetalert.SweetAlertDialog

import ir.midenor.needtool.views.A3RelativeLayout
import ir.midenor.needtool.views.A3Toolbar

import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ly.count.android.sdk.Countly

import nl.bryanderidder.themedtogglebuttongroup.ThemedToggleButtonGroup

import org.greenrobot.eventbus.EventBus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Most state lives in AppPrefs and the app database; the only instance state is the language index
 * and the one-shot flags below.
 */
@SuppressLint("SetTextI18n")
class AppSettingAct : TransitionActivity() {

    /**
     * While true, the next onItemSelected only records the position and clears the flag instead of
     * changing language. It is raised before every programmatic selection, and it starts true so
     * the spinner's first reported selection is absorbed too.
     */
    private var ignoreSpinnerEvent = true
    /**
     * Last accepted spinner position, used to roll the spinner back when an unavailable language
     * is picked.
     */
    private var selectedLanguageIndex = 0
    /**
     * Each of these three flags makes its switch handler swallow exactly one callback and reset
     * the flag. Raise the flag just before setting isChecked from code.
     */
    private var ignoreChildLockSwitch = true
    private var ignoreBackgroundSwitch = true
    private var ignoreAutoUpdateSwitch = true
    /**
     * Also returned as the screen name for the TransitionActivity base.
     */
    private var tag = "AppSettingAct"

    override fun screenName(): String = tag

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2001) onExportResult(resultCode, data)
        else if (requestCode == 2002) onImportResult(resultCode, data)
    }

    /**
     * setContentView must come before the findViewById calls. init() runs last, after every
     * listener is installed, which is why it raises the ignore flags around its own updates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        App.log("AppSettingAct > onCreate()")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_navmenu_setting)

        // Toolbar
        findViewById<A3Toolbar>(R.id.toolbar)?.onNavigationClick = { onBackPressed() }

        // Language
        val spinnerArr = arrayOf(
            "\u0641\u0627\u0631\u0633\u06cc",
            "English",
            "\u0639\u0631\u0628\u06cc",
            "Espa\u00f1ol",
        )
        val adapter = ArrayAdapter(this, R.layout.itm_spinner_dropdown, spinnerArr)
        adapter.setDropDownViewResource(R.layout.itm_spinner)
        findViewById<Spinner>(R.id.spnrLanguage)?.adapter = adapter
        findViewById<Spinner>(R.id.spnrLanguage)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Swallows a callback caused by code rather than the user, keeping its position as
                // the rollback target.
                if (ignoreSpinnerEvent) {
                    selectedLanguageIndex = position
                    ignoreSpinnerEvent = false
                    return
                }
                // Only positions 0 and 1 are accepted. For example, picking position 3 shows a
                // toast and reselects the previous index, with the flag raised so that reselection
                // is not handled as a new pick.
                val isAvailableLang = position in 0..1
                if (!isAvailableLang) {
                    showToast(this@AppSettingAct, R.string.this_feature_unavailable_and_willbe_added_soon)
                    ignoreSpinnerEvent = true
                    findViewById<Spinner>(R.id.spnrLanguage)?.setSelection(selectedLanguageIndex)
                } else {
                    selectedLanguageIndex = position
                    // Position 0 stores "fa" and position 1 stores Locale.US.language ("en"). The
                    // stored value is then passed to AppRestarter, this screen is finished, and
                    // LOCALE_CHANGED is posted on EventBus for any subscribers.
                    AppPrefs.get(this@AppSettingAct).appLang = if (position == 0) "fa" else Locale.US.language
                    AppRestarter.getInstance().restart(this@AppSettingAct, AppPrefs.peek()!!.appLang)
                    finish()
                    EventBus.getDefault().post(AppEvent.LOCALE_CHANGED)
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        // Childlock
        findViewById<SwitchCompat>(R.id.swtChildLock)?.setOnCheckedChangeListener { _, isChecked -> onChildLockChanged(isChecked) }

        // UpdateChecker
        findViewById<A3RelativeLayout>(R.id.rlUpdateChecker)?.setOnClickListener { onCheckUpdateClicked(it) }

        // Clear-data
        findViewById<A3RelativeLayout>(R.id.rlClearAppData)?.setOnClickListener { onClearDataClicked(it) }

        // Background notification
        findViewById<SwitchCompat>(R.id.swtBackgroundNotification)?.setOnCheckedChangeListener { _, isChecked -> onBackgroundSwitchChanged(isChecked) }

        // Battery opt
        findViewById<A3RelativeLayout>(R.id.rlBatteryOpt)?.setClickListener {
            // On API 23 and later this asks the system to exempt this package from battery
            // optimization; on older versions the click does nothing.
            try {
                // Request user to ignore optimization and assign app to "not-optimized" list
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ContextCompat.startActivity(this, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply { data = Uri.parse("package:$packageName") }, null)
            } catch (t: Throwable) {
                t.printStackTrace()
                // The fallback is chosen by matching the exception message. When no activity
                // handles the direct request, it opens the general battery-optimization settings
                // list instead.
                if (t.message?.lowercase(Locale.ROOT)?.contains("no activity found to handle intent") == true) try {
                    ContextCompat.startActivity(this, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), null)
                } catch (t: Throwable) { t.printStackTrace() }
            }
        }
        // Opens the battery settings through BatteryOptimizer only while it still reports that the
        // prompt should be shown. Any error is just logged.
        findViewById<A3RelativeLayout>(R.id.rlAutoStart)?.setClickListener {
            try {
                val batteryOptimizer = BatteryOptimizer.getInstance()
                if (batteryOptimizer.shouldShowBatteryPrompt(this, true)) batteryOptimizer.openBatterySettings(this)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
        // Opens the external web page with a plain ACTION_VIEW intent.
        findViewById<A3RelativeLayout>(R.id.rlDontKillMyApp)?.setClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/"))) }

        // Data Export/Import
        findViewById<A3RelativeLayout>(R.id.rlExportData)?.setClickListener {
            try {
                // Cancels a hide still pending from an earlier export, so that old 3 s timer
                // cannot hide the icon during this run.
                removeCallbacks(hideExportIconRunnable)
                findViewById<ProgressBar>(R.id.prgExportDataProcess)?.setVisibility(View.VISIBLE)
                findViewById<AppCompatImageView>(R.id.imgvExportData)?.setVisibility(View.INVISIBLE)
                // Locale.US keeps the digits ASCII whatever the app language is. The time part
                // uses hyphens, giving names like "BrideTo Export yyyy-MM-dd_HH-mm-ss.pek" with
                // no colons.
                val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
                // ACTION_CREATE_DOCUMENT lets the user choose the save location and suggests the
                // timestamped title. EXTRA_INITIAL_URI is only added on API 26 and later, and the
                // result comes back with code 2001.
                startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pek").putExtra(Intent.EXTRA_TITLE, "BrideTo Export $timestamp.pek")
                    .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) putExtra(DocumentsContract.EXTRA_INITIAL_URI, "") }, 2001)
            } catch (t: Throwable) {
                // If the picker cannot be started, the same error icon is shown as for a cancelled
                // export.
                exportFailureCallback()
                t.printStackTrace()
            }
        }
        findViewById<A3RelativeLayout>(R.id.rlImportData)?.setClickListener {
            try {
                // Cancels a pending hide from an earlier import for the same reason as the export
                // row.
                removeCallbacks(hideImportIconRunnable)
                findViewById<ProgressBar>(R.id.prgImportDataProcess)?.setVisibility(View.VISIBLE)
                findViewById<AppCompatImageView>(R.id.imgvImportData)?.setVisibility(View.INVISIBLE)
                // Any MIME type may be picked; the result comes back with code 2002.
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) putExtra(DocumentsContract.EXTRA_INITIAL_URI, "") }, 2002)
            } catch (t: Throwable) {
                importFailureCallback()
                t.printStackTrace()
            }
        }

        // Auto-update
        findViewById<SwitchCompat>(R.id.swtAutoUpdate)?.setOnCheckedChangeListener { _, isChecked -> onAutoUpdateChanged(isChecked) }

        // Advanced settings
        findViewById<A3RelativeLayout>(R.id.btnAdvancedSettings)!!.setClickListener {
            // The advanced section is only ever revealed here, never hidden again.
            findViewById<LinearLayout>(R.id.linrAdvancedSettings)!!.visibility = View.VISIBLE
        }

        // Connection Type
        findViewById<ThemedToggleButtonGroup>(R.id.tbgConnectionType)!!.setOnSelectListener {
            // Maps buttons to stored codes: TCP is 1, SSL is 2, WSS is 4, and any other button
            // (the default one) is 0. init() uses the reverse mapping, so the two must be kept in
            // step.
            val selectedConnectionType = when (it.id) {
                R.id.tbConnectionTypeTcp -> 1
                R.id.tbConnectionTypeSsl -> 2
                R.id.tbConnectionTypeWss -> 4
                else -> 0
            }

            val curConnectionType = AppPrefs.get(this).connectionType
            // Only a real change writes the preference and disconnects the clients; reselecting
            // the current type does nothing.
            if (curConnectionType != selectedConnectionType) {
                AppPrefs.get(this).connectionType = selectedConnectionType

                // Disconnect from all brokers
                MqttManager.get(this).clients?.let { clients ->
                    val iterator = clients.keys()
                    // Walks every key of MqttManager's clients and disconnects each entry. The
                    // clients object is fetched again for each key.
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        (MqttManager.get(this).clients?.opt(key) as MqttClient?)?.disconnect()
                    }
                }
            }
        }

        // Connection Debugger
        findViewById<A3RelativeLayout>(R.id.rlMqttDebug)?.setClickListener {
            // getOrCreate may return null, and in that case nothing is shown.
            ConnectionDebugDialog.getOrCreate()?.show(supportFragmentManager, "MqttDebugDialog")
        }

        init()
    }

    override fun onDestroy() {
        // Dismisses the dialogs App tracks before the activity is torn down.
        App.dismissAllDialogs()
        super.onDestroy()
    }

    override fun onResume() {
        App.log("AppSettingAct > onResume()")
        super.onResume()
        // Re-checked on every resume because the user may have granted the exemption in the system
        // screen opened above. The row stays visible only on API 23+ while the package is not
        // exempt; a null power manager counts as not needing it.
        findViewById<A3RelativeLayout>(R.id.rlBatteryOpt)?.also {
            val needOpt = run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getPowerManager(this)?.isIgnoringBatteryOptimizations(packageName)?.not() == true
                else false
            }
            it.visibility = if (needOpt) View.VISIBLE else View.GONE
        }

        // The auto-start row follows the same BatteryOptimizer check that its click handler uses.
        findViewById<A3RelativeLayout>(R.id.rlAutoStart)?.visibility = if (BatteryOptimizer.getInstance().shouldShowBatteryPrompt(this@AppSettingAct, true)) View.VISIBLE else View.GONE
    }

    override fun onStart() {
        App.log("AppSettingAct > onStart()")
        super.onStart()
        // The Countly session start here is paired with the stop in onStop.
        Countly.sharedInstance().onStart(this)
    }

    override fun onStop() {
        App.log("AppSettingAct > onStop()")
        super.onStop()
        Countly.sharedInstance().onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Keeps the process-wide focus flag in App in step with this window.
        App.isFocused = hasFocus
    }

    /**
     * Decides the switch outcome from two preferences: whether child lock is enabled and whether
     * it is fully active. Some branches reset the switch from code.
     */
    private fun onChildLockChanged(isChecked: Boolean) {
        if (ignoreChildLockSwitch) {
            ignoreChildLockSwitch = false
            return
        }

        val isChildLockEnabledInPrefs = AppPrefs.get(this).isChildLockEnabled
        val isActive = AppPrefs.get(this).isChildLockFullyActive

        // When the lock is fully active, turning it on is refused by clearing the switch, and
        // turning it off requires the DISABLE dialog.
        if (isActive) {
            if (isChecked) {
                findViewById<SwitchCompat>(R.id.swtChildLock)?.isChecked = false
            } else {
                ChildLockDialog.createInstance(ChildLockDialog.Mode.DISABLE) { success ->
                    if (!success) {
                        // A failed unlock puts the switch back on, with the flag raised so
                        // restoring it does not reopen the dialog.
                        ignoreChildLockSwitch = true
                        findViewById<SwitchCompat>(R.id.swtChildLock)?.isChecked = true
                    }
                }?.show(supportFragmentManager, "ChildLockDialog")
            }
            return
        }

        // Enabled but not fully active: turning it off only clears the stored flag, and turning it
        // on is reverted.
        if (isChildLockEnabledInPrefs) {
            if (isChecked) {
                findViewById<SwitchCompat>(R.id.swtChildLock)?.isChecked = false
            } else {
                AppPrefs.get(this).isChildLockEnabled = false
            }
        } else {
            if (isChecked) {
                // Not enabled: turning it on opens the LOCK dialog.
                ChildLockDialog.createInstance(ChildLockDialog.Mode.LOCK) { success ->
                    if (success) {
                        // In LOCK mode success means that no lock was set: the switch is cleared
                        // without running this handler again.
                        ignoreChildLockSwitch = true
                        findViewById<SwitchCompat>(R.id.swtChildLock)?.isChecked = false
                    }
                }?.show(supportFragmentManager, "ChildLockDialog")
            } else {
                findViewById<SwitchCompat>(R.id.swtChildLock)?.isChecked = true
            }
        }
    }

    /**
     * The callback's pair decides the toast: (false, null) reports the app is up to date, and
     * (null, error) reports a connection failure. Other combinations, such as true, show nothing
     * here.
     */
    private fun onCheckUpdateClicked(@Suppress("unused") view: View) {
        val updateChecker = ConnectionChecker()
        updateChecker.checkUpdate(this) { isUpdated, error ->
            if (isUpdated == false && error == null) {
                showToast(this, R.string.congrats_app_is_update)
            } else if (isUpdated == null && error != null) {
                showToast(this, R.string.failed_check_internet)
            }
        }
    }

    private fun onClearDataClicked(@Suppress("unused") view: View) {
        // The confirm button runs clearAppData with this same dialog, so the dialog can switch to
        // a waiting state instead of closing.
        val dialog = SweetAlertDialog(this, true, 3)
        dialog.setTitle(getStringRes(this, R.string.restore))
        dialog.contentText = getStringRes(this, R.string.dyw_clear_app_data)
        dialog.setConfirmButton(getStringRes(this, R.string.yes)) { sd -> clearAppData(dialog, sd) }
        dialog.setCancelButton(getStringRes(this, R.string.no)) { dialog.dismissWithAnimation() }
        dialog.show()
    }

    private fun clearAppData(dialog: SweetAlertDialog, @Suppress("unused") sd: SweetAlertDialog) {
        // Firebase: subscribe to the no-devices topic and unsubscribe from the device topics
        App.database?.deviceDao?.devices?.forEachIndexed { index, device ->
            try {
                FirebaseMessaging.getInstance().apply {
                    subscribeToTopic("without_devices")
                    unsubscribeFromTopic("have_${index + 1}_devices")
                    unsubscribeFromTopic("morethan_${index + 1}_devices")
                    unsubscribeFromTopic(formatSsid(device.ssid!!))
                    unsubscribeFromTopic(formatSsid(device.ssid!!))
                    unsubscribeFromTopic(device.type!!.group!!.typeName!!)
                    unsubscribeFromTopic(device.type!!.typeName!!)
                    unsubscribeFromTopic("${device.type?.group?.typeName}__v_${device.version}")
                    unsubscribeFromTopic("${device.type?.typeName}__v_${device.version}")
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        // Delete local db
        App.database?.deviceDao?.run { deleteList(devices) }

        // Delete shared-prefs
        openPreferences(this, "MQTT").edit().clear().apply()
        openPreferences(this, "PEK").edit().clear().apply()
        openPreferences(this, "Main").edit().clear().apply()
        openPreferences(this, "Update").edit().clear().apply()

        // Also clears MQTT state through MqttOwner.
        MqttOwner(this).clear()

        // Turns the dialog into a non-cancellable waiting state. -1 and -2 are the positive and
        // negative button ids in DialogInterface, so both buttons are hidden.
        dialog.apply {
            setCancelable(false)
            getButton(-1).visibility = View.GONE
            getButton(-2).visibility = View.GONE
            setColor(getColor(this@AppSettingAct, R.color.pek))
            changeAlertType(5)
            contentText = getStringRes(this@AppSettingAct, R.string.please_wait)
        }
        // The process restart comes last, after the database, preferences and MQTT state have been
        // cleared.
        ProcessRestarter.restart(this)
    }

    /**
     * After the one-shot skip, stores the choice and then shows or hides the control notification
     * to match.
     */
    private fun onBackgroundSwitchChanged(isChecked: Boolean) {
        if (ignoreBackgroundSwitch) {
            ignoreBackgroundSwitch = false
            return
        }

        AppPrefs.get(this).showControlNotification = isChecked
        if (isChecked) NotifyHelper.show2(this) else NotifyHelper.hide2(this)
    }

    /**
     * The auto-update switch is stored under showCyclicTimer.
     */
    private fun onAutoUpdateChanged(isChecked: Boolean) {
        if (ignoreAutoUpdateSwitch) {
            ignoreAutoUpdateSwitch = false
            return
        }
        AppPrefs.get(this).showCyclicTimer = isChecked
    }

    /**
     * After 500 ms, swaps the spinner for a red error icon. The hide is scheduled 3000 ms from the
     * same call, so the icon stays visible for about 2.5 s.
     */
    private fun exportFailureCallback() {
        try {
            postDelayed(hideExportIconRunnable, 3000)
            postDelayedAction(500) {
                try {
                    findViewById<ProgressBar>(R.id.prgExportDataProcess)?.visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.imgvExportData)?.visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.imgvExportData)?.setImageResource(R.drawable.ic_error_black_24dp)
                    ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.imgvExportData)!!, getColor(this, R.color.red_error).toColorStateList())
                } catch (t: Throwable) { t.printStackTrace() }
            }
        } catch (t: Throwable) { t.printStackTrace() }
    }
    /**
     * Kept as a field so that each later click can cancel this exact instance with
     * removeCallbacks.
     */
    private val hideExportIconRunnable = Runnable {
        hideExportIcon()
    }
    private fun hideExportIcon() {
        findViewById<AppCompatImageView>(R.id.imgvExportData)?.visibility = View.INVISIBLE
    }

    /**
     * A non-OK result, such as a cancelled picker, goes straight to the failure display.
     */
    private fun onExportResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            exportFailureCallback()
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Opens the chosen document in "w" mode. A null Intent or Uri throws here and is
                // caught below as a failure.
                val descriptor = contentResolver.openFileDescriptor(data!!.data!!, "w")!!
                // The use blocks close the writer first and then the descriptor, even when writing
                // throws.
                descriptor.use {
                    val writer = FileOutputStream(descriptor.fileDescriptor).bufferedWriter(Charsets.UTF_8)
                    writer.use {
                        writer.write(BackupLinks.exportData())
                        writer.flush()
                    }
                }
                postDelayed(hideExportIconRunnable, 3000)
                // The icon update is posted rather than done directly, because this code runs on
                // the IO dispatcher.
                postDelayedAction(500) {
                    try {
                        findViewById<ProgressBar>(R.id.prgExportDataProcess)?.visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.imgvExportData)?.visibility = View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.imgvExportData)?.setImageResource(R.drawable.ic_check_black_24dp)
                        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.imgvExportData)!!, getColor(this@AppSettingAct, R.color.green_complete).toColorStateList())
                    } catch (t: Throwable) {
                        exportFailureCallback()
                        t.printStackTrace()
                    }
                }
            } catch (t: Throwable) {
                exportFailureCallback()
                t.printStackTrace()
            }
        }
    }

    /**
     * Same timing as the export failure path: the red icon appears at 500 ms and is hidden at 3000
     * ms.
     */
    private fun importFailureCallback() {
        try {
            postDelayed(hideImportIconRunnable, 3000)
            postDelayedAction(500) {
                try {
                    findViewById<ProgressBar>(R.id.prgImportDataProcess)?.visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.imgvImportData)?.visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.imgvImportData)?.setImageResource(R.drawable.ic_error_black_24dp)
                    ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.imgvImportData)!!, getColor(this, R.color.red_error).toColorStateList())
                } catch (t: Throwable) { t.printStackTrace() }
            }
        } catch (t: Throwable) { t.printStackTrace() }
    }
    /**
     * Kept as a field so a new import can cancel its pending hide.
     */
    private val hideImportIconRunnable = Runnable {
        hideImportIcon()
    }
    private fun hideImportIcon() {
        findViewById<AppCompatImageView>(R.id.imgvImportData)?.visibility = View.INVISIBLE
    }

    private fun onImportResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            importFailureCallback()
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Reads the whole document into memory as UTF-8 text before handing it over. Any
                // read or import error takes the failure path.
                val text = BufferedInputStream(contentResolver.openInputStream(data!!.data!!))
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                BackupLinks.importData(text)
                postDelayed(hideImportIconRunnable, 3000)
                postDelayedAction(500) {
                    try {
                        findViewById<ProgressBar>(R.id.prgImportDataProcess)?.visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.imgvImportData)?.visibility = View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.imgvImportData)?.setImageResource(R.drawable.ic_check_black_24dp)
                        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.imgvImportData)!!, getColor(this@AppSettingAct, R.color.green_complete).toColorStateList())
                        // After a successful import, the check icon is shown and the screen then
                        // closes.
                        onBackPressed()
                    } catch (t: Throwable) { t.printStackTrace() }
                }
            } catch (t: Throwable) {
                importFailureCallback()
                t.printStackTrace()
            }
        }
    }

    /**
     * Sets every control from stored state. Each switch update is wrapped in its ignore flag,
     * because a listener is already installed.
     */
    private fun init() {
        // Load language
        val curLocale = resources.currentLocale().language
        // The current locale picks the spinner position: "fa" selects 0, and any language
        // containing "en" selects 1. Other languages leave the spinner where it is, with the flag
        // raised.
        if (curLocale == "fa") {
            ignoreSpinnerEvent = true
            findViewById<Spinner>(R.id.spnrLanguage)?.setSelection(0)
        } else {
            val langCode = resources.currentLocale().language
            if (langCode.contains("en")) {
                ignoreSpinnerEvent = true
                findViewById<Spinner>(R.id.spnrLanguage)?.setSelection(1)
            } else {
                ignoreSpinnerEvent = true
            }
        }

        // Load childlock
        ignoreChildLockSwitch = true
        // The switch reflects only the enabled flag, not whether the lock is fully active.
        val isChildLockEnabled = AppPrefs.get(this).isChildLockEnabled
        findViewById<SwitchCompat>(R.id.swtChildLock)?.isChecked = isChildLockEnabled
        ignoreChildLockSwitch = false

        // Load background
        ignoreBackgroundSwitch = true
        val showBackNot = AppPrefs.get(this).showControlNotification
        findViewById<SwitchCompat>(R.id.swtBackgroundNotification)?.isChecked = showBackNot
        ignoreBackgroundSwitch = false

        // Load battery
        findViewById<A3RelativeLayout>(R.id.rlBatteryOpt)?.also {
            // Same visibility rule for the battery row as in onResume.
            val needOpt = run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getPowerManager(this)!!.isIgnoringBatteryOptimizations(packageName).not()
                else false
            }
            it.visibility = if (needOpt) View.VISIBLE else View.GONE
        }

        // Load data
        App.database?.deviceDao?.observeDevices()?.observeData(this) { devices ->
            val haveDevice = (devices?.filter { !it.isDemo }?.size ?: 0) > 0
            if (haveDevice) findViewById<A3RelativeLayout>(R.id.rlExportData)?.visibility = View.VISIBLE
        }
        findViewById<A3RelativeLayout>(R.id.rlImportData)?.visibility = View.VISIBLE

        // Load opt-auto-update
        ignoreAutoUpdateSwitch = true
        findViewById<SwitchCompat>(R.id.swtAutoUpdate)?.isChecked = AppPrefs.get(this).showCyclicTimer
        ignoreAutoUpdateSwitch = false

        // Load connection-type
        findViewById<ThemedToggleButtonGroup>(R.id.tbgConnectionType)!!.selectButton(
            when (AppPrefs.get(this).connectionType) {
                1 -> R.id.tbConnectionTypeTcp
                2 -> R.id.tbConnectionTypeSsl
                4 -> R.id.tbConnectionTypeWss
                else -> R.id.tbConnectionTypeDefault
            }
        )

        // show app-version
        try {
            // Shows versionName; any lookup error is only logged.
            packageManager.getPackageInfo(packageName, 0)?.let { packageInfo ->
                findViewById<AppCompatTextView>(R.id.txtAppVersion)?.text = packageInfo.versionName
            }
        } catch (t: Throwable) { t.printStackTrace() }
    }

    companion object {
        init {
            // Runs once when the class is loaded, so vector drawable support is enabled before any
            // instance inflates its layout.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
