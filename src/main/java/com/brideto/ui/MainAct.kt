/*
 * Main screen of the app: it hosts the devices and timers tabs behind a bottom bar, plus a side
 * drawer, toolbar buttons, a splash view and an image slider, and it reacts to connection changes
 * and app events. onCreate sets up the views and shows either the intro or the changelog, and the
 * changelog's listener (RunIfAliveAction) calls init, which adds the tab fragments and starts the
 * Wi‑Fi and cellular monitors. Both monitors feed one NetworkChangeRunnable, which leads to
 * onNetworkChanged. When the phone is on Wi‑Fi, that method sends a chain of device requests:
 * NetworkInfoHandler, then DeviceIdResponseHandler, then DeviceResponseHandler and
 * SaveNewDeviceAction. That chain writes Device rows. The companion's paused, stopped and
 * destroyed flags are static and are shared by every instance.
 */
package com.brideto.ui

import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.VolleyError
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DeviceType
import app.connection2.Protocol
import app.device.dialog.DevicesFragment
import app.ui.base.DeviceFragment
import groups.GroupDeviceFrg
import ir.midenor.needtool.views.A3RelativeLayout
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.net.ConnectionChecker
import app.net.DeviceConnector
import app.net.Hosts
import app.net.RequestBuilder
import org.json.JSONArray
import org.json.JSONObject
import session.SessionState
import util.SetupChecker
import app.ui.StringUtils
import app.ui.getColor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageButton
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import changelog.ChangelogDialog
import changelog.ChangelogParser
import changelog.ShowMode
import changelog.StyledText
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.firebase.messaging.FirebaseMessaging
import com.brideto.data.local.models.Record
import com.brideto.ui.app_setting.AppSettingAct
import com.brideto.ui.setting.SettingAct
import com.brideto.ui.timer.TimersAct
import com.brideto.utils.connection.ConnMngr
import command.CommandSource
import common.DeviceSelector
import app.ui.NetworkMonitor
import app.ui.TransitionActivity
import app.ui.addFragment
import common.asUrl
import common.boolExtra
import common.cancelRunnable
import common.checkInternet
import app.ui.currentLocale
import common.deviceDetails
import common.deviceInfo
import common.getStr
import common.gone
import common.hasSim
import common.isDarkMode
import common.isDataConnected
import common.isHotspotOn
import app.ui.isRtl
import common.isVpnConnected
import common.isWifiConnected
import common.postRunnable
import common.prefs
import app.ui.runAfter
import common.runLater
import utils.setSafeOnClickListener
import app.ui.sfm
import app.ui.showMessage
import common.string
import common.tagOf
import app.ui.toast
import common.visible
import common.waitForReconnect
import common.wrapLocale
import app.remote.AppApiHolder
import app.ui.base.BaseDeviceFragment
import device.TagOwner
import app.device.dialog.DevicesTabFrg
import app.childlock.ChildLockDialog
import app.childlock.ConnectionPopup
import app.childlock.DebugDialog
import events.AppEvent
import helpers.ExitHelper
import intro.IntroFragment
import ir.midenor.pullrefreshlayout.PullRefreshLayout
import kotlinx.android.synthetic.main.act_main.*
import kotlinx.coroutines.launch
import livedata.observeWith
import logging.Logger
import ly.count.android.sdk.Countly
import net.ApiClient
import net.ServerStatus
import nl.joery.animatedbottombar.AnimatedBottomBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.location.LocationHelper
import remote.RemoteConnection
import app.timer.list.TimerActions
import app.connection.AppPrefs
import com.daimajia.slider.library.SliderTypes.BaseSliderView
import com.daimajia.slider.library.SliderTypes.TextSliderView
import time.Zone
import timers.TimersFragment
import timers.TimersTabFrg
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import java.util.TimeZone
/**
 * Serves as TagOwner through tagName. It is also the fragment back stack listener that onCreate
 * registers, although onBackStackChanged does nothing.
 */
@SuppressLint("RtlHardcoded", "WrongConstant", "ClickableViewAccessibility", "SetTextI18n", "ApplySharedPref")
class MainAct : TransitionActivity(), TagOwner, FragmentManager.OnBackStackChangedListener {

    /**
     * The tag used by TagOwner, which screenName also returns.
     */
    override val tagName = "MainAct"

    /**
     * Reuses tagName, so the screen name and the tag are always the same string.
     */
    override fun screenName() = tagName

    companion object {

        /**
         * Runs once, when the class loads and before any instance exists, so AppCompat can inflate
         * vector drawables that other drawable resources refer to.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        // Index of the devices tab (0 on LTR, 1 on RTL)
        private var firstTab = 0

        // Index of the timers tab
        private var secondTab = 1

        /**
         * These are lifecycle flags shared by all instances. onPause sets only paused. onStop sets
         * paused and stopped and clears destroyed. onDestroy sets all three. onCreate, onStart and
         * onResume clear all three. Before the first instance they read as not paused, stopped and
         * destroyed.
         */
        var paused = false
            /**
             * Only this class writes the flags; other code can read them.
             */
            private set

        /**
         * onNetworkChanged reads this to skip the connection prompt while the screen is not
         * visible.
         */
        var stopped = true
            private set

        var destroyed = true
            private set

        // The notification service reads the stopped flag under this name.
        val isStopped get() = stopped

        /**
         * When set, it sees every touch first through dispatchTouchEvent. When null, touches go
         * straight to the views.
         */
        var touchHandler: BaseDeviceFragment? = null
    }

    /**
     * Stays -1 until init runs. init replaces any negative value with firstTab, and
     * onSaveInstanceState stores the value under "currentTab".
     */
    private var currentTab = -1

    // The tab coroutines (MainActTabSelectedCoroutine, MainActOnCreateSyncCoroutine) read the tabs through these.
    fun getCurrentTab() = currentTab
    /**
     * Stores the tab with no range check, so the caller must pass firstTab or secondTab.
     */
    fun setCurrentTab(tab: Int) { currentTab = tab }
    fun getFirstTab() = firstTab
    fun getSecondTab() = secondTab
    /**
     * Created in init and unregistered in onDestroy. If init never ran, for example while the
     * intro is still open, these stay null and the ?. calls in onDestroy skip them.
     */
    private var wifiWatcher: NetworkMonitor? = null
    private var dataWatcher: NetworkMonitor? = null
    /**
     * Set to true once init starts the splash fade-out.
     */
    private var splashAnimated = false
    /**
     * Handles double back to exit. It is true for one second after the first back press on the
     * first tab.
     */
    private var exitedViaAnyFab = false

    /**
     * Hides the child-lock button. APP_IS_LOCKED posts it with a 5 s delay, and it is removed
     * before each new post and on a click, so only the latest timer hides the button.
     */
    private val hideFabRunnable = Runnable { fabChildLock?.gone(true) }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with the language stored in AppPrefs before any resource is
        // resolved, so strings and isRtl follow the app language rather than the system language.
        super.attachBaseContext(wrapLocale(newBase, AppPrefs.get(newBase).appLang))
    }

    /**
     * Returning false reports the event to the window as not handled.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // A touch consumed by the current handler is not passed on to the views
        return if (touchHandler?.handleTouch(ev) == true) false else super.dispatchTouchEvent(ev)
    }

    /**
     * The work waits until the activity is resumed, so an intent from onCreate or onNewIntent is
     * handled only once the screen is in front. It is passed on to the two-argument handleIntent
     * with this activity.
     */
    private fun handleIntent(intent: Intent?) {
        lifecycleScope.launchWhenResumed {
            handleIntent(intent, this@MainAct)
        }
    }

    /**
     * Shows the splash and then, once resumed, the changelog in ALWAYS mode. Its listener is
     * RunIfAliveAction, so init runs from here after the dialog, with animation passed on as the
     * isRestart value.
     */
    internal fun showChangelog(savedInstanceState: Bundle?, animation: Boolean? = null) {
        tvwVersion?.text = "3.6.0"
        // The splash is made visible here so that init's fade-out has something to hide.
        rltSplash?.visibility = View.VISIBLE

        lifecycleScope.launchWhenResumed {
            ChangelogDialog.show(
                this@MainAct,
                ShowMode.ALWAYS,
                -1,
                latestVersion = ChangelogDialog.latestVersion,
                title = StyledText(getStr(R.string.whatsnew)),
                closeButton = StyledText(getStr(R.string.close)),
                appVersion = ChangelogParser.run { getAppVersion() },
                changelogRes = R.xml.changelog,
                maxRows = 3,
                listener = RunIfAliveAction(this@MainAct, savedInstanceState, animation)
            )
        }
    }

    /**
     * Builds the tab content and the network watchers. It is reached from RunIfAliveAction after
     * the changelog.
     */
    private fun init(savedInstanceState: Bundle?, animation: Boolean?) {
        App.addCrashBreadcrumb("MainAct > init()")
        // Bundle.getInt returns 0 when the key is absent. On a fresh start (null bundle) in RTL,
        // firstTab is 1, so the result is 1.
        currentTab = savedInstanceState?.getInt("currentTab") ?: firstTab
        // onSaveInstanceState can store -1 if the state was saved before init ran. Restoring -1
        // lands here and is replaced by firstTab.
        if (currentTab < 0) currentTab = firstTab

        // savedInstanceState might already hold the tab fragments; don't add duplicates
        if (supportFragmentManager.fragments.none {
                it.tag == tagOf(DevicesTabFrg.getOrCreate()) || it.tag == tagOf(TimersTabFrg.getOrCreate())
            }) {
            // Timers is added before Devices, so the devices tab fragment sits on top in the
            // frame.
            addFragment(R.id.frame, TimersTabFrg.getOrCreate(), false)
            addFragment(R.id.frame, DevicesTabFrg.getOrCreate(), false)
        }

        // delayedInit runs on the IO dispatcher. The coroutine then returns to the main thread to
        // select the tab, which fires the bottom bar listener. If either step throws, the
        // exception is printed and no tab is selected.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    delayedInit()
                }
                bottombar.selectTabAt(currentTab)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        // Skipped when the splash is already GONE. Otherwise it waits 1.5 s, fades to alpha 0
        // while scaling to 2x over 250 ms, and then sets GONE.
        if (rltSplash?.visibility != View.GONE) {
            rltSplash?.clearAnimation()
            rltSplash?.animate()
                ?.alpha(0f)
                ?.scaleX(2f)
                ?.scaleY(2f)
                ?.setDuration(250)
                ?.setStartDelay(1500)
                ?.withEndAction { rltSplash?.visibility = View.GONE }
                ?.start()
            splashAnimated = true
        }

        // One runnable is shared by both monitors, so each report cancels and reposts the same
        // pending run. Several reports within 1 s therefore end in a single run, one second after
        // the last report.
        val onDataChangesSync = NetworkChangeRunnable(this)
        // Wi‑Fi transport changes are handled by WifiNetworkCallback with the same shared
        // runnable.
        wifiWatcher = NetworkMonitor(
            this,
            arrayOf(NetworkCapabilities.TRANSPORT_WIFI),
            WifiNetworkCallback(onDataChangesSync, this)
        )
        // This watcher tracks the cellular transport. Its listener updates App.isOnline and
        // App.networkType before scheduling the shared runnable.
        dataWatcher = NetworkMonitor(
            this,
            arrayOf(NetworkCapabilities.TRANSPORT_CELLULAR),
            object : NetworkMonitor.Listener {

                // Capability changes on cellular are ignored; only availability changes matter.
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                }

                // Offline with no cellular data, or with Wi‑Fi up, goes to the first branch.
                // Example: data drops while Wi‑Fi is connected and the type is DATA, so the type
                // becomes WIFI and a run is posted. If the type is already WIFI, nothing is
                // posted. Any other case stores the network and posts a run.
                override fun onChanged(state: NetworkMonitor.State, network: Network?) {
                    App.isOnline = state == NetworkMonitor.State.AVAILABLE
                    Logger.log(
                        "Me-MainAct",
                        "onCreate() > dataSR > onChanged() ${App.isOnline} - $network - ${App.networkType}"
                    )
                    App.addCrashBreadcrumb("MainAct > onCreate() > dataSR > onChanged " + App.isOnline)
                    if (!App.isOnline && (!isDataConnected(this@MainAct) || isWifiConnected(this@MainAct))) {
                        if (App.networkType != App.NetworkType.WIFI) {
                            onDataChangesSync.dataNetwork = null
                            if (isWifiConnected(this@MainAct)) App.networkType = App.NetworkType.WIFI
                            cancelRunnable(onDataChangesSync)
                            postRunnable(onDataChangesSync, 1000)
                        }
                    } else {
                        onDataChangesSync.dataNetwork = network
                        // networkType is switched to DATA only when the callback passed no
                        // network.
                        if (onDataChangesSync.dataNetwork == null) App.networkType = App.NetworkType.DATA
                        cancelRunnable(onDataChangesSync)
                        postRunnable(onDataChangesSync, 1000)
                    }
                }

                // Same decision for API levels where no Network object is reported. DATA is chosen
                // unless App.isWifiAvailable is true.
                override fun onChangedOnLowApi(state: NetworkMonitor.State) {
                    App.isOnline = state == NetworkMonitor.State.AVAILABLE
                    Logger.log(
                        "Me-MainAct",
                        "onCreate() > dataSR > onChangedOnLowApi() ${App.isOnline} - ${App.networkType}"
                    )
                    if (!App.isOnline && (!isDataConnected(this@MainAct) || isWifiConnected(this@MainAct))) {
                        if (App.networkType != App.NetworkType.WIFI) {
                            if (isWifiConnected(this@MainAct)) App.networkType = App.NetworkType.WIFI
                            cancelRunnable(onDataChangesSync)
                            postRunnable(onDataChangesSync, 1000)
                        }
                    } else {
                        if (!App.isWifiAvailable) App.networkType = App.NetworkType.DATA
                        cancelRunnable(onDataChangesSync)
                        postRunnable(onDataChangesSync, 1000)
                    }
                }
            }
        )

        // The debug button is always hidden when init runs.
        imgbDebug?.visibility = View.GONE

        // Drawer gravity follows the layout direction: RIGHT in RTL and LEFT otherwise. It must
        // match the side from which openDrawer(scvMenu) and closeDrawer(scvMenu) expect the menu.
        scvMenu?.let {
            val lp = it.layoutParams as DrawerLayout.LayoutParams
            lp.gravity = if (resources.isRtl()) Gravity.RIGHT else Gravity.LEFT
            it.layoutParams = lp
        }

        setupSlider()
    }

    /**
     * Rebuilds the slider from the "slider_json" value in the "Slider" prefs. An empty value gives
     * one built-in slide. Otherwise each array item becomes a slide with a localized description
     * and a theme-specific image. Example: a dark theme on a 320 dp screen turns "banner_#.png"
     * into "banner_dark_low.png".
     */
    internal fun setupSlider() {
        // Only two description keys are read: description_fa, or description_en for any other
        // language.
        var lang = "fa"
        sldMain?.removeAllSliders()
        var low = true
        val json = prefs("Slider").string("slider_json")
        if (json.isEmpty()) {
            val sliderItem: BaseSliderView = TextSliderView(this)
            sliderItem.setScaleType(BaseSliderView.ScaleType.CenterInside)
            sliderItem.image(R.drawable.img_slider_def)
            sliderItem.description(getStr(R.string.make_your_home_smarter_easily_with_pek_products))
            sldMain?.addSlider(sliderItem)
            sldMain?.setDuration(5000)
        } else {
            try {
                // screens of 340dp width or less get the low resolution images
                val width = (deviceInfo(this)["deviceScreenDimensionsDpis"] as String?)
                    ?.split(" x ")?.get(0)?.toInt() ?: 411
                if (width > 340) low = false
            } catch (e: Throwable) {
                low = false
            }
            try {
                if (resources.currentLocale().language != "fa") lang = "en"
                // A malformed item throws and ends the loop. Slides added before it stay in the
                // slider.
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val sliderItem: BaseSliderView = TextSliderView(this)
                    sliderItem.description(obj.getString("description_$lang"))
                    val imageUrl = obj.getString("image").replace(
                        "#",
                        if (isDarkMode(this)) {
                            if (low) "dark_low" else "dark"
                        } else {
                            if (low) "light_low" else "light"
                        }
                    )
                    sliderItem.image(imageUrl)
                    // Each listener captures its own JSON object, so a click opens that slide's
                    // url.
                    sliderItem.setOnSliderClickListener { slideItem -> openSlideUrl(obj, slideItem) }
                    sliderItem.setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                    sldMain?.addSlider(sliderItem)
                }
                sldMain?.setDuration(5000)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Does nothing when the item has no "url" or an empty one. Otherwise the url opens with
     * ACTION_VIEW.
     */
    private fun openSlideUrl(obj: JSONObject, slideItem: BaseSliderView) {
        if (obj.optString("url").isNullOrEmpty()) return
        val intent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(obj.getString("url")) }
        startActivity(intent)
    }

    /**
     * On every connection change, updates the connection button in the toolbar
     * (no network = ic_cancel, else data or wifi) and restarts the connections that depend on it.
     *
     * Synchronized because the wifi and data monitors may report at the same time.
     */
    @Synchronized
    internal fun onNetworkChanged(network: Network?, animation: Boolean) {
        Logger.log(
            "Me-MainAct",
            "networkChanged() > App.isWifiAvailable: ${App.isWifiAvailable}, App.isOnline: ${App.isOnline}  |  hotspot: " +
                    "${isHotspotOn(this)} - vpn: ${isVpnConnected(this)} - wifi: ${isWifiConnected(this)}" +
                    " - data: ${isDataConnected(this)} - sim: ${hasSim(this)}"
        )
        App.addCrashBreadcrumb(
            "MainAct > networkChanged() " + App.isWifiAvailable + ", " + App.isOnline +
                    " - hotspot: ${isHotspotOn(this)} - vpn: ${isVpnConnected(this)} - wifi: ${isWifiConnected(this)}" +
                    " - data: ${isDataConnected(this)} - sim: ${hasSim(this)}"
        )
        // The remote connection is restarted on every network change.
        RemoteConnection.connect(this)
        // Records are synced only when the server is up and the app is active.
        if (ServerStatus.isUp() && App.isActive) {
            Record.CREATOR.sync()
        }
        // Services are disconnected after 1.5 s only when at least one device exists, child lock
        // is not fully active, the app is active and this screen is not paused.
        if ((DevicesTabFrg.instance?.getDeviceCount() ?: 0) > 0 && !AppPrefs.get(this).isChildLockFullyActive && App.isActive && !paused) {
            runAfter(1500, DisconnectServicesAction)
        }

        // When the probe reports connectivity, a new ApiClient is prepared, attached and registers
        // the current device list. ReloadActivityAction then runs 2 s later. When it reports no
        // connectivity, nothing happens.
        checkInternet({ connected: Boolean ->
            if (connected) {
                val api = ApiClient()
                api.prepare()
                api.attach(this)
                api.register(baseContext, DevicesTabFrg.instance?.getDevices())
                runAfter(2000, ReloadActivityAction(this))
            }
        }, "https://smart-home.example".asUrl(), 4000L, 2000L)

        // DATA while online shows ic_data. WIFI shows ic_wifi_on only when ConnMngr reports a
        // non-blank SSID, so WIFI with a blank SSID falls through to ic_cancel.
        imgbConnection.setImageResource(
            if (App.networkType == App.NetworkType.DATA && App.isOnline) {
                R.drawable.ic_data
            } else if (App.networkType == App.NetworkType.WIFI && !ConnMngr.getWifiSsid(this).isBlank()) {
                R.drawable.ic_wifi_on
            } else R.drawable.ic_cancel
        )

        // The connection prompt is shown 500 ms later, and only for calls made without animation
        // while the screen is started.
        if (!animation && !stopped) {
            runAfter(500, PromptAction(ConnectionChecker(), this))
        }

        Logger.setDeviceInfo(deviceDetails(this))
        // The Firebase token is fetched on every change. On success it is given to FcmTokenLogger;
        // on failure the error is printed.
        val tsk = FirebaseMessaging.getInstance().token
        tsk.addOnSuccessListener { token -> FcmTokenLogger(token) }
        tsk.addOnFailureListener { e: Exception -> e.printStackTrace() }

        // Each emitted device list goes to onListUpdated.
        App.database?.deviceDao?.observeDevices()
            ?.let { it.observeWith(this) { list -> onListUpdated(list) } }
        // Only on Wi‑Fi: after 1 s, the device host's /Networks is queried with CMD=1, and the
        // reply starts the NetworkInfoHandler chain.
        if (App.networkType == App.NetworkType.WIFI && ConnMngr.isWifiConnected(baseContext)) {
            runAfter(1000) {
                RequestBuilder(this@MainAct)
                    .setUrl(Hosts.deviceUrl + "/Networks?")
                    .addParam("CMD", "1")
                    .send({ NetworkInfoHandler.handleNetworkInfo(it, this@MainAct, Hosts.deviceUrl) }, NetworkInfoErrorLogger::logError)
            }
        }
    }

    private fun onListUpdated(p: List<*>?) {
        // A null or empty device list schedules ReleaseCurrentAction 1 s later. Non-empty lists do
        // nothing.
        if (p.isNullOrEmpty()) runAfter(1000, ReleaseCurrentAction())
    }

    /**
     * The when branch is chosen from currentTab: firstTab calls DevicesFragment.onHide and
     * secondTab calls TimersFragment.selectAllTimers. Any other value does nothing.
     */
    private fun onTabActionClick(activity: MainAct, view: View) {
        when (activity.currentTab) {
            firstTab -> DevicesFragment.getInstance()?.onHide()
            secondTab -> TimersFragment.instance?.selectAllTimers()
        }
    }

    /**
     * Each tab that is not hidden is asked to refresh using the pull layout. If no refresh
     * started, the spinner is stopped at once instead of running until the 5 s timeout set in
     * onCreate.
     */
    private fun onPullRefresh(activity: MainAct) {
        App.addCrashBreadcrumb("MainAct > onCreate() > prl onRefreshListener")
        var devicesRefreshed = false
        if (DevicesTabFrg.instance?.isHidden == false) {
            devicesRefreshed = DevicesTabFrg.instance?.presenter?.refresh(activity.prl) == true
        }
        var timersRefreshed = false
        if (TimersFragment.instance?.isHidden == false) {
            timersRefreshed = TimersTabFrg.instance?.controller?.refresh(activity.prl) == true
        }
        if (!devicesRefreshed && !timersRefreshed) activity.prl?.finishRefreshing()
    }

    /**
     * Refresh errors are reported to Countly as handled exceptions rather than crashes.
     */
    private fun onRefreshError(throwable: Throwable) {
        Countly.sharedInstance().crashes().recordHandledException(throwable)
    }

    private fun reconnectDevice(activity: MainAct) {
        // Forces a new connection to the current device on the DEVICES tab. DEVICE_RESTARTING uses
        // it once the device is back.
        ConnMngr.createForActivity(activity).connect(ConnMngr.getCurrentDevice(), BaseDeviceFragment.Tab.DEVICES, forceReconnect = true)
    }

    private fun shakeFab(activity: MainAct) {
        YoYo.with(Techniques.Shake).playOn(activity.fabChildLock)
    }

    /**
     * drawerLayout is looked up with findViewById on every access. The other getters return the
     * synthetic view fields, and secondaryButton is always null.
     */
    val drawerLayout: DrawerLayout? get() = findViewById(R.id.drawerLayout)
    val settingsButton: AppCompatImageButton? get() = imgbToolbarSetting
    val secondaryButton: AppCompatImageButton? get() = null
    val menuButton: AppCompatImageButton? get() = imgbMenu
    val refreshLayout: PullRefreshLayout? get() = prl
    val bottomPanel: RelativeLayout? get() = rltActions

    /**
     * Opening runs the bounds transition at once, hides rltExpand and slides rltActions to
     * translationY 0 over 100 ms. Closing only schedules the transition 200 ms later.
     */
    fun showActions(isOpen: Boolean, fullExpand: Boolean) {
        App.addCrashBreadcrumb("showActions() $isOpen")
        // The action panels are excluded so only their own translation moves them, not the 150 ms
        // bounds change on the container.
        val action = {
            val transition = ChangeBounds()
            transition.excludeTarget(frmActions, true)
            transition.excludeChildren(frmActions, true)
            transition.excludeTarget(rltActions, true)
            transition.excludeChildren(rltActions, true)
            transition.setDuration(150)
            TransitionManager.beginDelayedTransition(rltContentMainContainer, transition)
        }
        if (isOpen) {
            action()
            rltExpand?.visibility = View.GONE
            rltActions?.visibility = View.VISIBLE
            rltActions?.animate()
                ?.translationY(0f)
                ?.setDuration(100)
                ?.setInterpolator(DecelerateInterpolator())
                ?.start()
        } else {
            runAfter(200) { action() }
        }
    }

    /**
     * Location results are forwarded first. For request code 1998 with RESULT_OK, the
     * restore_device extra chooses between releasing the device fragments after 500 ms and
     * refreshing both tabs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        App.addCrashBreadcrumb("MainAct > onActivityResult() $requestCode, $resultCode, ${data?.extras}")
        super.onActivityResult(requestCode, resultCode, data)
        LocationHelper.obtain(this).onActivityResult2(requestCode, resultCode, data)
        if (requestCode == 1998 && resultCode == Activity.RESULT_OK) {
            if (data?.boolExtra("restore_device") == true) {
                runAfter(500, ReleaseFragmentsAction())
            } else {
                DevicesTabFrg.instance?.refreshDevices()
                TimersTabFrg.instance?.refreshTimers()
            }
        }
    }

    /**
     * Back press goes through these steps in order: an open drawer, a visible device screen,
     * registered dispatcher callbacks, the current tab's own handling, a switch to the first tab,
     * and finally double-press-to-exit.
     */
    override fun onBackPressed() {
        App.addCrashBreadcrumb("MainAct > onBackPressed()")

        if (drawerLayout?.isDrawerOpen(scvMenu) == true) {
            drawerLayout?.closeDrawer(scvMenu)
            return
        }
        // An open device screen takes back first: its control screen's overlays, then the screen itself.
        DeviceFragment.instance?.takeIf { it.isVisible }?.let { if (it.baseFragment?.onBackPressed() != true) it.closeScreen(); return }
        // Screens that registered their own back callback (charts, operators, function picker).
        if (onBackPressedDispatcher.hasEnabledCallbacks()) return super.onBackPressed()

        // A tab handler that returns true is treated as having consumed the press. A null instance
        // gives null, and the press continues to the next step.
        val anyFragmentBackPressedHandle: Boolean? = when (bottombar.selectedIndex) {
            firstTab -> DevicesTabFrg.instance?.canRefreshDevices()
            secondTab -> TimersTabFrg.instance?.clearTimerSelection()
            else -> false
        }
        if (anyFragmentBackPressedHandle == true) return

        // switch to the first tab before exiting
        if (bottombar.selectedIndex != firstTab) {
            bottombar.selectTabAt(firstTab)
            return
        }
        // Example: the first press shows a toast and sets the flag. A second press within 1 s
        // finishes the activity. After 1 s the flag resets and the toast shows again.
        if (exitedViaAnyFab) {
            finish()
        } else {
            toast(getStr(R.string.click_more_to_exit))
            runAfter(1000) { exitedViaAnyFab = false }
            exitedViaAnyFab = true
        }
    }

    /**
     * Registered in onCreate but takes no action on back stack changes.
     */
    override fun onBackStackChanged() {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Any exception while building the breadcrumb is swallowed so that super still runs.
        try {
            App.addCrashBreadcrumb("MainAct > onConfigurationChanged() diff: " + newConfig.diff(resources.configuration))
        } catch (e: Throwable) {
        }
        super.onConfigurationChanged(newConfig)
        Logger.log("Me-MainAct", "onConfigurationChanged()")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The static flags are cleared here because a new instance starts not paused, stopped or
        // destroyed.
        paused = false
        stopped = false
        destroyed = false
        App.isFocused = true
        App.addCrashBreadcrumb("MainAct > onCreate() savedInstanceState: $savedInstanceState")
        Logger.log("Me-MainAct", "onCreate() savedInstanceState: $savedInstanceState")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            wrapLocale(this, AppPrefs.get(baseContext).appLang)
        }
        setContentView(R.layout.act_main)
        // Removing before adding keeps a single registration if onCreate runs again.
        sfm.removeOnBackStackChangedListener(this)
        sfm.addOnBackStackChangedListener(this)

        handleIntent(intent)

        RemoteConnection.init(applicationContext)

        // tab order follows the layout direction
        firstTab = if (resources.isRtl()) 1 else 0
        // Example: Persian (RTL) gives firstTab 1 and secondTab 0. English gives 0 and 1.
        secondTab = if (!resources.isRtl()) 1 else 0

        val locale = resources.currentLocale()
        // The intro appears only while frgLangShown is false and the default time zone differs
        // from Zone.ASIA_TEHRAN. In every other case the changelog path leads to init.
        if (!AppPrefs.get(this).frgLangShown && TimeZone.getDefault() != Zone.ASIA_TEHRAN.timeZone) {
            App.addCrashBreadcrumb("MainAct > onCreate() > frgLangShown == false")
            val handler = MainActLocaleChangeHandler(locale, this, savedInstanceState)
            // An intro that the system restored with this screen takes the handler in place of a
            // second intro under it.
            val restored = supportFragmentManager.findFragmentByTag("IntroFrg") as IntroFragment?
            if (restored != null) restored.listener = handler
            else supportFragmentManager.beginTransaction().add(
                R.id.drawerLayout,
                IntroFragment.newInstance(handler),
                "IntroFrg"
            ).addToBackStack("IntroFrg").commit()
        } else {
            showChangelog(savedInstanceState)
        }

        bottombar.setOnTabSelectListener(object : AnimatedBottomBar.OnTabSelectListener {
            override fun onTabSelected(
                lastIndex: Int,
                lastTab: AnimatedBottomBar.Tab?,
                newIndex: Int,
                newTab: AnimatedBottomBar.Tab
            ) {
                // Tab work waits until the activity is resumed. A tab selected while paused is
                // handled on return.
                lifecycleScope.launchWhenResumed {
                    onTabSelectedCoroutine(newIndex)
                }
            }
        })
        // Each drawer item closes the drawer before acting.
        itmSetting?.setSafeOnClickListener {
            App.addCrashBreadcrumb("MainAct > onCreate() > itmSetting setSafeOnClickListener")
            drawerLayout?.closeDrawer(scvMenu)
            startActivity(Intent(this, AppSettingAct::class.java))
        }
        itmChangelog?.setSafeOnClickListener {
            App.addCrashBreadcrumb("MainAct > onCreate() > itmChangelog setSafeOnClickListener")
            drawerLayout?.closeDrawer(scvMenu)
            // Opens in DEBUG mode without a listener, so closing this dialog does not run init
            // again.
            ChangelogDialog.show(
                this,
                ShowMode.DEBUG,
                0,
                false,
                ChangelogDialog.latestVersion,
                StyledText(getStr(R.string.whatsnew)),
                StyledText(getStr(R.string.close)),
                ChangelogParser.run { getAppVersion() },
                R.xml.changelog,
                3
            )
        }
        itmDemo?.setSafeOnClickListener {
            App.addCrashBreadcrumb("MainAct > onCreate() > itmDemo setSafeOnClickListener")
            drawerLayout?.closeDrawer(scvMenu)
            DeviceFragment.instance?.reload()
            // The device screen reloads at once, and DbRefreshAction runs 700 ms later through
            // runLater.
            runLater(700, DbRefreshAction(this))
        }
        itmPrivacy?.setSafeOnClickListener {
            App.addCrashBreadcrumb("MainAct > onCreate() > itmPrivacy setSafeOnClickListener")
            drawerLayout?.closeDrawer(scvMenu)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppApiHolder.privacyUrl)))
        }
        itmAboutUs?.setSafeOnClickListener {
            App.addCrashBreadcrumb("MainAct > onCreate() > itmAboutUs setSafeOnClickListener")
            drawerLayout?.closeDrawer(scvMenu)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://smart-home.example")))
        }
        itmContactUs?.setSafeOnClickListener {
            App.addCrashBreadcrumb("MainAct > onCreate() > itmContactUs setSafeOnClickListener")
            drawerLayout?.closeDrawer(scvMenu)
            // ACTION_DIAL only fills in the dialer with the support number and places no call.
            val intent = Intent(
                Intent.ACTION_DIAL,
                Uri.fromParts("tel", ApiClient.supportPhone(), null)
            )
            startActivity(intent)
        }
        itmShareApp?.setSafeOnClickListener {
            App.addCrashBreadcrumb("MainAct > onCreate() > itmShareApp setSafeOnClickListener")
            drawerLayout?.closeDrawer(scvMenu)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, this@MainAct.getStr(R.string.app_name))
                putExtra(
                    Intent.EXTRA_TEXT,
                    "\n" + this@MainAct.getStr(R.string.i_suggest_you_install_Smart_Pek_and_make_life_easy_and_smart) +
                            "\n\nhttps://smart-home.example"
                )
            }
            startActivity(
                Intent.createChooser(
                    shareIntent,
                    getStr(R.string.download_from_the_site)
                )
            )
        }
        // Cleanup runs first, and the activity finishes 200 ms later.
        itmExit?.setSafeOnClickListener {
            App.addCrashBreadcrumb("MainAct > onCreate() > itmExit setSafeOnClickListener")
            drawerLayout?.closeDrawer(scvMenu)
            ExitHelper.cleanUp(this)
            runAfter(200) { finish() }
        }
        imgbMenu?.setSafeOnClickListener {
            App.addCrashBreadcrumb("MainAct > onCreate() > imgbMenu setSafeOnClickListener")
            // The drawer stays closed while child lock is fully active. Otherwise the device
            // screen is collapsed before the drawer opens.
            if (!AppPrefs.get(this).isChildLockFullyActive) {
                DeviceFragment.instance?.collapse(false)
                drawerLayout?.openDrawer(scvMenu)
            }
        }
        imgvExpand?.setSafeOnClickListener { }
        imgbConnection?.setSafeOnClickListener {
            val popup = ConnectionPopup(this)
            // The last argument differs between RTL and LTR layouts.
            popup.showOnAnchor(it, 3, if (resources.isRtl()) 3 else 4)
        }
        imgbToolbarSetting?.setSafeOnClickListener {
            // Launched in lifecycleScope without waiting for resume, unlike tab selection.
            lifecycleScope.launch { onCreateSyncCoroutine() }
        }
        imgbToolbarSelectRoundSwitch?.setSafeOnClickListener { }
        imgbDebug?.setSafeOnClickListener {
            DebugDialog.obtain()?.show(supportFragmentManager, "DebugDialog")
        }
        // This is the one toolbar button here with a plain click listener instead of
        // setSafeOnClickListener.
        imgbToolbarSelectAll?.setOnClickListener { onTabActionClick(this, it) }
        imgbToolbarSelect?.setSafeOnClickListener {
            App.addCrashBreadcrumb("ImgbToolbarSelect() onClick")
            // The fragment that receives the tap is chosen from currentTab, as in
            // onTabActionClick.
            when (currentTab) {
                firstTab -> DevicesFragment.getInstance()?.exitSelectMode()
                secondTab -> TimersFragment.instance?.onToolbarSelect()
            }
        }
        imgbToolbarDelete?.setSafeOnClickListener {
            App.addCrashBreadcrumb("ImgbToolbarDelete() onClick")
            when (currentTab) {
                firstTab -> DevicesFragment.getInstance()?.onShow()
                secondTab -> TimersFragment.instance?.onToolbarDelete()
            }
        }

        // Pull refresh gets a 5 s timeout, and its errors go to onRefreshError.
        prl?.timeoutEnabled = true
        prl?.timeoutMs = 5000L
        prl?.setOnRefreshListener { onPullRefresh(this) }
        prl?.setOnErrorListener { throwable -> onRefreshError(throwable) }
        fabChildLock?.setSafeOnClickListener {
            // The pending auto-hide is cancelled before the button hides itself and the UNLOCK
            // dialog opens.
            fabChildLock?.removeCallbacks(hideFabRunnable)
            fabChildLock?.gone(true)
            ChildLockDialog.createInstance(ChildLockDialog.Mode.UNLOCK)
                ?.show(supportFragmentManager, "ChildLockDialog")
        }
    }

    /**
     * All flags are set and event delivery stops. The remote connection is torn down and its
     * instance cleared only when the control notification is off; otherwise the connection is
     * kept.
     */
    override fun onDestroy() {
        Logger.log("Me-MainAct", "onDestroy()")
        App.addCrashBreadcrumb("MainAct > onDestroy()")
        paused = true
        stopped = true
        destroyed = true
        App.isSyncing = false
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        App.dismissAllDialogs()
        LocationHelper.obtain(this).clearPending()
        wifiWatcher?.unregisterCallback()
        dataWatcher?.unregisterCallback()
        if (!AppPrefs.get(this).showControlNotification) {
            RemoteConnection.instance?.disconnect(true)
            RemoteConnection.instance = null
        }
        super.onDestroy()
    }

    /**
     * Receives AppEvent on the main thread. Registration happens in onStart and removal only in
     * onDestroy, so events also arrive while the activity is stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AppEvent) {
        Logger.log("Me-MainAct", "onMessageEvent() event: $event")
        when (event) {
            AppEvent.DEVICES_CHANGED -> {
                DeviceFragment.instance?.reload()
                TimerActions.instance?.reloadTimers()
            }

            AppEvent.DEVICE_RESTARTING -> {
                showMessage(getStr(R.string.the_device_is_restarting__wait_a_moment))
                // A message is shown, and once waitForReconnect reports ready, the device is
                // reconnected by force.
                waitForReconnect(onReady = { reconnectDevice(this) })
            }

            AppEvent.CONNECTING -> {
                prbConnection.visible()
                imgbConnection.gone()
            }

            AppEvent.CONNECTED -> {
                prbConnection.gone()
                imgbConnection.visible()
            }

            AppEvent.LOCALE_CHANGED -> {
                // After 700 ms the intro is popped if present and the device screen reloads. The
                // static tab indexes are recomputed before recreate, so they already match the new
                // direction.
                runAfter(700) {
                    if (supportFragmentManager.findFragmentByTag("IntroFrg") != null)
                        supportFragmentManager.popBackStack("IntroFrg", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    DeviceFragment.instance?.reload()

                    firstTab = if (resources.isRtl()) 1 else 0
                    secondTab = if (!resources.isRtl()) 1 else 0

                    recreate()
                }
            }

            AppEvent.COMMAND_MESSAGE_SEND_FAILED -> {
                // The three command events each pass the same state code to both the device screen
                // and the timer actions.
                DeviceFragment.instance?.setMessageState(0)
                TimerActions.instance?.updateMessageState(0)
            }

            AppEvent.COMMAND_MESSAGE_SENT -> {
                DeviceFragment.instance?.setMessageState(1, 0)
                TimerActions.instance?.updateMessageState(1, 0)
            }

            AppEvent.STATE_MESSAGE_RECEIVED -> {
                DeviceFragment.instance?.setMessageState(2)
                TimerActions.instance?.updateMessageState(2)
            }

            AppEvent.SELECTOR_DEVICE_RIGHT -> {
                // When the device screen is visible, the selection moves right with the NTFY
                // source. Otherwise the current device is opened.
                if (DeviceFragment.instance?.isVisible == true) DeviceFragment.instance
                    ?.select(DeviceSelector.Side.RIGHT, CommandSource.NTFY)
                else DevicesFragment.getInstance()?.openCurrentDevice()
            }

            AppEvent.SELECTOR_DEVICE_LEFT -> {
                // Mirrors the right selector, moving left.
                if (DeviceFragment.instance?.isVisible == true) DeviceFragment.instance
                    ?.select(DeviceSelector.Side.LEFT, CommandSource.NTFY)
                else DevicesFragment.getInstance()?.openCurrentDevice()
            }

            AppEvent.APP_IS_LOCKED -> {
                // Each lock event restarts the 5 s window. Example: events at 0 s and 3 s hide the
                // button at 8 s. The shake starts 100 ms after it becomes visible.
                fabChildLock?.removeCallbacks(hideFabRunnable)
                fabChildLock?.postDelayed(hideFabRunnable, 5000)
                fabChildLock?.visible(true)
                fabChildLock?.postDelayed({ shakeFab(this) }, 100)
            }

            else -> {
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent to the running activity goes through the same deferred handling as the one
        // in onCreate.
        handleIntent(intent)
    }

    override fun onPause() {
        Logger.log("Me-MainAct", "onPause()")
        App.addCrashBreadcrumb("MainAct > onPause()")
        super.onPause()
        // Only paused is set. stopped stays false until onStop.
        paused = true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        App.addCrashBreadcrumb(
            "MainAct > onRequestPermissionsResult() " +
                    "$requestCode, [${permissions.joinToString()}], [${grantResults.joinToString()}]"
        )
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are forwarded after super, so LocationHelper sees every request code.
        LocationHelper.obtain(this).onRequestPermissionsResult2(requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        App.addCrashBreadcrumb("MainAct > onRestoreInstanceState()")
        super.onRestoreInstanceState(savedInstanceState)
        Logger.log("Me-MainAct", "onRestoreInstanceState(savedInstanceState)")
    }

    override fun onResume() {
        Logger.log("Me-MainAct", "onResume()")
        App.addCrashBreadcrumb("MainAct > onResume()")
        super.onResume()
        // Both branches create the ConnMngr for this activity.
        if (ConnMngr.peekValue() == null) {
            ConnMngr.createForActivity(this)
        } else {
            ConnMngr.createForActivity(this)
        }
        paused = false
        stopped = false
        destroyed = false
        // Both canRefresh flags are set to true so the next onStart can refresh.
        SettingAct.canRefresh = true
        TimersAct.canRefresh = true
        App.isFocused = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        App.addCrashBreadcrumb("MainAct > onSaveInstanceState()")
        super.onSaveInstanceState(outState)
        // The tab index is saved after super. init reads it back under the same key.
        outState.putInt("currentTab", currentTab)
        Logger.log("Me-MainAct", "onSaveInstanceState(outState)")
    }

    /**
     * When both canRefresh flags are true, each tab decides whether its coroutine starts.
     * Afterwards both flags are set to true again.
     */
    override fun onStart() {
        Logger.log("Me-MainAct", "onStart()")
        App.addCrashBreadcrumb("MainAct > onStart()")
        super.onStart()
        try {
            App.dismissAllDialogs()
            if (SettingAct.canRefresh && TimersAct.canRefresh) {
                // getOrCreate can create the tab fragments here even before init adds them.
                if (DevicesTabFrg.getOrCreate().canRefreshDevices(true)) {
                    // Calls the package-level onStart function, not this override.
                    lifecycleScope.launch { com.brideto.ui.onStart() }
                }
                if (TimersTabFrg.getOrCreate().clearTimerSelection(true)) {
                    lifecycleScope.launch { onStartCoroutine2() }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        paused = false
        stopped = false
        destroyed = false
        SettingAct.canRefresh = true
        TimersAct.canRefresh = true
        App.isFocused = true
        App.isSyncing = false
        Countly.sharedInstance().onStart(this)
        // The isRegistered check keeps a single EventBus registration across repeated onStart
        // calls.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onStop() {
        Logger.log("Me-MainAct", "onStop()")
        App.addCrashBreadcrumb("MainAct > onStop()")
        super.onStop()
        paused = true
        stopped = true
        // destroyed is cleared because a stopped activity can still restart.
        destroyed = false
        Countly.sharedInstance().onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The focus state is shared app-wide through App.isFocused.
        App.isFocused = hasFocus
        Logger.log("Me-MainAct", "onWindowFocusChanged() > hasFocus: ${App.isFocused}")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(connectionType: Protocol?) {
        Logger.log("Me-MainAct", "onMessageEvent() connType: $connectionType")
        DeviceFragment.instance?.updateConnType(connectionType)
        TimerActions.instance?.onConnTypeChanged(connectionType)
    }


    /**
     * Handles Volley errors from the /Device request.
     */
    object DeviceErrorLogger {
        @JvmStatic
        fun logError(error: VolleyError) {
            error.printStackTrace()
        }
    }

    /**
     * Holds the values gathered by the request chain. The Ref holders are the same objects
     * NetworkInfoHandler created, so the type and IP are read from them, not from copies.
     */
    class DeviceResponseHandler(var ssid: String, var similarFlag: Ref.BooleanRef, var wifiSecurity: String, var version: Double?, var connIp: Ref.ObjectRef<String>, var username: String, var password: String,
                                var act: MainAct, var type: Ref.ObjectRef<DeviceType>, var mac: String) {
        fun handleDeviceResponse(deviceResponse: String) {
            try {

                // Parse the device data (JSON) and add or update the matching Device entity in the local database

                val data = JSONObject(deviceResponse)
                // A missing or non-numeric lamp_type becomes 0.
                val ctrlType = StringUtils.toIntOrZero(data.optString("lamp_type"))
                val modems = data.getJSONArray("modem")
                var deviceName = data.optString("known_name")
                // Re-decodes the name: its characters are turned back into bytes as ISO-8859-1 and
                // read again as UTF-8. This recovers UTF-8 text, such as non-Latin names, that had
                // been decoded as Latin-1.
                deviceName = String(deviceName.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                // The stored device is looked up with the SSID.
                val d = App.database!!.deviceDao.findByIp(ssid)
                if (d != null) {
                    // Update the already known device
                    if (d.isSimilarType == true && similarFlag.element) {
                        d.name = deviceName
                    }
                    d.isSimilarType = false
                    d.wifiSecurity = wifiSecurity
                    d.ctrlType = ctrlType
                    d.version = version
                    d.connIp = connIp.element
                    d.connType = Protocol.UDP
                    d.setModems(modems)
                    d.mqttUsername = username
                    d.mqttPassword = password
                    App.database!!.deviceDao.update(d)
                } else {
                    // The new device is saved once its name is known
                    Device.CREATOR.fetchNameAsync(act, false, null, type.element, emptyList(), SaveNewDeviceAction(ssid, mac, wifiSecurity, type, ctrlType, version, act, username, password, connIp, modems)::saveNewDevice)
                }
                App.database!!.deviceDao.deleteByType(type.element)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

    }

    /**
     * Reads ID and pass from the CMD=13 reply, which become the MQTT username and password. It
     * then requests /Device with CMD=1 and passes everything to DeviceResponseHandler.
     */
    object DeviceIdResponseHandler {
        @JvmStatic
        fun handleDeviceIdResponse(response: String, act: MainAct, baseUrl: String, ssid: String, similarFlag: Ref.BooleanRef, wifiSecurity: String, version: Double?, connIp: Ref.ObjectRef<String>, type: Ref.ObjectRef<DeviceType>, mac: String) {
            try {
                val deviceData = JSONObject(response)
                val username = deviceData.getString("ID")
                val password = deviceData.getString("pass")
                RequestBuilder(act)
                        .setUrl("$baseUrl/Device?")
                        .addParam("CMD", "1")
                        .send({ deviceResponse -> DeviceResponseHandler(ssid, similarFlag, wifiSecurity, version, connIp, username, password, act, type, mac).handleDeviceResponse(deviceResponse) }) { error -> DeviceErrorLogger.logError(error) }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Starts the device chain from the /Networks reply. It reads the IP, SSID, MAC, version and
     * type, then requests CMD=13. The security value is always "PSK".
     */
    object NetworkInfoHandler {
        @JvmStatic
        fun handleNetworkInfo(networkResponse: String, act: MainAct, baseUrl: String) {
            try {
                val networkData = JSONObject(networkResponse)
                val connIp = Ref.ObjectRef<String>()
                connIp.element = networkData.getString("yourIP")
                // A reply containing "IP unset" falls back to Hosts.deviceIp.
                if (connIp.element.contains("IP unset")) {
                    connIp.element = Hosts.deviceIp
                }
                val ssid = DeviceConnector.normalizeSsid(networkData.getString("APSSID"))
                // Locale.US keeps the uppercase MAC the same on every device locale.
                val mac = networkData.getString("APmacAddress").uppercase(Locale.US)
                val deviceVer = networkData.getString("device_ver")
                // Numeric part at the end of the device version
                val digitRegex = Regex("\\d*\\.?\\d*$")
                val version = digitRegex.find(deviceVer)?.value?.toDoubleOrNull()
                val type = Ref.ObjectRef<DeviceType>()
                type.element = DeviceType.Companion.fromSsid(ssid)
                val similarFlag = Ref.BooleanRef()
                // If the raw SSID gives VARIOUS, the normalized SSID is tried. A match on that
                // second try sets similarFlag.
                if (type.element == DeviceType.VARIOUS) {
                    type.element = DeviceType.Companion.fromNormalizedSsid(ssid)
                    if (type.element != DeviceType.VARIOUS) {
                        similarFlag.element = true
                    }
                }
                RequestBuilder(act)
                        .setUrl("$baseUrl/Networks?")
                        .addParam("CMD", "13")
                        .send({ response -> DeviceIdResponseHandler.handleDeviceIdResponse(response, act, baseUrl, ssid, similarFlag, "PSK", version, connIp, type, mac) }) { error -> NetworksErrorLogger.logError(error) }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Handles Volley errors from the first /Networks request.
     */
    object NetworkInfoErrorLogger {
        @JvmStatic
        fun logError(error: VolleyError) {
            error.printStackTrace()
        }
    }

    /**
     * Handles Volley errors from the CMD=13 request.
     */
    object NetworksErrorLogger {
        @JvmStatic
        fun logError(error: VolleyError) {
            error.printStackTrace()
        }
    }

    /**
     * A click handler that ignores every click.
     */
    object NoOpViewClickListener : (View) -> Unit {
        override fun invoke(view: View) {}
    }

    /**
     * Scheduled when the device list is empty. It calls addDevice3 if DevicesFragment exists and
     * prints any exception.
     */
    internal class ReleaseCurrentAction : Function0<Unit> {

        override fun invoke() {
            try {
                val instance = DevicesFragment.getInstance()
                if (instance != null) {
                    instance.addDevice3()
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Releases the group and device fragments if they exist. It is scheduled after a device
     * restore.
     */
    internal class ReleaseFragmentsAction : Function0<Unit> {

        override fun invoke() {
            val groupFrg = GroupDeviceFrg.instance
            if (groupFrg != null) {
                groupFrg.release()
            }
            val deviceFrg = DeviceFragment.instance
            if (deviceFrg != null) {
                deviceFrg.release()
            }
        }
    }

    /**
     * The changelog listener: init runs only if the activity is not yet destroyed when the dialog
     * closes.
     */
    internal class RunIfAliveAction(var act: MainAct, var savedInstanceState: Bundle?, var isRestart: Boolean?) : Function0<Unit?> {
        override fun invoke() {
            if (!act.isDestroyed) {
                act.init(savedInstanceState, isRestart)
            }
        }
    }

    /**
     * Runs SetupChecker against this activity.
     */
    internal class RunSetupCheckAction(var act: MainAct) : Function0<Unit?> {
        override fun invoke() {
            SetupChecker.check(act)
        }
    }

    /**
     * Runs the wrapped action, shows tv_below_1, then slides llAddDevice up and hides it at the
     * end.
     */
    internal class SlideOutAction(var action: Function0<Unit>, var act: MainAct) : Function0<Unit?> {

        override fun invoke() {
            action.invoke()
            val belowView: A3RelativeLayout? = act.findViewById(R.id.tv_below_1)
            if (belowView != null) {
                belowView.visibility = View.VISIBLE
            }
            val addDeviceView: A3RelativeLayout? = act.findViewById(R.id.llAddDevice)
            val animator = addDeviceView?.animate()
            if (animator == null) return
            val currentView: A3RelativeLayout? = act.findViewById(R.id.llAddDevice)
            val bottom = currentView?.bottom?.toFloat() ?: 0f
            // Slide the view up by its bottom position, then hide it
            val translated = animator.translationY(bottom * -1f)
            val timed = translated?.setDuration(100)
            val slideAnimator = timed?.setInterpolator(AccelerateInterpolator())
            if (slideAnimator == null) return
            slideAnimator.withEndAction { hideView(act) }
            slideAnimator.start()
        }

        companion object {
            /**
             * Hides llAddDevice if it exists and does nothing otherwise.
             */
            fun hideView(act: MainAct) {
                val v: A3RelativeLayout? = act.findViewById(R.id.llAddDevice)
                if (v != null) {
                    v.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Inserts a new Device named by the fetched name. Its default channels are built for the type
     * and version, with the primary color, the UDP protocol, the collected IP and the modem list.
     */
    class SaveNewDeviceAction(var ssid: String, var mac: String, var wifiSecurity: String, var type: Ref.ObjectRef<DeviceType>, var ctrlType: Int, var version: Double?, var act: MainAct, var username: String, var password: String,
                              var connIp: Ref.ObjectRef<String>, var modems: JSONArray) {
        fun saveNewDevice(name: String) {
            val dao = App.database!!.deviceDao
            val d = Device(name, ssid, mac, wifiSecurity, null, type.element, false, ctrlType, version, Channel.CREATOR.createDefaultChannels(type.element, act.baseContext, version), 1, null, null, null, username, password, null, getColor(act, R.color.colorPrimary))
            d.connIp = connIp.element
            d.connType = Protocol.UDP
            d.setModems(modems)
            dao.insert(d)
        }
    }

    /**
     * Suspends for 700 ms without blocking the thread.
     */
    suspend fun delay700Coroutine() {
        kotlinx.coroutines.delay(700L)
    }

    /**
     * delayedStartSecond runs on the IO dispatcher. The session is marked started only if it did
     * not throw.
     */
    suspend fun onStartCoroutine2() {
        try {
            withContext(Dispatchers.IO) {
                delayedStartSecond()
            }
            SessionState.instance.started = true
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Suspends for 50 ms without blocking the thread.
     */
    suspend fun delay50Coroutine() {
        kotlinx.coroutines.delay(50L)
    }

    /**
     * Suspends for 100 ms without blocking the thread.
     */
    suspend fun delay100Coroutine() {
        kotlinx.coroutines.delay(100L)
    }
}
