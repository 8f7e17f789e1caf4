/*
 * Keeps a foreground service whose one notification, id Int.MAX_VALUE on channel devices, shows
 * one device at a time with paging, power, refresh and close actions. onCreate observes the device
 * table, stores the filtered list in devices and rebuilds the notification on each emission;
 * onStartCommand handles action intents, while EventBus events and the shared NetworkChangeTask
 * re-post it later. buildNotification produces notification and notificationView, and the shown
 * device's index lives in DevicesFragment's saved page, which these paths read and write. The
 * companion flags expose whether the service runs.
 */
package com.brideto.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Build
import android.os.IBinder
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import app.batteryopt.ChannelPowerProvider
import app.batteryopt.LetterLabelNotification
import app.batteryopt.NightLightNotification
import app.batteryopt.NotifyHelper
import app.batteryopt.NotifyPowerProvider
import app.batteryopt.PowerNotificationViews
import app.batteryopt.SensorNotification
import app.batteryopt.SocketNotification
import app.batteryopt.SwitchNotification
import app.connection.AppPrefs
import app.connection2.Protocol
import app.device.dialog.DevicesFragment
import app.device.dialog.DevicesTabFrg
import app.mqtt.MqttManager
import app.ui.LocaleHelper
import app.ui.NetworkMonitor
import app.ui.StringUtils
import app.ui.filterMatching
import app.ui.getPowerManager
import app.ui.isRtl
import app.ui.postDelayed
import network.formatSsid
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import com.brideto.data.local.models.DeviceType2
import com.brideto.ui.MainAct
import events.AppEvent
import logging.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.system.exitProcess

class NotifyService : LifecycleService() {

    /**
     * Held so unregisterListeners can remove this service's observers.
     */
    private var deviceLiveData: LiveData<List<Device>>? = null

    private var wifiNsr: NetworkMonitor? = null
    private var dataNsr: NetworkMonitor? = null
    /**
     * uniqueId from a START intent that came before the first device list; the first emission
     * turns it into the saved page and clears it.
     */
    private var waitingFor: String? = null
    /**
     * Null until the observer's first emission, which is how START tells a list not yet loaded
     * from an empty one.
     */
    private var devices: List<Device>? = null
    /**
     * Internal so NetworkChangeTask can post through them; buildNotification creates the manager
     * on its first call and replaces the other two on each call.
     */
    internal var notificationManager: NotificationManagerCompat? = null
    internal var notification: Notification? = null
    internal var notificationView: PowerNotificationViews? = null

    companion object {
        val isStarted: Boolean
            get() = started
        val isStopRequested: Boolean
            get() = stopRequested
        private var started = false

        /**
         * Runs once when the class is initialised, before any service instance builds notification
         * views.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * Starts true, so isStopRequested reads true until startForegroundWithNotification first
         * runs; stopService sets it back.
         */
        private var stopRequested = true
    }


    /**
     * Because startForeground reuses id Int.MAX_VALUE, each call also replaces the shown
     * notification, so paging and START use it as a refresh.
     */
    private fun startForegroundWithNotification() {
        App.addCrashBreadcrumb2("NotifyService > changeDeviceItm() started=$started")
        Logger.log("Me-NotifyService", "changeDeviceItm() started=$started")
        buildNotification(false)

        if (Build.VERSION.SDK_INT >= 29 && notification != null) {
            startForeground(Int.MAX_VALUE, notification!!, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(Int.MAX_VALUE, notification)
        }

        started = true
        stopRequested = false
    }


    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Rebuilds notification for the device at the saved page and picks a view class by type; the
     * result is only stored, and posting it is left to the caller.
     */
    internal fun buildNotification(progress: Boolean) {
        App.addCrashBreadcrumb2("NotifyService > createNotification() started=$started  progress=$progress")
        Logger.log("Me-NotifyService", "createNotification() started=$started  progress=$progress")

        // Manager and channel are set up once; the channel is created only if the system lacks it.
        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(this)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager!!.getNotificationChannel("devices") == null) {
                    val channel = NotificationChannel(
                        "devices",
                        "Devices",
                        NotificationManager.IMPORTANCE_DEFAULT)
                    channel.description = "Devices Control Notification"
                    channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                    channel.setSound(null, null)
                    notificationManager!!.createNotificationChannel(channel)
                }
            }
        }

        // Keep the saved page inside the current device list
        var pos = DevicesFragment.getSavedPage(this)
        // Example: saved page 7 with 3 devices becomes 2; with no devices it becomes -1, then 0,
        // and itm stays null because 0 is outside 0 until 0.
        if (pos >= deviceCount)      pos = deviceCount -1
        if      (pos < 0)                pos = 0
        DevicesFragment.saveCurrentPage(this, pos)
        val itm = if (pos in 0 until deviceCount) devices?.get(pos) else null

        var leftLbl = ""
        var rightLbl = ""
        // inc is -1 left-to-right and 1 right-to-left. Example, left-to-right with 3 devices at
        // page 0: the right label takes device 2, wrapped from -1, and the left label device 1.
        val inc = if (isRtl(resources)) 1 else -1
        if (deviceCount > 1) {
            try {
                val rightItmPos = (pos+inc).let { if (it >= deviceCount) 0 else if (it < 0) deviceCount-1 else it }
                rightLbl = devices?.get(rightItmPos)?.name?.let { StringUtils.ellipsize(it, 0..20) }.orEmpty()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            try {
                val leftItmPos = (pos-inc).let { if (it >= deviceCount) 0 else if (it < 0) deviceCount-1 else it }
                leftLbl = devices?.get(leftItmPos)?.name?.let { StringUtils.ellipsize(it, 0..20) }.orEmpty()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        // A null item, as with an empty list, gets the base PowerNotificationViews; the later
        // assignment to notificationView means every branch is a PowerNotificationViews.
        val view = when (itm?.type) {
            DeviceType.REMOTE ->                      LetterLabelNotification()
            DeviceType.LANBEZO_SENSOR                                 -> SensorNotification()
            DeviceType.B_PATROM                                     -> NightLightNotification()
            DeviceType.SOCKET_CH_6,
            DeviceType.SOCKET_CH_4,
            DeviceType.SOCKET_B_CH_4, DeviceType.SOCKET_CH_2,
            DeviceType.SOCKET_B_CH_2                                -> SocketNotification()
            DeviceType.WALLSWITCH,
            DeviceType.WALLSWITCHB                                  -> SwitchNotification()
            DeviceType.CONTROL_CENTER                               -> ChannelPowerProvider()
            DeviceType.COOLER_CTRL,
            DeviceType.COOLER_CTRL_B, DeviceType.COOLER_CTRL_C-> NotifyPowerProvider()
            else                                                    -> PowerNotificationViews()
        }
        view.service  = this
        view.device   = itm
        view.rightLbl = rightLbl
        view.leftLbl  = leftLbl
        notificationView = view

        val views = view.buildCompactViews()
        // The expanded layout needs at least one device; otherwise setCustomBigContentView gets
        // null.
        val viewsExp = if (deviceCount> 0) notificationView?.buildViews(deviceCount) else null

        // The builder is created once and reused, so the open-app action is added a single time;
        // addAction on each build would stack duplicate buttons.
        if (notificationBuilder == null) {
            notificationBuilder = NotificationCompat.Builder(this, "devices")
                .setColorized(false)
                .setContentTitle("Home Panel")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setGroupSummary(true)
                .setAutoCancel(false)
                .setLocalOnly(false)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .also {
                    val title = getString(R.string.open_app)
                    val intent1 = Intent(this, MainAct::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    val icon = R.drawable.img_open_in_app_white
                    // From API 31 a PendingIntent must state its mutability, hence FLAG_IMMUTABLE
                    // there.
                    val pendingIntent = PendingIntent.getActivity(this, 0, intent1, if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_IMMUTABLE else 0)
                    it.addAction(icon, title, pendingIntent)
                }
        }

        val notification = notificationBuilder!!
            .setSmallIcon(R.mipmap.ic_pek_round_lighter)
            .setColor(ContextCompat.getColor(this, R.color.colorNotificationIcon))
            .setCustomContentView(views)
            .setCustomBigContentView(viewsExp)
            .setProgress(0, 0, progress && deviceCount > 0)
            .build()

        this.notification = notification
    }


    /**
     * Callers re-post the notification only when this is true; below API 23 the check does not
     * exist, so it returns true.
     */
    internal fun isBatteryOptimizationIgnored(): Boolean = if (Build.VERSION.SDK_INT >= 23) {
        getPowerManager(this)!!.isIgnoringBatteryOptimizations(this.packageName)
    } else {
        true
    }


    private val deviceCount: Int get() = devices?.size ?: 0
    /**
     * True when DevicesTabFrg has no instance or no presenter; the network listeners update App
     * state and schedule the task only then or when MainAct is destroyed.
     */
    internal val isNotLoggedIn: Boolean
        get() = DevicesTabFrg.instance?.presenter == null

    /**
     * Each removal has its own try so one failure cannot skip the rest; it runs before registering
     * in onCreate, in onDestroy and in stopService.
     */
    private fun unregisterListeners() {
        try { EventBus.getDefault().unregister(this) } catch (t: Throwable) { }
        try { deviceLiveData?.removeObservers(this) } catch (t: Throwable) { }
        try { wifiNsr?.unregisterCallback() } catch (t: Throwable) { }
        try { dataNsr?.unregisterCallback() } catch (t: Throwable) { }
    }

    /**
     * Flags and listeners go first, then the foreground notification is removed and the service
     * stopped; with MainAct already destroyed the process exits after stopSelf.
     */
    private fun stopService() {
        App.addCrashBreadcrumb2("NotifyService > stop()  destroyed: ${MainAct.destroyed}")
        Logger.log("Me-NotifyService", "stop()  destroyed: ${MainAct.destroyed}")

        stopRequested = true
        started = false
        unregisterListeners()

        if (MainAct.destroyed) {
            MqttManager.peek()?.setOnline(true)
        }
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                @Suppress("DEPRECATION")
                stopForeground(true)
            }
        } catch (t: Throwable) { }
        stopSelf()
        if (MainAct.destroyed) {
            try {
                exitProcess(0)
            } catch (t: Throwable) { }
        }
    }

    /**
     * Resources looked up by this service then go through the context LocaleHelper.wrap returns
     * for the saved appLang.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase, AppPrefs.getInstance(newBase).appLang))
    }

    override fun onBind(intent: Intent): IBinder? {
        Logger.log("Me-NotifyService", "onBind()")
        return super.onBind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        App.addCrashBreadcrumb2("NotifyService > onCreate()")
        Logger.log("Me-NotifyService", "onCreate()")

        // Cleared first so no registration from an earlier pass remains before the new ones below.
        unregisterListeners()

        // Observing with this service as owner ties the observer to its lifecycle, so LiveData
        // drops it on destroy.
        deviceLiveData = App.database!!.deviceDao.observeDevices()
        deviceLiveData!!.observe(this) {
            val list = it?.filterNot { NotifyHelper.getDeviceTypes().contains(it.type) }?.distinct()?.toMutableList() ?: mutableListOf()
            App.addCrashBreadcrumb2("NotifyService > onCreate() > observe ${list.size}")
            Logger.log("Me-NotifyService", "onCreate() > observe ${list.size} devices")


             var devicesChanged = false
             if (!waitingFor.isNullOrEmpty()) {
                 // If the awaited device is absent, indexOfFirst gives -1, which buildNotification
                 // clamps to 0.
                 DevicesFragment.saveCurrentPage(this, list.indexOfFirst { it.uniqueId == waitingFor })

                 waitingFor = null
                 devicesChanged = true
             }

            // Devices that were added
             for (itm in list.filter { itm -> devices?.none { it.uniqueId == itm.uniqueId } == true })            {

                 devicesChanged = true
             }

            // Devices that were removed
            devices?.let {
                for (itm in it.filter { itm -> list.none { it.uniqueId == itm.uniqueId }})                {

                    devicesChanged = true
                }
            }

            // Devices whose content changed
            for (itm in list.filterMatching(devices) { n, o -> n.uniqueId == o.uniqueId }) {
                // Matching devices count as changed only when their hashCode differs.
                if (devices?.first { it.uniqueId == itm.uniqueId }?.hashCode() != itm.hashCode()) {

                    devicesChanged = true
                }
            }

            // An absent or empty previous list counts as changed. devices is replaced before the
            // rebuild so buildNotification sees the new list, and the rebuild runs whatever
            // devicesChanged holds.
            devicesChanged = if (devices.isNullOrEmpty()) true else devicesChanged
            devices = list
            App.addCrashBreadcrumb2("NotifyService > onCreate() > devicesChanged=$devicesChanged")
            startForegroundWithNotification()
         }

        // One task for both monitors: the wifi listener writes currentNetwork, the cellular one
        // writes pendingNetwork and reads currentNetwork, and either listener's removeCallbacks
        // also drops the other's pending run.
        val task = NetworkChangeTask(this)
        wifiNsr = NetworkMonitor(this, arrayOf(TRANSPORT_WIFI), WifiNetworkListener(task, this))
        dataNsr = NetworkMonitor(this, arrayOf(TRANSPORT_CELLULAR), DataNetworkListener(base = this, task = task))

        // EventBus throws if a subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        App.addCrashBreadcrumb2("NotifyService > onDestroy()")
        // Only started is cleared, so after a destroy not caused by stopService isStopRequested
        // stays false.
        started = false
        unregisterListeners()
        super.onDestroy()
        Logger.log("Me-NotifyService", "onDestroy()")
    }

    /**
     * On the main thread: a message received or failed event while the shown device is in group
     * PSH200 refreshes the notification 1500 ms later with currentIndex reset to -1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AppEvent) {
        // message is built but not logged
        @Suppress("UNUSED_VARIABLE")
        val message = "onMessageEvent() event: $event"

        when (event) {
            AppEvent.STATE_MESSAGE_RECEIVED            ,
            AppEvent.STATE_MESSAGE_RECEIVE_FAILED      ->
                try {
                    // A saved page outside the list makes get throw, caught by the outer try; a
                    // null devItm is not in the array.
                    val devItm = devices?.get(DevicesFragment.getSavedPage(this))
                    if (devItm?.group in arrayOf(DeviceType2.PSH200)) {
                        postDelayed(1500) {
                            try {
                                PowerNotificationViews.currentIndex = -1
                                // If any of the three is missing, a build without progress
                                // supplies them before the update.
                                if (notificationView == null || notification == null || notificationManager == null)    buildNotification(false)

                                notificationView?.updateNotification(notification)
                                notificationManager?.notify(Int.MAX_VALUE, notification!!)
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            }
                        }
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            else -> {}
        }
    }

    /**
     * A null intent or unknown action does nothing beyond the base call.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        App.addCrashBreadcrumb2("NotifyService > onStartCommand()  action: ${intent?.action} - current: ${DevicesFragment.getSavedPage(this)}")
        Logger.log("Me-NotifyService", "onStartCommand()  action: ${intent?.action} - current: ${DevicesFragment.getSavedPage(this)} - deviceItms: ${devices?.map { it.ssid?.formatSsid() }}")

        if (intent != null) when (intent.action) {
            "com.brideto.ACTION.START"                -> {
                // Before the first emission the target waits in waitingFor for the observer; a
                // START without uniqueId then does nothing.
                if (devices == null) {
                    if (intent.hasExtra("uniqueId")) {
                        waitingFor = intent.getStringExtra("uniqueId")
                        Logger.log("Me-NotifyService", "onStartCommand() hasExtra & waitingFor = $waitingFor")

                        startForegroundWithNotification()
                    }
                } else {
                    DevicesFragment.saveCurrentPage(this, devices!!.indexOfFirst { it.uniqueId == intent.getStringExtra("uniqueId") })
                    startForegroundWithNotification()
                }
            }
            "com.brideto.ACTION.POWER" -> {
                try {
                    // Missing extras make !! throw; the catch then skips the power action.
                    val position = intent.extras!!.getInt("position", 0)
                    val deviceType = intent.extras!!.getInt("id", 0)

                    if (isBatteryOptimizationIgnored()) {
                        buildNotification(true)
                        notificationManager?.notify(Int.MAX_VALUE, notification!!)
                    }

                    PowerNotificationViews.currentIndex = position
                    notificationView?.onClickPower2(position, deviceType)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            "com.brideto.ACTION.RIGHT", "com.brideto.ACTION.LEFT" -> {
                // Left-to-right inc is -1, so LEFT lowers and RIGHT raises the page. Example with
                // 3 devices: RIGHT from 2 gives 3, wrapped to 0; LEFT from 0 gives -1, wrapped to
                // 2.
                val inc = if (isRtl(resources)) 1 else -1
                var page = DevicesFragment.getSavedPage(this)
                when (intent.action) {
                    "com.brideto.ACTION.LEFT" -> page += inc
                    "com.brideto.ACTION.RIGHT" -> page -= inc
                }
                // With no devices the wrap can store -1, which buildNotification clamps to 0.
                DevicesFragment.saveCurrentPage(this, page.let { if (it >= deviceCount) 0 else if (it < 0) deviceCount-1 else it })

                // The foreground build has no progress bar; with battery optimisation ignored a
                // second build with the bar replaces it at once.
                startForegroundWithNotification()
                if (isBatteryOptimizationIgnored()) {
                    buildNotification(true)
                    notificationManager?.notify(Int.MAX_VALUE, notification!!)
                }

                if (MainAct.destroyed || MainAct.isStopped) notificationView?.requestRefresh()
                // Subscribers learn which way the page moved.
                EventBus.getDefault().post(if (intent.action == "com.brideto.ACTION.LEFT") AppEvent.SELECTOR_DEVICE_LEFT else AppEvent.SELECTOR_DEVICE_RIGHT)
            }

            "com.brideto.ACTION.REFRESH" -> {
                try {
                    PowerNotificationViews.currentIndex = -1
                    if (isBatteryOptimizationIgnored()) {
                        buildNotification(true)
                        notificationManager?.notify(Int.MAX_VALUE, notification!!)
                    }
                    notificationView?.requestRefresh()
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            "com.brideto.ACTION_REFRESH_SCREEN_ON" -> {
                try {
                    // A PSH203 device that already has a state is not refreshed on screen on
                    if (notificationView?.device?.group != DeviceType2.PSH203 || (notificationView?.device?.group == DeviceType2.PSH203 && notificationView?.device?.state?.toList().isNullOrEmpty())) {
                        PowerNotificationViews.currentIndex = -1
                        if (isBatteryOptimizationIgnored()) {
                            buildNotification(true)
                            notificationManager?.notify(Int.MAX_VALUE, notification!!)
                        }
                        notificationView?.requestRefresh()
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            "com.brideto.ACTION.CLOSE" -> {
                stopService()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Removing the task only leaves a breadcrumb and log line; the service is not stopped here.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        App.addCrashBreadcrumb2("NotifyService > onTaskRemoved()")
        Logger.log("Me-NotifyService", "onTaskRemoved()")
    }

    /**
     * Like the AppEvent handler, but for UDP or MQTT with group PSH115, after 700 ms, and
     * currentIndex is left as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(connType: Protocol?) {
        Logger.log("Me-NotifyService", "onMessageEvent() connType: $connType")

        when (connType) {
            Protocol.UDP, Protocol.MQTT ->
                try {
                    val devItm = devices?.get(DevicesFragment.getSavedPage(this))
                    if (devItm?.group in arrayOf(DeviceType2.PSH115)) {
                        postDelayed(700) {
                            try {
                                if (notificationView == null || notification == null || notificationManager == null)    buildNotification(false)

                                notificationView?.updateNotification(notification)
                                notificationManager?.notify(Int.MAX_VALUE, notification!!)
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            }
                        }
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            else -> {}
        }
    }
}
