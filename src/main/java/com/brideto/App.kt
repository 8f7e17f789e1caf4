/*
 * Sets up process-wide services once in onCreate, then follows the whole process moving between
 * foreground and background as a ProcessLifecycleOwner observer. onCreate picks and applies the
 * app language and wraps the crash handler. It then starts Countly and the Firebase topic
 * subscriptions, prepares notification channels and builds the Room database. After that it starts
 * CleanUpDevices in the background and registers the screen and battery receivers. The lifecycle
 * callbacks log, add Countly breadcrumbs, keep AppState and isFocused in step with the foreground
 * state, and sync AppPrefs. The companion holds shared flags and the database, plus helpers for
 * fonts, breadcrumbs and closing open dialogs.
 */
package com.brideto

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room

import app.ui.timerdialog.TimerAlarmDialog

import base.BaseApplication

import app.jalvibex.JalviBexDialog

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.brideto.data.local.db.DB
import com.brideto.notification.NotifyService
import com.brideto.utils.sweetalert.SweetAlertDialog

import app.connection.AppPrefs
import app.connection.ConnectionDebugDialog

import app.net.ConnectionChecker

import ui.timer.cyclic.CyclicTimerDialog

import app.device.dialog.AddDeviceDialog
import app.device.dialog.AuthDeviceDialog
import app.device.dialog.TwoStepActionDialog
import app.device.dialog.WifiConnectDialog

import app.childlock.BatchResultsDialog
import app.childlock.ChildLockDialog
import app.childlock.DebugDialog

import events.EventBusIndex

import iconselector.IconSelectorDialog

import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import app.power.LearnChannelDialog

import app.ui.LocaleHelper

import logging.Logger

import ly.count.android.sdk.Countly
import ly.count.android.sdk.CountlyConfig

import app.modem.AddModemDialog

import options.OptionsBottomSheet

import org.greenrobot.eventbus.EventBus

import app.dialog.temperature.AddTemperatureDialog

import ui.timerdialog.TimerDialogFragment

import app.update.UpdateAppDialog

import device.upgrade.UpgradeTypeDialog

import app.ui.AppState
import app.ui.TypefaceProvider
import app.ui.getLocale
import util.getNotificationManager
import app.ui.getPowerManager
import util.getVersionInfo
import app.ui.now
import app.ui.openPreferences
import app.ui.readString
import util.readStringOrDefault
import app.ui.runDelayed
import app.ui.runInBackground

class App : BaseApplication() , DefaultLifecycleObserver {

    /**
     * Kind of connection kept in networkType, which starts as WIFI until other code sets it.
     */
    enum class NetworkType {
        WIFI ,
        DATA
    }

    /**
     * Passes straight to the DefaultLifecycleObserver default, which does nothing; all setup
     * happens in the no-argument onCreate below.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // The breadcrumb is added first, so it is recorded even if a later step throws; it is
        // dropped while Countly is not initialized.
        addCrashBreadcrumb("App > onDestroy()")
        val copyFile : String = "Me-App"
        "onDestroy()".run { Logger.log(copyFile , this) }
        AppPrefs.getInstance(this).sync()
        super.onDestroy(owner)
        AppState.instance.updateForeground(false)
    }

    /**
     * The Application memory callbacks only log and defer to the superclass; nothing is released
     * here.
     */
    override fun onLowMemory() {
        val copyFile : String = "Me-App"
        "onLowMemory()".run { Logger.log(copyFile , this) }
        super.onLowMemory()
    }

    /**
     * Pause and resume only leave breadcrumbs and log lines; the foreground state changes in
     * onStart and onStop instead.
     */
    override fun onPause(owner: LifecycleOwner) {
        addCrashBreadcrumb("App > onPause()")
        super.onPause(owner)
        val copyFile : String = "Me-App"
        "onPause()".run { Logger.log(copyFile , this) }
    }

    override fun onResume(owner: LifecycleOwner) {
        addCrashBreadcrumb("App > onResume()")
        super.onResume(owner)
        val copyFile : String = "Me-App"
        "onResume()".run { Logger.log(copyFile , this) }
    }

    override fun onStart(owner: LifecycleOwner) {
        addCrashBreadcrumb("App > onStart()")
        // AppState and isFocused are set together here and cleared together in onStop, so the two
        // stay in step.
        AppState.instance.updateForeground(true)
        isFocused = true
        super.onStart(owner)
        val copyFile : String = "Me-App"
        "onStart()".run { Logger.log(copyFile , this) }
    }

    override fun onStop(owner: LifecycleOwner) {
        addCrashBreadcrumb("App > onStop()")
        // Clears the same two flags that onStart sets.
        AppState.instance.updateForeground(false)
        isFocused = false
        // Preferences are synced on every move to the background, because the process may be
        // killed there without another callback. An unlocked child lock comes back on.
        AppPrefs.getInstance(this).activateChildLock()
        AppPrefs.getInstance(this).sync()
        super.onStop(owner)
        val copyFile : String = "Me-App"
        "onStop()".run { Logger.log(copyFile , this) }
    }

    /**
     * Only logs; Android does not call onTerminate on production devices.
     */
    override fun onTerminate() {
        val copyFile : String = "Me-App"
        "onTerminate()".run { Logger.log(copyFile , this) }
        super.onTerminate()
    }

    /**
     * The level is only handed to the superclass and is not part of the log line.
     */
    override fun onTrimMemory(
        level : Int
    ) {
        val copyFile : String = "Me-App"
        "onTrimMemory()".run { Logger.log(copyFile , this) }
        super.onTrimMemory(level)
    }

    override fun onCreate() {
        super<BaseApplication>.onCreate()
        val copyFile : String = "Me-App"
        "onCreate()   isPowerSaveMode=${getPowerManager(this)?.isPowerSaveMode}".run { Logger.log(copyFile , this) }
        // The process counts as in the foreground from creation, before the first onStart arrives.
        AppState.instance.updateForeground(true)
        AppPrefs.getInstance(this).sync()
        // firstOpenTs is overwritten with now() on every process start, so it holds the time of
        // the latest cold start.
        AppPrefs.getInstance(this).firstOpenTs = now()
        var copyFile2 : String = AppPrefs.getInstance(this).appLang
        // An empty stored language means none was chosen yet. A device whose time zone id equals
        // that of Asia/Tehran gets "fa", and any other gets Locale.US.language ("en"). The choice
        // is saved, so later starts skip this branch.
        if (copyFile2.isEmpty()) {
            //  persian by default
            copyFile2 = if (Calendar.getInstance().timeZone.id == TimeZone.getTimeZone("Asia/Tehran").id) {
                //  persian by default
                "fa".also { AppPrefs.getInstance(this).appLang = it }
            } else {
                AppPrefs.getInstance(this).appLang = Locale.US.language
                Locale.US.language
            }
        }
        // If setLocale throws, applyLocale on the helper instance is tried with the same language;
        // a second failure is only printed and startup goes on.
        try {
            LocaleHelper.setLocale(this , copyFile2)
        } catch (e : Throwable) {
            e.printStackTrace()
            try {
                LocaleHelper.getInstance().applyLocale(this , copyFile2)
            } catch (e2 : Throwable) {
                e2.printStackTrace()
            }
        }
        // Removing the observer first keeps it from being added twice if onCreate runs again on
        // this instance; a failed removal is ignored.
        try {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        } catch (_ : Throwable) {
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // ConnectionChecker is initialized before the Countly key, server URL and relog values are
        // read from it below.
        val getInstanceVal = ConnectionChecker
        getInstanceVal.init(this)
        // The previous default handler is captured before it is replaced, so the new handler can
        // forward crashes to it through delegateUncaught.
        val ifChar : Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t , e ->
            delegateUncaught(ifChar, t, e)
        }
        val eKey : String = getInstanceVal.getCountlyAppKey()
        val config = CountlyConfig(this , eKey , getInstanceVal.getCountlyServerUrl())
        config.setLoggingEnabled(false)
        config.setShouldIgnoreAppCrawlers(false)
        config.setViewTracking(true)
        config.setAutoTrackingUseShortName(true)
        config.enableCrashReporting()
        // Every crash report carries this segment, but its values are read only once here, so
        // later changes to language, notifications or power save mode do not show in it.
        // alwaysFinishActs is true when the "always_finish_activities" global setting is nonzero,
        // and 0 is used when the setting is missing.
        config.setCustomCrashSegment(
            mapOf(
                "debug" to "false" ,
                "devices" to openPreferences(this , "Main").readString("devices") ,
                "versionCode" to 141 ,
                "language" to AppPrefs.getInstance(this).appLang ,
                "psVersion" to getVersionInfo(this)["psVersion"] ,
                "notification" to (AppPrefs.getInstance(this).showControlNotification || NotifyService.isStarted) ,
                "powerSaveMode" to getPowerManager(this)?.isPowerSaveMode ,
                "alwaysFinishActs" to (Settings.Global.getInt(contentResolver , "always_finish_activities" , 0) != 0) ,
            )
        )
        Countly.sharedInstance().init(config)
        // After 500 ms, OverwriteAppKeys makes Countly replace the app key of requests already
        // waiting in its queue with the current key.
        runDelayed(500 , OverwriteAppKeys)

        // Breadcrumbs only take effect from here on, since addCrashBreadcrumb ignores calls while
        // Countly is not initialized.
        addCrashBreadcrumb("App > onCreate() > init countly")

        // Firebase has to be initialized before FirebaseMessaging.getInstance() is used below.
        FirebaseApp.initializeApp(this)

        //  leave the topics of earlier versions
        for ( it in arrayOf(10 , 11 , 12 , 13 , 14 , 15 , 16 , 17 , 18 , 19 , 20 , 21 , 22 , 23 , 24) ) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("vcode_$it")
        }

        // The same unsubscribe step for the listed version-name topics; both loops run on every
        // start, not only once.
        for ( it in arrayOf("3.1.5" , "3.1.6" , "3.1.7-alpha01" , "3.1.7-alpha02" , "3.1.7-alpha03" , "3.1.7" , "3.1.8-alpha01" , "3.1.8-alpha02" , "3.1.8-alpha03" , "3.1.8") ) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("vname_$it")
        }
        // The stored topic defaults to the new one, so a first install unsubscribes from nothing.
        // For example, a stored "vcode_140" differs from "vcode_141", so it is left before
        // "vcode_141" is joined and saved as the last topic.
        var lastFmSubVcode = openPreferences(this , "Main").readStringOrDefault("last_fm_sub_vcode" , "vcode_141")
        val newFmSubVCode = "vcode_141"
        if ( newFmSubVCode != lastFmSubVcode ) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(lastFmSubVcode)
        }
        FirebaseMessaging.getInstance().subscribeToTopic(newFmSubVCode)
        lastFmSubVcode = newFmSubVCode
        openPreferences(this , "Main").edit().putString("last_fm_sub_vcode" , lastFmSubVcode).apply()

        // Same pattern for the version-name topic, stored under "last_fm_sub_vname".
        var lastFmSubVname = openPreferences(this , "Main").readStringOrDefault("last_fm_sub_vname" , "vname_3.6.0")
        val newFmSubVName = "vname_3.6.0"
        if ( newFmSubVName != lastFmSubVname ) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(lastFmSubVname)
        }
        FirebaseMessaging.getInstance().subscribeToTopic(newFmSubVName)
        lastFmSubVname = newFmSubVName
        openPreferences(this , "Main").edit().putString("last_fm_sub_vname" , lastFmSubVname).apply()

        // Every install joins "all" and "release", whatever its version.
        FirebaseMessaging.getInstance().subscribeToTopic("all")
        FirebaseMessaging.getInstance().subscribeToTopic("release")
        val vLower = "3.6.0".lowercase(Locale.US)
        // With "3.6.0" neither word matches, so the else branch runs: it joins "not_alpha_or_beta"
        // and leaves the three pre-release topics. Each branch also leaves the other group's
        // topic, so changing release kind switches the subscriptions.
        if ( vLower.contains("alpha") || vLower.contains("beta") ) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("not_alpha_or_beta")
            FirebaseMessaging.getInstance().subscribeToTopic("alpha_or_beta")
            if ( vLower.contains("alpha") ) {
                FirebaseMessaging.getInstance().subscribeToTopic("alpha")
            }
            if ( vLower.contains("beta") ) {
                FirebaseMessaging.getInstance().subscribeToTopic("beta")
            }
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("alpha_or_beta")
            FirebaseMessaging.getInstance().subscribeToTopic("not_alpha_or_beta")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("alpha")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("beta")
        }

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            val nm = getNotificationManager(this)
            if ( nm != null ) {
                // These three channel ids are deleted on every start, before the current channels
                // are ensured below.
                nm.deleteNotificationChannel("1")
                nm.deleteNotificationChannel("13")
                nm.deleteNotificationChannel("14")
            }
        }
        val notificationManager = NotificationManagerCompat.from(this)
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Channels are only created when missing, because once a channel exists the system
            // keeps its importance and sound settings, so changing these fields would not affect
            // it.
            if ( notificationManager.getNotificationChannel("default") == null ) {
                NotificationChannel("default" , "Default" , NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Default Notifications"
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    // Both channels are created with no sound, so their notifications arrive
                    // without one.
                    setSound(null , null)
                }.let { notificationManager.createNotificationChannel(it) }
            }
            if ( notificationManager.getNotificationChannel("state_change") == null ) {
                NotificationChannel("state_change" , "State Change" , NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "State Change Notifications"
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    setSound(null , null)
                }.let { notificationManager.createNotificationChannel(it) }
            }
        }
        val copyFile1 : String = "Me-App"
        "onCreate() > init relog  ${ConnectionChecker.getRelogServer()}  ${ConnectionChecker.getRelogDevice()}".run { Logger.log(copyFile1 , this) }
        // The database allows queries on the main thread. It is assigned before CleanUpDevices
        // starts, because that task reads App.database and would skip every step while it is null.
        database = Room.databaseBuilder(this, DB::class.java, "DB").allowMainThreadQueries().addMigrations(*DB.migrations).build()
        runInBackground(CleanUpDevices)
        try {
            // installDefaultEventBus throws if a default EventBus already exists; the failure is
            // printed and the existing bus stays in use.
            EventBus.builder().addIndex(EventBusIndex()).installDefaultEventBus()
        } catch (e : Throwable) {
            e.printStackTrace()
        }
        try {
            // Any receiver kept from an earlier registration is unregistered and its instance
            // cleared first, so screen broadcasts are not delivered twice. The exception thrown
            // when it was never registered is ignored.
            unregisterReceiver(ScreenStateBR.getInstance())
            ScreenStateBR.setInstance(null)
        } catch (_ : Throwable) {
        }
        ScreenStateBR.getInstance().run {

            // Screen on and off broadcasts only reach receivers registered at runtime, which is
            // why this one is registered here.
            this@App.registerReceiver(
                this , IntentFilter()
                    .apply {
                        addAction(Intent.ACTION_SCREEN_ON)
                        addAction(Intent.ACTION_SCREEN_OFF)
                    }
            )
        }
        try {
            // Same unregister-then-register pattern for the battery receiver.
            unregisterReceiver(BatteryStatusReceiver.getInstance())
            BatteryStatusReceiver.setInstance(null)
        } catch (_ : Throwable) {
        }
        BatteryStatusReceiver.getInstance().run {
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
            // right away.
            this@App.registerReceiver(this , IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }

        // The font follows the language of this context's resources, so with "fa" the _fd variant
        // becomes the shared typeface.
        TypefaceProvider.setTypeface(getTypeface(this))
        //  clear the temporary files
        ( getExternalFilesDir(null) ?: filesDir ).run { "${this.absolutePath}/tmp" }.run(::File).deleteRecursively()
    }

    /**
     * Runs on the crashing thread: it blocks for 1500 ms, then passes the crash to the handler
     * that was the default before onCreate. If there was none, nothing more happens after the
     * pause.
     */
    private fun delegateUncaught(
        ifChar: Thread.UncaughtExceptionHandler?,
        t: Thread,
        e: Throwable
    ) {
        //  wait a moment before handing the crash to the previous handler
        Thread.sleep(1500)
        ifChar?.run {
            uncaughtException(t , e)
        }
    }

    companion object {

        var isWifiAvailable : Boolean = false
        var isOnline : Boolean = false
        /**
         * Setting isSyncing, to true or to false, also stamps lastActiveMillis with now(), so that
         * field gives the time of the latest change.
         */
        var isSyncing : Boolean = false
            set ( value ) {
                field = value
                lastActiveMillis = now()
            }
        /**
         * Written by the isSyncing setter; it stays 0 until the first write.
         */
        var lastActiveMillis : Long = 0L
        var backgroundRestricted : Boolean = false
        var testMode : Boolean = false
        var isFocused : Boolean = false
        /**
         * Assigned in onCreate, and the private setter keeps assignment inside App; it is null
         * before then, so readers use safe calls.
         */
        var database : DB? = null
            private set
        var networkType : NetworkType = NetworkType.WIFI

        // Other forms of database that callers use.
        val db : DB? get() = database
        val focused : DB? get() = database
        @JvmName("databaseOf") fun getDatabase() : DB? = database

        private val mainHandler : Handler = Handler(Looper.getMainLooper())

        /**
         * True when either flag is set, so being online without wifi still counts as active.
         */
        val isActive : Boolean
            get() = isWifiAvailable || isOnline

        /**
         * Does nothing while Countly is not initialized. Locale.US keeps the digits ASCII, since
         * String.format with "fa" would write Persian digits.
         */
        // Other forms of addCrashBreadcrumb that callers use.
        fun log(str : String) = addCrashBreadcrumb(str)
        fun addCrashBreadcrumb2(str : String) = addCrashBreadcrumb(str)

        /**
         * Builds a local time stamp in year/month/day hour:minute:second order, followed by
         * milliseconds. One is added to Calendar.MONTH because it counts from 0, so January gives
         * "01". Milliseconds are padded with spaces to a width of three, so 7 ms becomes "  7".
         * The stamp and the message are joined with " - " and added as one Countly crash
         * breadcrumb.
         */
        fun addCrashBreadcrumb(str : String) {
            if (Countly.sharedInstance().isInitialized()) {
                val instance = Calendar.getInstance()
                val locale = Locale.US
                val year = String.format(locale , "%04d" , instance.get(Calendar.YEAR))
                val month = String.format(locale , "%02d" , instance.get(Calendar.MONTH) + 1)
                val day = String.format(locale , "%02d" , instance.get(Calendar.DAY_OF_MONTH))
                val hour = String.format(locale , "%02d" , instance.get(Calendar.HOUR_OF_DAY))
                val minute = String.format(locale , "%02d" , instance.get(Calendar.MINUTE))
                val second = String.format(locale , "%02d" , instance.get(Calendar.SECOND))
                val millis = instance.get(Calendar.MILLISECOND).toString().padStart(3 , ' ')
                Countly.sharedInstance().crashes()
                    .addCrashBreadcrumb("$year/$month/$day $hour:$minute:$second $millis - $str")
            }
        }

        /**
         * Loads the font chosen by regularFontRes; ResourcesCompat.getFont can return null, which
         * callers must handle.
         */
        fun getTypeface(context : Context) : Typeface? {
            return ResourcesCompat.getFont(context , regularFontRes(context))
        }

        fun getCodeTypeface(context : Context) : Typeface? {
            // Same rule as regularFontRes for the code font: language "fa" picks the _fd variant,
            // and any other language picks the plain one.
            return ResourcesCompat.getFont(context , if ( context.resources.getLocale().language == "fa" ) R.font.vazir_code_fd else R.font.vazir_code)
        }

        /**
         * Returns a font resource id, not a Typeface. Only the language part of the locale is
         * compared, so "fa" with any region picks the _fd font.
         */
        fun regularFontRes(context : Context) : Int {
            return if ( context.resources.getLocale().language == "fa" ) R.font.vazir_regular_fd else R.font.vazir_regular
        }

        /**
         * Closes whichever of these dialogs currently has an instance. Each call has its own try,
         * so a failure in one does not stop the rest. dismissAllowingStateLoss lets the fragments
         * close even after their activity has saved its state. SweetAlertDialog is closed with a
         * plain dismiss.
         */
        fun dismissAllDialogs() {
            try { SweetAlertDialog.current?.dismiss() } catch (_ : Throwable) {}
            try { ConnectionDebugDialog.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { CyclicTimerDialog.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { TimerDialogFragment.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { TimerAlarmDialog.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { AddTemperatureDialog.getInstance()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { AddModemDialog.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { TwoStepActionDialog.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { WifiConnectDialog.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { AuthDeviceDialog.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { AddDeviceDialog.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { UpgradeTypeDialog.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { DebugDialog.peek()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { UpdateAppDialog.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { JalviBexDialog.currentInstance()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { OptionsBottomSheet.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { BatchResultsDialog.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { IconSelectorDialog.getCurrent()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { ChildLockDialog.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
            try { LearnChannelDialog.current()?.dismissAllowingStateLoss() } catch (_ : Throwable) {}
        }
    }
}
