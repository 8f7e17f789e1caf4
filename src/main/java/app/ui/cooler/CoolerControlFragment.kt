/*
 * Shows and controls a cooler device through four buttons: power, water, fan speed and auto. Each
 * button's channel number is its position in the buttons list. A tap goes through sendCommand to
 * ActionDialogs, and the returned string flows back through applyState into applyDeviceState,
 * which reads either a JSON Response or a plain character string and sets each button's state.
 * onRefresh connects through DeviceHelper and feeds its result down the same applyState path. The
 * companion's list holds each fragment from newInstance until onDestroy.
 */
package app.ui.cooler

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.connect.ActionDialogs
import app.connect.DeviceHelper
import app.connection.AppPrefs
import events.AppEvent
import app.remote.ViewMode
import app.ui.base.BaseDeviceFragment
import app.ui.coolerauto.CoolerAutoFragment
import app.ui.digitValue
import app.ui.getActivityFragmentManager
import app.ui.isValidJson
import app.ui.rotate
import app.ui.runDelayed
import app.ui.setOnSafeClickListener
import com.google.gson.Gson
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.SwitchMode
import com.brideto.data.remote.Response
import com.brideto.ui.customviews.PowerButton
import ir.midenor.pullrefreshlayout.PullRefreshLayout
import org.greenrobot.eventbus.EventBus

class CoolerControlFragment : BaseDeviceFragment() {

	companion object {

		/**
		 * Shared by all fragments; it stays null until the first newInstance call.
		 */
		var instances: MutableList<CoolerControlFragment>? = null

		/**
		 * The list is created on the first call. Every new fragment is appended, and is removed
		 * again when it is destroyed.
		 */
		fun newInstance(device: Device): CoolerControlFragment {
			if (instances == null) {
				instances = ArrayList()
			}
			val frg = CoolerControlFragment()
			frg.device = device
			instances?.add(frg)
			return frg
		}

	}

	/*region Properties*/
	override val powerButton: PowerButton?
		get() = view?.findViewById(R.id.power)

	private val waterButton: PowerButton?
		get() = view?.findViewById(R.id.powerWater)

	private val fanSpeedButton: PowerButton?
		get() = view?.findViewById(R.id.powerFanSpeed)

	/**
	 * Rebuilt from the current view on every access, so entries are null while no view exists; the
	 * order 0 to 3 is the channel number that sendCommand and applyState use as an index.
	 */
	private val buttons: List<PowerButton?>
		get() = listOf(
			powerButton,
			waterButton,
			fanSpeedButton,
			view?.findViewById<PowerButton>(R.id.auto)
		)
	/*endregion*/

	/*region Methods*/
	override fun isRefreshable(): Boolean {
		return false
	}

	override fun handleTouch(event: MotionEvent?): Boolean {
		if (!super.handleTouch(event)) return false

		return true
	}

	override fun onDeviceChanged(deleted: Boolean, updated: Boolean) {
		super.onDeviceChanged(deleted, updated)
	}

	/**
	 * Picks the data in this order: the empty string when clearState is set, else s, else the
	 * device's first stored state, else the empty string. Non-empty data is parsed. Otherwise, if
	 * integer is given, only that button shows an error (integer 2 marks fan speed); if not, all
	 * four do.
	 */
	override fun applyState(
		s: String?,
		integer: Int?,
		mode: SwitchMode?,
		clearState: Boolean,
		notify: Boolean,
		showLoading: Boolean
	) {

		// Update state
		val data =
			if (clearState) ""
			else s
				?: device?.state?.getOrNull(0)
				?: ""

		when {
			data.isNotEmpty() ->
				applyDeviceState(data)
			integer != null ->
				buttons[integer]?.setError()
			else ->
				buttons.forEach { it?.setError() }
		}

	}

	/**
	 * The start callback shows primary progress on a manual refresh and secondary progress
	 * otherwise. The error callback stops the pull indicator and clears state, so every button
	 * shows an error. The success callback applies the received string. The result is whatever
	 * connect returns.
	 */
	override fun onRefresh(refresh: PullRefreshLayout?, manual: Boolean): Boolean {
		return DeviceHelper.ConnectActions.connect(
			this,
			activity,
			tab,
			device,
			manual,
			{
				if (manual)
					powerButton?.setProgress()
				else
					powerButton?.setSecondaryProgress()
			},
			{
				refresh?.finishRefreshing()
				applyState(clearState = true)
			},
			{ s, _ ->
				try {
					refresh?.finishRefreshing()

					applyState(s)
				} catch (e: Throwable) {
					e.printStackTrace()
				}
			}
		)
	}
	/*endregion*/

	/*region Actions*/
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		return inflater.inflate(R.layout.frg_dev_coolerctrl_b, container, false)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onDestroy() {
		// Keeps the shared list from holding fragments that are already destroyed.
		instances?.remove(this)
		super.onDestroy()
	}

	override fun onStart() {
		super.onStart()

		subscribe()
	}

	override fun onStop() {
		// Paired with subscribe in onStart.
		unsubscribe(buttons)
		super.onStop()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		initViews()

		/*region Initial values*/
		powerButton?.setColors()
		waterButton?.setColors(Color.parseColor("#38A8FF"))
		fanSpeedButton?.setColors(Color.parseColor("#F7F9FB"))
		view.findViewById<PowerButton>(R.id.auto)?.setColors(Color.parseColor("#5BC3B3"))
		/*endregion*/
		
		/*region Initial events*/
		powerButton?.setOnClickListener(::onPowerClick)
		waterButton?.apply {
			setOnClickListener(::onWaterClick)
		}
		fanSpeedButton?.apply {
			setOnClickListener(::onFanSpeedClick)
		}
		// The auto button sends channel 3 on a tap and opens the auto screen on a long press.
		view.findViewById<PowerButton>(R.id.auto)?.apply {
			setOnSafeClickListener {
				sendCommand(3)
			}
			setOnLongClickListener(::onAutoLongClick)
		}
		/*endregion*/
	}

	private fun onPowerClick(view: View) {
		sendCommand(0)
	}

	private fun onWaterClick(view: View) {
		sendCommand(1)
	}

	private fun onFanSpeedClick(view: View) {
		// The fan speed command carries the click action code of device channel 2; it is null if
		// the device, the channel or the code is missing.
		sendCommand(2, device?.channels?.get(2)?.clickAction?.code()?.toInt())
	}

	/**
	 * Returns true on both paths, so the long press is always consumed. A non-demo device with the
	 * child lock fully active posts APP_IS_LOCKED instead of opening the auto screen. Otherwise
	 * CoolerAutoFragment replaces frameGlob and goes on the back stack, so Back returns here.
	 */
	private fun onAutoLongClick(view: View): Boolean {
		// Check if is demo mode or lock is enabled
		if (device?.isDemo != true && AppPrefs.get(requireContext()).isChildLockFullyActive) {
			EventBus.getDefault().post(AppEvent.APP_IS_LOCKED)
			return true
		}

		// Show auto
		getActivityFragmentManager().beginTransaction()
			.setCustomAnimations(
				R.anim.zoom_fade_enter,
				R.anim.zoom_fade_exit,
				R.anim.zoom_fade_enter,
				R.anim.zoom_fade_exit
			)
			.replace(
				R.id.frameGlob,
				CoolerAutoFragment(),
				"CoolerAutoFrg"
			)
			.addToBackStack("CoolerAutoFrg")
			.commit()

		return true
	}

	/**
	 * On error only this channel's button shows an error. After a result on channel 3, every state
	 * is refreshed 700 ms later so the other buttons catch up.
	 */
	private fun sendCommand(
		channel: Int,
		mode: Int? = null
	) {
		ActionDialogs.ChannelActions.showChannelActions(
			frg = this,
			activity = activity,
			tab = tab,
			channel = channel,
			action = mode,
			device = device,
			button = buttons[channel],
			onStart = {
				buttons[channel]?.setProgress()
			},
			onError = {
				applyState(integer = channel, clearState = true)
			},
			onResult = { s, _, mode, notify ->
				applyState(s, mode = mode, notify = notify)

				// Refresh all states if was 'Auto' channel
				if (channel == 3) runDelayed(700) { onRefresh() }
			}
		)
	}
	/*endregion*/

	/*region Helpers*/
	private fun applyDeviceState(data: String) {
		// Any exception while parsing is printed and dropped, leaving buttons that were already
		// updated as they are.
		try {
			when {
				isValidJson(data) -> {
					val response = Gson().fromJson(data, Response::class.java)

					// Only the State section changes the buttons; other sections are ignored.
					when (response.section) {
						ViewMode.State -> {
							powerButton?.setStateFromInteger(response.powerStateOf(0))
							waterButton?.setStateFromInteger(response.powerStateOf(1))
							fanSpeedButton?.setStateFromInteger(response.powerStateOf(0))

							// The fan icon spins only when power state 0 is 1. A channel 2 state
							// of 0 or null gives 900 ms; any other value, such as 1, gives 450 ms,
							// a faster spin.
							when (response.powerStateOf(0)) {
								1 ->
									fanSpeedButton?.getImg()?.rotate(
										infinite = true,
										duration = if ((response.powerStateOf(2) ?: 0) + 1 == 1) 900L else 450L
									)
								else ->
									fanSpeedButton?.getImg()?.rotate(false)
							}

							view?.findViewById<PowerButton>(R.id.auto)?.setStateFromInteger(response.powerStateOf(3, 0))
						}
						else -> Unit
					}
				}
				// The plain form holds one character per position: 0 for power and fan speed, 1
				// for water, 2 for speed, 3 for auto. A string shorter than four characters throws
				// at the first missing index.
				data.isNotEmpty() -> {
					powerButton?.setStateFromChar(data[0])
					waterButton?.setStateFromChar(data[1])
					fanSpeedButton?.setStateFromChar(data[0])

					// Same rule as the JSON form: '0' at index 2 gives 900 ms, other digits give
					// 450 ms.
					when (data[0].digitValue()) {
						1 ->
							fanSpeedButton?.getImg()?.rotate(
								infinite = true,
								duration = if (data[2].digitValue() + 1 == 1) 900L else 450L
							)
						else ->
							fanSpeedButton?.getImg()?.rotate(false)
					}

					view?.findViewById<PowerButton>(R.id.auto)?.setStateFromChar(data[3])
				}
				else -> {
					powerButton?.setError()
				}
			}
		} catch (ex: Throwable) {
			ex.printStackTrace()
		}
	}
	/*endregion*/

}
