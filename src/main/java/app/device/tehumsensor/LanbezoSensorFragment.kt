/*
 * Shows a sensor device's temperature, humidity and light readings, with a reconnect button and
 * child-lock-guarded entry points to the operator and statistics screens. Readings come either
 * from the device's stored state or from a connect callback, and are parsed with Gson into a
 * Response; only the State section fills the text views, and any parse failure dims the values.
 * The connectState map is shared by onRefresh, the connect button and the refreshWithPull
 * callbacks, so each callback knows which trigger started the connection and updates only that
 * trigger's UI. While resumed, a coroutine also reconnects every two minutes.
 */
package app.device.tehumsensor

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.attr.ViewIds
import app.connect.DeviceHelper
import app.connection.AppPrefs
import events.AppEvent
import app.remote.ViewMode
import app.lanbezo.ui.LanbezoOperatorsFragment
import app.ui.base.BaseDeviceFragment
import app.ui.getActivityFragmentManager
import app.ui.getCoroutineScope
import app.ui.roundToDecimals
import app.ui.setOnSafeClick
import app.ui.showToast
import com.google.gson.Gson
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DemoDevice
import com.brideto.data.local.models.SwitchMode
import com.brideto.data.remote.Response
import com.brideto.ui.customviews.PowerButton
import com.brideto.ui.customviews.PowerButtonBase
import ui.chart.LanbezoStatisticsFragment
import ir.midenor.pullrefreshlayout.PullRefreshLayout
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

@SuppressLint("ClickableViewAccessibility")
class LanbezoSensorFragment : BaseDeviceFragment() {

    companion object {

        /**
         * Created lazily by the first newInstance call; every fragment it creates is appended, and
         * nothing in this class removes entries.
         */
        var instances: MutableList<LanbezoSensorFragment>? = null

        /**
         * Sets device before the fragment is returned, so later lifecycle methods can read it.
         */
        fun newInstance(device: Device): LanbezoSensorFragment {

            if(instances == null) {
                instances = mutableListOf()
            }

            val fragment = LanbezoSensorFragment().apply {
                this.device = device
            }

            instances?.add(fragment)

            return fragment
        }
    }

    // 0: refresh started by pull-to-refresh, 1: refresh started by the connect button
    private val connectState = mutableMapOf<Int, Boolean>(0 to false, 1 to false)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The superclass result is discarded; this fragment's own layout is what gets returned.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frg_dev_lanbezo_sensor, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unsubscribe in onStop, so the subscription lasts only while the fragment
        // is started.
        subscribe()
    }

    override fun onStop() {
        unsubscribe(emptyList())
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()

        // Demo devices are pointed at a local address on DemoDevice.port and saved to the database
        // before showDeviceState reads the device.
        if (device?.isDemo == true) {
            device?.connIp = "127.0.0.1:" + DemoDevice.port
            App.database?.deviceDao?.update(device!!)
        }

        showDeviceState()

        view.findViewById<AppCompatImageView>(ViewIds.btnConnect)?.setOnSafeClick {
            // The flag must be set before connecting so the callbacks in refreshWithPull toggle
            // the button and progress bar; scroll is passed as true here.
            connectState[1] = true

            refreshWithPull(null, true)
        }

        view.findViewById<PowerButton>(ViewIds.btnOperators)?.setOnSafeClick {

            // For a non-demo device with the child lock fully active, this posts APP_IS_LOCKED and
            // opens nothing; demo devices skip the check.
            if (!(device?.isDemo == true) && AppPrefs.get(requireContext()).isChildLockFullyActive) {
                EventBus.getDefault().post(AppEvent.APP_IS_LOCKED)
                return@setOnSafeClick
            }

            // The screen is added over frameGlob rather than replacing it, under the tag
            // onBackPressed looks up, with a back stack entry of the same name.
            this.getActivityFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.zoom_fade_enter,
                    R.anim.zoom_fade_exit,
                    R.anim.zoom_fade_enter,
                    R.anim.zoom_fade_exit
                )
                .add(R.id.frameGlob, LanbezoOperatorsFragment.newInstance(this.device), "LanbezoOperatorsFrg")
                .addToBackStack("LanbezoOperatorsFrg")
                .commit()
        }

        view.findViewById<PowerButton>(ViewIds.btnStatistics)?.setOnSafeClick {

            if (!(device?.isDemo == true) && AppPrefs.get(requireContext()).isChildLockFullyActive) {
                EventBus.getDefault().post(AppEvent.APP_IS_LOCKED)
                return@setOnSafeClick
            }

            // device must be non-null here because of the !! passed to create2.
            this.getActivityFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.zoom_fade_enter,
                    R.anim.zoom_fade_exit,
                    R.anim.zoom_fade_enter,
                    R.anim.zoom_fade_exit
                )
                .add(R.id.frameGlob, LanbezoStatisticsFragment.create2(this.device!!), "LanbezoStatisticsFrg")
                .addToBackStack("LanbezoStatisticsFrg")
                .commit()
        }
    }

    /**
     * With reset the response is dropped, and Gson returns null for null input, so state.section
     * throws and the catch shows the disconnected look. A null response without reset falls back
     * to the first stored state, or "" if there is none.
     */
    override fun applyState(response: String?, id: Int?, mode: SwitchMode?, reset: Boolean, withLoader: Boolean, scroll: Boolean) {
        var responseVal = response

        if (reset) {
            responseVal = null
        } else if (responseVal == null) {
            responseVal = device?.state?.getOrNull(0) ?: ""
        }

        try {

            val state = Gson().fromJson(responseVal, Response::class.java)

            // Other sections leave the views as they are; a State response restores full opacity
            // and hides both the connect button and the progress bar.
            if (state.section == ViewMode.State) {
                // When the data or field is missing, the nullable toString puts the text "null" in
                // the view.
                view?.findViewById<AppCompatTextView>(ViewIds.txtTemperature)?.text = (state.dataOf(0)?.temperature?.roundToDecimals(1)).toString()
                view?.findViewById<AppCompatTextView>(ViewIds.txtHumidity)?.text = (state.dataOf(0)?.humidity).toString()
                view?.findViewById<AppCompatTextView>(ViewIds.txtLight)?.text = (state.dataOf(0)?.light).toString()

                view?.findViewById<LinearLayout>(ViewIds.lnrValues)?.alpha = 1f

                view?.findViewById<AppCompatImageView>(ViewIds.btnConnect)?.visibility = View.GONE
                view?.findViewById<ProgressBar>(ViewIds.prbConnect)?.visibility = View.GONE
            }

        } catch (e: Throwable) {
            // Any failure, including a null parsed state, dims the values to 0.3 and shows the
            // connect button again.
            e.printStackTrace()

            view?.findViewById<LinearLayout>(ViewIds.lnrValues)?.alpha = .3f

            view?.findViewById<AppCompatImageView>(ViewIds.btnConnect)?.visibility = View.VISIBLE
        }
    }

    private fun showDeviceState() {

        try {
            // Reads only the first stored state; a null device or an empty state list lands in the
            // catch. Unlike applyState, a successful parse here does not reset the alpha or hide
            // the connect button.
            val state = Gson().fromJson((device!!.state)[0], Response::class.java)

            if (state.section == ViewMode.State) {
                view?.findViewById<AppCompatTextView>(ViewIds.txtTemperature)?.text = (state.dataOf(0)?.temperature?.roundToDecimals(1)).toString()
                view?.findViewById<AppCompatTextView>(ViewIds.txtHumidity)?.text = (state.dataOf(0)?.humidity).toString()
                view?.findViewById<AppCompatTextView>(ViewIds.txtLight)?.text = (state.dataOf(0)?.light).toString()
            }

        } catch (e: Throwable) {
            view?.findViewById<LinearLayout>(ViewIds.lnrValues)?.alpha = .3f

            view?.findViewById<AppCompatImageView>(ViewIds.btnConnect)?.visibility = View.VISIBLE
        }

        view?.findViewById<PowerButton>(ViewIds.btnOperators)?.appendStateToContentDescription = false
        view?.findViewById<PowerButton>(ViewIds.btnStatistics)?.appendStateToContentDescription = false

        // Refreshes the device state every two minutes while the fragment is resumed
        this.getCoroutineScope().launch {
            // repeatOnLifecycle cancels the block when the fragment drops below RESUMED and
            // restarts it on resume, so the first refresh always comes two minutes after each
            // resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                delay(120000)

                while (true) {
                    // This refresh sets no connectState flag, so its callbacks change the UI only
                    // if a pull or button refresh is still pending.
                    refreshWithPull(null, false)

                    delay(120000)
                }
            }
        }
    }

    override fun onBackPressed(): Boolean {
        // The operators screen is checked first; returning false leaves back handling to the
        // caller.
        if (isAdded && getActivityFragmentManager().findFragmentByTag("LanbezoOperatorsFrg") != null) {
            (getActivityFragmentManager().findFragmentByTag("LanbezoOperatorsFrg") as LanbezoOperatorsFragment).closeFragment()
            return true
        }

        if (isAdded && getActivityFragmentManager().findFragmentByTag("LanbezoStatisticsFrg") != null) {
            (getActivityFragmentManager().findFragmentByTag("LanbezoStatisticsFrg") as LanbezoStatisticsFragment).popStatisticsFragment()
            return true
        }

        return false
    }

    /**
     * This screen has no power toggle, so no power button is exposed to the base class.
     */
    override val powerButton: PowerButtonBase?
        get() = null

    @SuppressLint("NotifyDataSetChanged")
    override fun onDeviceChanged(deleted: Boolean, updated: Boolean) {
        super.onDeviceChanged(deleted, updated)
    }

    /**
     * The first callback shows the progress bar for button-started connects, the second handles
     * failure, and the third receives the socket response; connect's return value is passed back
     * to the caller.
     */
    private fun refreshWithPull(srl: PullRefreshLayout?, scroll: Boolean): Boolean {

        return DeviceHelper.ConnectActions.connect(this, activity, tab, device, scroll,
            {

                if (connectState[1] == true) {
                    view?.findViewById<AppCompatImageView>(ViewIds.btnConnect)?.visibility = View.GONE
                    view?.findViewById<ProgressBar>(ViewIds.prbConnect)?.visibility = View.VISIBLE
                }
            },
            {

                if (connectState[0] == true) {
                    // Each flag is cleared before its UI work so a later callback cannot repeat
                    // it; if both flags are set, both branches run.
                    connectState[0] = false

                    srl?.finishRefreshing()

                    // A failed pull stops the spinner and applies reset, which dims the values
                    // through the catch in applyState.
                    applyState(reset = true)
                }

                if (connectState[1] == true) {
                    connectState[1] = false

                    view?.findViewById<ProgressBar>(ViewIds.prbConnect)?.visibility = View.GONE
                    view?.findViewById<AppCompatImageView>(ViewIds.btnConnect)?.visibility = View.VISIBLE

                    // A failed button connect restores the button and shows a toast.
                    showToast(R.string.failed_to_connect_to_device)
                }
            },
            { socketResponse, _ ->

                if (connectState[0] == true) {
                    connectState[0] = false

                    srl?.finishRefreshing()

                    // A successful pull applies the response; a button connect hides both controls
                    // and then applies it with withLoader set.
                    applyState(socketResponse)
                }

                if (connectState[1] == true) {
                    connectState[1] = false

                    view?.findViewById<AppCompatImageView>(ViewIds.btnConnect)?.visibility = View.GONE
                    view?.findViewById<ProgressBar>(ViewIds.prbConnect)?.visibility = View.GONE

                    applyState(socketResponse, null, null, withLoader = true)
                }
            }
        )
    }

    override fun onRefresh(srl: PullRefreshLayout?, scroll: Boolean): Boolean {

        // Marks the refresh as pull-started so the callbacks finish the spinner in srl.
        connectState[0] = true

        return refreshWithPull(srl, scroll)
    }
}
