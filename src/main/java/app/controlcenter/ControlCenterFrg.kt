/*
 * Drives a device's control-center screen: a temperature and humidity readout, a connect button,
 * and a flexbox grid of channel cards that ends with a "create function" card. Three kinds of
 * request share one DeviceConnector call in fetchState and are told apart by the loadingStates
 * flags: 0 for refresh, 1 for the connect button, 2 for the create-function card. Each connector
 * callback acts only on the flags that are set and clears them. Replies go through applyState,
 * which parses the JSON Response, updates the readout and card payloads, and saves a changed hash.
 * Channel commands run through ActionDialogs, and pendingPosition links their results back to a
 * card.
 */
package app.controlcenter

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.connect.ActionDialogs
import app.net.DeviceConnector
import app.connection.AppPrefs
import app.connection2.Protocol
import iconselector.FunctionPickerFrg
import events.AppEvent
import app.ext.configure
import app.remote.ViewMode
import app.ui.addToTransaction
import app.ui.dpToPx
import app.ui.dpToPxInt
import app.ui.getDisplaySize
import app.ui.getFragmentString
import app.ui.getViewLifecycleScope
import app.ui.isRtl
import app.ui.isValidJson
import app.ui.isVpnActive
import app.ui.setOnClick
import app.ui.sfm
import app.ui.showSnackbar
import app.ui.showToast
import app.ui.base.BaseDeviceFragment
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.gson.Gson
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.ActionType
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DemoDevice
import com.brideto.data.local.models.SwitchMode
import com.brideto.data.remote.Response
import com.brideto.ui.MainAct
import com.brideto.ui.customviews.PowerButtonBase
import ir.midenor.pullrefreshlayout.PullRefreshLayout
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * Lint is suppressed because the touch listeners on BottomBar and rcl return false and never call
 * performClick.
 */
@SuppressLint("ClickableViewAccessibility")
class ControlCenterFrg : BaseDeviceFragment() {

    /**
     * Stays null until setupChannelList runs, so every callback reaches it through a safe call.
     */
    private var adapter: ChannelAdapter? = null

    /**
     * This screen reports no power button.
     */
    override val powerButton: PowerButtonBase?
        get() = null

    /**
     * Keys 0, 1 and 2 mark a pending refresh, connect-button request and create-function request.
     * More than one can be true at once, and then the callbacks of a single connect call serve all
     * of them.
     */
    private val loadingStates = mutableMapOf(0 to false, 1 to false, 2 to false)
    /**
     * Adapter position of the channel card waiting for a command result, or -1 when none is.
     * applyState uses it when no explicit index is given.
     */
    private var pendingPosition = -1

    /**
     * Called from applyState right after a new device hash has been stored.
     */
    private fun resetState() {
        // Intentionally empty.
    }

    /**
     * Hands DeviceConnector three callbacks (start, error, response) and returns its Boolean
     * result to onRefresh. Callers must set a loadingStates flag first, because each callback does
     * nothing for flags that are false.
     */
    private fun fetchState(refreshLayout: PullRefreshLayout?, immediate: Boolean): Boolean {
        return DeviceConnector.connect(
            this@ControlCenterFrg, activity, tab, device, immediate, {
                // onStart:
                if (loadingStates[1] == true) {
                    // Only the connect-button request swaps the button for a spinner while the
                    // connection starts.
                    view?.findViewById<AppCompatImageView>(R.id.btnConnect)?.visibility = View.GONE
                    view?.findViewById<ProgressBar>(R.id.prbConnect)?.visibility = View.VISIBLE
                }
                if (loadingStates[2] == true) {
                    // The last adapter item is always the create-function card added in
                    // setupChannelList. If the adapter is null the position falls back to 0.
                    adapter?.notifyItemChanged(adapter?.itemCount?.minus(1) ?: 0, ChannelAdapter.ChannelPayload.PROGRESS2)
                }
            }, {
                // onError:
                if (loadingStates[0] == true) {
                    // Each flag is cleared before the UI work, so one request is not handled
                    // twice.
                    loadingStates[0] = false
                    refreshLayout?.finishRefreshing()
                    // isException makes applyState drop the text, which sends it down the error
                    // branch. That branch marks the indexed or pending card with ERROR.
                    applyState(isException = true)
                }
                if (loadingStates[1] == true) {
                    loadingStates[1] = false
                    view?.findViewById<AppCompatImageView>(R.id.btnConnect)?.visibility = View.VISIBLE
                    view?.findViewById<ProgressBar>(R.id.prbConnect)?.visibility = View.GONE
                    // The connect button gets a toast here instead of the snackbars used for the
                    // create-function card.
                    showToast(R.string.failed_to_connect_to_device)
                }
                if (loadingStates[2] == true) {
                    // requireContext throws once the fragment is detached, and the catch swallows
                    // that.
                    try {
                        loadingStates[2] = false
                        adapter?.notifyItemChanged(adapter?.itemCount?.minus(1) ?: 0, ChannelAdapter.ChannelPayload.UPDATE)
                        when {
                            // The snackbar is picked in order: an active VPN with a UDP or UNKNOWN
                            // connection asks to turn off the VPN. UDP or UNKNOWN without a VPN
                            // says the operation failed. Any other protocol shows the "not
                            // available via internet" message.
                            isVpnActive(requireContext()) && device?.connType in arrayOf(Protocol.UDP, Protocol.UNKNOWN) -> requireContext().showSnackbar(
                                view,
                                message = getFragmentString(R.string.turn_off_vpn_and_retry),
                                typefaceRes = R.font.font_vazir_medium,
                                textColorRes = R.color.gray2,
                                topMargin = 48,
                                strokeColorRes = R.color.warning_stroke_color
                            )

                            device?.connType in arrayOf(Protocol.UDP, Protocol.UNKNOWN) -> requireContext().showSnackbar(
                                view,
                                message = getFragmentString(R.string.operation_failed),
                                typefaceRes = R.font.font_vazir_medium,
                                textColorRes = R.color.gray2,
                                topMargin = 48,
                                strokeColorRes = R.color.warning_stroke_color
                            )

                            else -> requireContext().showSnackbar(
                                view,
                                message = getFragmentString(
                                    R.string.create_function_not_currently_available_via_intenet__connect_to_device_wifi_or_modem
                                ),
                                typefaceRes = R.font.font_vazir_medium,
                                textColorRes = R.color.gray2,
                                topMargin = 48,
                                strokeColorRes = R.color.warning_stroke_color
                            )
                        }
                    } catch (ex: Throwable) {
                        // Failures are only logged, and the card has already been reset with
                        // UPDATE.
                        ex.printStackTrace()
                    }
                }
            }, { text: String, prot: Protocol ->
                // onResponse:
                if (loadingStates[0] == true) {
                    loadingStates[0] = false
                    refreshLayout?.finishRefreshing()
                    // The refresh path passes the reply text on and lets the other applyState
                    // arguments take their defaults.
                    applyState(text)
                }
                if (loadingStates[1] == true) {
                    loadingStates[1] = false
                    // After a connect-button reply both the button and the spinner are hidden.
                    view?.findViewById<AppCompatImageView>(R.id.btnConnect)?.visibility = View.GONE
                    view?.findViewById<ProgressBar>(R.id.prbConnect)?.visibility = View.GONE
                    // failed = true makes applyState send NOP instead of SUCCESS to a pending
                    // card.
                    applyState(text, null, null, failed = true)
                }
                if (loadingStates[2] == true) {
                    try {
                        loadingStates[2] = false
                        adapter?.notifyItemChanged(adapter?.itemCount?.minus(1) ?: 0, ChannelAdapter.ChannelPayload.UPDATE)
                        // A reply that came over MQTT shows the same "not available via internet"
                        // message and does not open the function picker.
                        if (prot == Protocol.MQTT) {
                            requireContext().showSnackbar(
                                view,
                                message = getFragmentString(
                                    R.string.create_function_not_currently_available_via_intenet__connect_to_device_wifi_or_modem
                                ),
                                typefaceRes = R.font.font_vazir_medium,
                                textColorRes = R.color.gray2,
                                topMargin = 48,
                                strokeColorRes = R.color.warning_stroke_color
                            )
                        } else {
                            // For other protocols the function picker is added to frameGlob, over
                            // this screen.
                            val ft = sfm.beginTransaction()
                            // The picker calls back with true when a function was added. After 500
                            // ms the list then scrolls to its last item.
                            val frg = FunctionPickerFrg.newInstance(device?.id) {
                                try {
                                    if (it) requireView().findViewById<RecyclerView>(R.id.rcl)
                                        .postDelayed({
                                            // adapter!! and requireView can throw if the view is
                                            // gone by the time this runs. The surrounding catch
                                            // logs that.
                                            requireView().findViewById<RecyclerView>(R.id.rcl).smoothScrollToPosition(adapter!!.itemCount - 1)
                                        }, 500)
                                } catch (ex: Throwable) {
                                    ex.printStackTrace()
                                }
                            }
                            ft.addToTransaction(R.id.frameGlob, frg).configure().commit()
                        }
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                        // If opening the picker fails, the create-function card is reset from its
                        // progress state.
                        adapter?.notifyItemChanged(adapter?.itemCount?.minus(1) ?: 0, ChannelAdapter.ChannelPayload.UPDATE)
                    }
                }
            })
    }

    /**
     * The first automatic refresh comes after 3 s, then one every 10 s. A tick is skipped while
     * the fragment is not resumed or the function picker is visible. The loop stops when the view
     * lifecycle scope is cancelled at one of its delays.
     */
    private fun fetchStateLive() {
        viewLifecycleOwner.lifecycleScope.launch {
            delay(3000)
            while (true) {
                if (isResumed && FunctionPickerFrg.getCurrent()?.isVisible != true) {
                    onRefresh()
                }
                delay(10000)
            }
        }
    }

    private fun setupViews() {
        try {
            // Reads the cached first state string. A null device, an empty list or unparsable JSON
            // all fall into the catch, which dims the readout and shows the connect button.
            val response = Gson().fromJson(device!!.state[0], Response::class.java)
            if (response.section == ViewMode.State) {
                val res = response.dataOf(0)
                // String concatenation shows "null" when the data entry is missing.
                view?.findViewById<AppCompatTextView>(R.id.tvTemperature)?.text = ("" + res?.temperature)
                view?.findViewById<AppCompatTextView>(R.id.tvHum)?.text = ("" + res?.humidity)
            }
        } catch (_: Throwable) {
            view?.findViewById<LinearLayout>(R.id.linearLayout2)?.alpha = 0.3F
            view?.findViewById<AppCompatImageView>(R.id.btnConnect)?.visibility = View.VISIBLE
        }
        // The connect button raises flag 1 and asks for an immediate connection.
        view?.findViewById<AppCompatImageView>(R.id.btnConnect)?.setOnClick {
                loadingStates[1] = true
                fetchState(null, true)
            }
        view?.findViewById<View>(R.id.BottomBar)?.bringToFront()
        // Touching the bottom bar turns off the activity's pull-to-refresh. Returning false still
        // lets the touch reach the views.
        view?.findViewById<View>(R.id.BottomBar)?.setOnTouchListener { _, _ ->
            (activity as MainAct?)?.refreshLayout?.isEnabled = false;false
        }
        // Lifting a finger on the list turns pull-to-refresh back on.
        view?.findViewById<RecyclerView>(R.id.rcl)?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                (activity as MainAct?)?.refreshLayout?.isEnabled = true
            };false
        }
        view?.findViewById<RecyclerView>(R.id.rcl)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // It is also turned back on whenever scrolling comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) (activity as MainAct?)?.refreshLayout?.isEnabled = true
            }
        })
        setupChannelList()
    }

    private fun setupChannelList() {
        val rvChannels = requireView().findViewById<RecyclerView>(R.id.rcl)
        // In the click callback, a card with a negative id is the create-function card and starts
        // connectDevice. Any other card opens its channel actions.
        adapter = ChannelAdapter(rvChannels, null, { position: Int, _: Channel ->
            if (position < 0) true else true
        }, { view: View, position: Int, channel: Channel, action: ActionType, extra: Map<String, String>? ->
            if (position >= 0) {
                try {
                    if (channel.id < 0) connectDevice() else runCommand(view, position, channel.id, action, extra ?: emptyMap())
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
            }
        })
        val layoutManager: FlexboxLayoutManager = FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP)
        layoutManager.justifyContent = JustifyContent.CENTER
        // Usable width is the display width minus 56 dp and 32 dp. For example, a 360 dp wide
        // display at density 1 gives 272 px. That fits 272 / 96 = 2 cards per row, so each card is
        // 136 px wide.
        val totalWidth = requireContext().getDisplaySize().x - dpToPx(56) - dpToPx(32)
        val cardsPerRow = totalWidth.toInt() / dpToPxInt(96)
        val cardWidth = totalWidth / cardsPerRow
        adapter?.setItemWidth(cardWidth)
        rvChannels?.layoutManager = layoutManager
        rvChannels?.layoutDirection = if (resources.isRtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        rvChannels?.adapter = adapter
        // The create-function card with id -1 is appended after the device channels, so it is
        // always the last item.
        adapter?.setItems(device?.channels?.toList())
        adapter?.addItem(
            Channel(
                id = -1, type = 0, name = getFragmentString(R.string.create_function)
            )
        )
    }

    /**
     * The child lock is checked only for non-demo devices. When it is fully active, an
     * APP_IS_LOCKED event is posted and no request starts.
     */
    private fun connectDevice() {
        if (device?.isDemo != true) {
            val lock = AppPrefs.get(requireContext()).isChildLockFullyActive
            if (lock) {
                EventBus.getDefault().post(AppEvent.APP_IS_LOCKED)
                return
            }
        }
        loadingStates[2] = true
        fetchState(null, true)
    }

    /**
     * The action dialog's three callbacks drive the card. Start records pendingPosition, shows
     * PROGRESS and plays the StandUp animation. Error clears pendingPosition and marks the card
     * through applyState. A result passes force on as failed.
     */
    private fun runCommand(view: View, position: Int, channel: Int, tag: ActionType, extra: Map<String, String>) {
        ActionDialogs.ChannelActions.showChannelActions(this@ControlCenterFrg,
            activity,
            tab,
            position,
            channel,
            tag.code,
            extra,
            device,
            null,
            onStart = {
                pendingPosition = position
                adapter?.notifyItemChanged(position, ChannelAdapter.ChannelPayload.PROGRESS)
                YoYo.with(Techniques.StandUp).duration(350).playOn(view)
            },
            onError = {
                pendingPosition = -1
                applyState(index = position, isException = true)
            },
            onResult = { text: String, _: String, switchMode: SwitchMode, force: Boolean ->
                pendingPosition = -1
                applyState(text, position, switchMode, failed = force)
            })
    }

    /**
     * A back press first closes an open function picker and reports it handled. Otherwise it
     * returns false.
     */
    override fun onBackPressed(): Boolean {
        if (!isAdded) return false
        if (sfm.findFragmentByTag(FunctionPickerFrg.getTagName()) != null) {
            (sfm.findFragmentByTag(FunctionPickerFrg.getTagName()) as FunctionPickerFrg).dismissSafely()
            return true
        }
        return false
    }

    /**
     * After a device update, the list is rebuilt 200 ms later with the create-function card
     * appended again. Errors during the rebuild are ignored.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onDeviceChanged(deleted: Boolean, updated: Boolean) {
        super.onDeviceChanged(deleted, updated)
        if (updated) {
            getViewLifecycleScope().launch {
                delay(200)
                try {
                    adapter?.setItems(device?.channels?.toList())
                    adapter?.addItem(
                        Channel(
                            id = -1, type = 0, name = getFragmentString(R.string.create_function)
                        )
                    )
                    adapter?.notifyDataSetChanged()
                } catch (_: Throwable) {
                }
            }
        }
    }

    override fun applyState(
        state: String?, index: Int?, switchMode: SwitchMode?, isException: Boolean, failed: Boolean, newStarted: Boolean
    ) {
        // The text used is chosen in order. An exception gives null. Otherwise the given state is
        // used, then the cached first state, then an empty string. Null, empty or invalid JSON
        // goes to the ERROR branch.
        val stateText = if (isException) null else state ?: device?.state?.getOrNull(0) ?: ""
        try {
            if (!stateText.isNullOrEmpty() && stateText.isValidJson()) {
                var response: Response?
                try {
                    response = Gson().fromJson(stateText, Response::class.java)
                } catch (_: Throwable) {
                    response = null
                    try {
                        // If the first parse fails, every "data" key is renamed to "data0" and the
                        // text is parsed once more. If that fails too, response stays null.
                        val str = stateText.replace("\"data\"", "\"data0\"", ignoreCase = false)
                        response = Gson().fromJson(str, Response::class.java)
                    } catch (_: Throwable) {
                    }
                }
                if (response != null && response.section == ViewMode.State) {
                    // An explicit index wins over pendingPosition. In either case the pending
                    // marker is cleared after notifying.
                    if (index != null || pendingPosition > -1) {
                        adapter?.notifyItemChanged(
                            index ?: pendingPosition,
                            if (failed) ChannelAdapter.ChannelPayload.NOP else ChannelAdapter.ChannelPayload.SUCCESS
                        )
                        pendingPosition = -1
                    }
                    // A valid state reply brings the readout back to full opacity and hides the
                    // connect controls.
                    view?.findViewById<LinearLayout>(R.id.linearLayout2)?.alpha = 1F
                    view?.findViewById<AppCompatImageView>(R.id.btnConnect)?.visibility = View.GONE
                    view?.findViewById<ProgressBar>(R.id.prbConnect)?.visibility = View.GONE
                    val res = response.dataOf(0)
                    if (res != null) {
                        view?.findViewById<AppCompatTextView>(R.id.tvTemperature)?.text = ("" + res.temperature)
                        view?.findViewById<AppCompatTextView>(R.id.tvHum)?.text = ("" + res.humidity)
                        try {
                            // A changed hash is written to the device and saved to the database
                            // before resetState runs. Errors here are ignored.
                            if (device?.hash != res.hash) {
                                device?.hash = res.hash
                                App.database?.deviceDao?.update(device!!)
                                resetState()
                            }
                        } catch (_: Throwable) {
                        }
                    }
                }
            } else {
                // Text that is not JSON marks the target card with ERROR.
                if (index != null || pendingPosition > -1) adapter?.notifyItemChanged(
                    index ?: pendingPosition, ChannelAdapter.ChannelPayload.ERROR
                )
                pendingPosition = -1
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    /**
     * Flag 0 routes the reply to the pull-to-refresh handling. first is passed as the immediate
     * argument.
     */
    override fun onRefresh(refreshLayout: PullRefreshLayout?, first: Boolean): Boolean {
        loadingStates[0] = true
        return fetchState(refreshLayout, first)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The layout is inflated without attaching it to the container.
        return inflater.inflate(R.layout.frg_dev_controlcenter, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Removes this fragment from the registry that newInstance fills.
        instances?.remove(this)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Pull-to-refresh is enabled only when the list is scrolled less than 10 px from the top.
        subscribe()
        (activity as MainAct?)?.refreshLayout?.isEnabled = (view?.findViewById<RecyclerView>(R.id.rcl)?.computeVerticalScrollOffset() ?: 0) < 10
    }

    override fun onStop() {
        // Pull-to-refresh is re-enabled on stop, so it does not stay disabled for the next screen.
        unsubscribe(emptyList())
        (activity as MainAct?)?.refreshLayout?.isEnabled = true
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // Demo devices are pointed at the local demo port and saved before setupViews and the
        // first fetch read the device.
        if (device?.isDemo == true) {
            device?.connIp = "127.0.0.1:" + DemoDevice.port
            App.database?.deviceDao?.update(device!!)
        }
        setupViews()
        fetchStateLive()
    }

    companion object {
        /**
         * Registry of the fragments created by newInstance. The list is created on first use, and
         * each fragment removes itself in onDestroy.
         */
        var instances: MutableList<ControlCenterFrg>? = null

        /**
         * Sets the device on the new fragment and registers the fragment before returning it.
         */
        fun newInstance(device: Device): ControlCenterFrg {
            if (instances == null) instances = ArrayList()
            val instance = ControlCenterFrg()
            instance.device = device
            instances?.add(instance)
            return instance
        }
    }
}
