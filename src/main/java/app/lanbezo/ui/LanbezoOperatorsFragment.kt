/*
 * Shows the operators stored on a device in a pull-to-refresh list, and lets the user add one
 * through a dialog or delete one by tapping its row. Loading and deleting pick a transport from
 * the device's connection type. For UDP or unknown, sendHttp first resolves the device host and
 * then an HTTP GET goes to the Operator endpoint. Otherwise a persistent MQTT request is sent.
 * Both paths pass the device's JSON array to a parsing callback that normalizes each operator with
 * fromDevice, replaces the adapter's items and shows or hides the empty view. The device must be
 * set through newInstance before the view is created, or the screen closes itself.
 */
package app.lanbezo.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.addCallback
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.base.ButtonListener
import app.attr.ViewIds
import app.connection2.Protocol
import app.net.RequestBuilder
import app.net.sendHttp
import app.net.sendMqtt
import app.ui.extractHost
import app.ui.getStringRes
import app.ui.getViewLifecycleOwner
import app.ui.getViewLifecycleScope
import app.ui.onClick
import app.ui.popBackStackByTag
import app.ui.showToast
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DemoDevice
import com.brideto.ui.device.tehumsensor.operators.LanbezoOperator
import com.brideto.utils.connection.mqtt.MqttRequest
import com.brideto.utils.connection.mqtt.MqttResponse
import ir.midenor.needtool.views.A3Toolbar
import ir.midenor.pullrefreshlayout.PullRefreshLayout
import kotlinx.coroutines.launch

class LanbezoOperatorsFragment : Fragment() {

	/**
	 * Set only by newInstance; when it is still null at onViewCreated, the screen closes without
	 * building any views.
	 */
	private var device: Device? = null
	private var adapter: LanbezoOperatorAdapter? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		super.onCreateView(inflater, container, savedInstanceState)
		return inflater.inflate(R.layout.frg_temphum_operators, container, false)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		if (device == null) {
			closeFragment()
			return
		}

		// Registered with a lifecycle owner, so the dispatcher drops this back handler when that
		// owner is destroyed.
		requireActivity().onBackPressedDispatcher.addCallback(
			getViewLifecycleOwner(this)
		) {
			closeFragment()
		}

		if (device?.isDemo == true) {
			device?.connIp =
				"127.0.0.1:" + with(DemoDevice.CREATOR) { port }
		}

		setupViews()

		// Toolbar callback closes this screen
		view.findViewById<A3Toolbar>(ViewIds.toolbar)?.onNavigationClick = {
			closeFragment()
		}

		view.findViewById<FloatingActionButton?>(ViewIds.addButton)?.onClick {
			// The dialog reports whether it saved, and the list is reloaded from the device only
			// when it did.
			AddOperatorDialog.openDialog(device?.id) { saved ->
				if (saved) {
					fetchOperators()
				}
			}?.show(childFragmentManager, "AddLanbezoOperatorDlg")
		}
	}

	private fun setupViews() {
		// A tap deletes the row's operator at once, with no confirmation, while a long press is
		// consumed and does nothing.
		adapter = LanbezoOperatorAdapter(object : ButtonListener<LanbezoOperator> {
			override fun onItemClick(position: Int, item: LanbezoOperator, v: View?) {
				// Positions below zero are ignored, so a row that no longer has an adapter
				// position triggers no request.
				if (position < 0) return
				deleteOperator(position, item)
			}

			override fun onItemLongClick(position: Int, item: LanbezoOperator, v: View?): Boolean {
				return true
			}
		})

		requireView().findViewById<RecyclerView>(ViewIds.operatorsList).adapter = adapter
		requireView().findViewById<PullRefreshLayout>(ViewIds.refreshLayout)?.apply {
			setOnRefreshListener {
				fetchOperators()
			}
		}

		// First load runs as soon as the adapter is attached, so the list never shows stale items
		// from another device.
		fetchOperators()
	}

	companion object {
		/**
		 * Each call replaces the companion's stored instance, and the device is assigned and the
		 * fragment returned through that stored reference.
		 */
		fun newInstance(device: Device?): LanbezoOperatorsFragment {
			LanbezoOperatorsFragment().apply {
				setCurrentInstance(this)
				getCurrentInstance()!!.device = device
			}
			return getCurrentInstance()!!
		}

		/**
		 * The channel numbers run 0, 2, 1, 3 in array order, so callers must match by the number
		 * and not by array index.
		 */
		fun defaultChannels(context: Context): Array<Channel> {
			return arrayOf(
				Channel(
					0,
					name = context.getStringRes(R.string.cooler)
				),
				Channel(
					2,
					name = context.getStringRes(R.string.cooler_high)
				),
				Channel(
					1,
					name = context.getStringRes(R.string.waterpump)
				),
				Channel(
					3,
					name = context.getStringRes(R.string.auto)
				)
			)
		}

		private var instance: LanbezoOperatorsFragment? = null

		fun setCurrentInstance(value: LanbezoOperatorsFragment?) {
			instance = value
		}

		fun getCurrentInstance(): LanbezoOperatorsFragment? {
			return instance
		}
	}

	/** Puts an operator as the device sends it into the form that the list and its rows read. */
	private fun LanbezoOperator.fromDevice() {
		// Turns the device's channel number into the one the list uses by subtracting one, so a
		// channel 1 becomes 0. A destination such as "PSH12" gains the prefix and becomes
		// "PEKPSH12".
		channel--
		if (destination.startsWith("PSH") && !destination.startsWith("PEK")) {
			destination = "PEK$destination"
		}
	}

	private fun fetchOperators() {
		getViewLifecycleScope(this).launch {
			// Stops the refresh spinner and hides the loading view. The empty view appears only
			// when the adapter holds no items, so a failed refresh keeps the rows loaded earlier.
			// The try guards against the view or context being gone.
			val onFailure: () -> Unit = {
				try {
					view?.findViewById<PullRefreshLayout>(ViewIds.refreshLayout)?.apply {
						finishRefreshing()
					}
					view?.findViewById<RelativeLayout>(ViewIds.loadingLayout)?.apply {
						isVisible = false
					}
					view?.findViewById<LinearLayout>(ViewIds.emptyLayout)?.apply {
						isVisible = adapter?.items?.isNotEmpty() != true
					}
					showToast(R.string.failed_to_connect_to_device)
				} catch (e: Throwable) {
					e.printStackTrace()
				}
			}

			val onResponse: (String) -> Unit = { response ->
				try {
					// The body must be a JSON array of operators; any parse or normalization error
					// falls through to onFailure.
					val operators = Gson().fromJson(response, Array<LanbezoOperator>::class.java)
					operators.forEach { operator -> operator.fromDevice() }
					adapter?.setItems(operators.toList())
					view?.findViewById<PullRefreshLayout>(ViewIds.refreshLayout)?.apply {
						finishRefreshing()
					}
					view?.findViewById<RelativeLayout>(ViewIds.loadingLayout)?.apply {
						isVisible = false
					}
					view?.findViewById<LinearLayout>(ViewIds.emptyLayout)?.apply {
						isVisible = adapter?.items?.isNotEmpty() != true
					}
				} catch (e: Throwable) {
					e.printStackTrace()
					onFailure()
				}
			}

			try {
				// Devices reached by UDP or of unknown type go over HTTP, and every other
				// connection type goes over MQTT.
				if (arrayOf(Protocol.UDP, Protocol.UNKNOWN).contains(device?.connType)) {
					requireContext().sendHttp(
						device = device,
						onResponse = { pair ->
							try {
								// When the host found by sendHttp differs from the stored connIp,
								// the device is updated as a UDP device with that host before the
								// URL is built from connIp.
								if (device?.connIp != pair?.url?.extractHost()) {
									device?.updateConnType(context, Protocol.UDP, pair?.url?.extractHost())
								}

								val url = "http://" + device?.connIp + "/"
								RequestBuilder(requireActivity())
									.setUrl(url + "Operator?")
									.addParam("CMD", "1")
									.send(
										onSuccess = onResponse,
										onError = {
											it.printStackTrace()
											onFailure()
										}
									)

							} catch (e: Throwable) {
								e.printStackTrace()
								onFailure()
							}
						}
					)
				} else {
					// The MQTT reply's array is turned back into a string, so the same Gson
					// parsing serves both transports.
					val request = MqttRequest("Operator", mapOf("CMD" to 1))
					requireContext().sendMqtt(
						persist = true,
						device = device,
						request = request,
						onResponse = {
							onResponse((it as MqttResponse).arr.toString())
						},
						onTimeout = { onFailure() }
					)
				}

			} catch (e: Throwable) {
				e.printStackTrace()
				onFailure()
			}
		}
	}

	/**
	 * The device answers a delete with its remaining operators, which replace the list. Unlike
	 * fetchOperators, neither the refresh spinner nor the loading view is touched, and a failure
	 * only shows a toast.
	 */
	private fun deleteOperator(position: Int, operator: LanbezoOperator) {
		getViewLifecycleScope(this).launch {
			val onFailure: () -> Unit = {
				try {
					showToast(R.string.operation_failed)
				} catch (e: Throwable) {
					e.printStackTrace()
				}
			}

			val onResponse: (String) -> Unit = { response ->
				try {
					val operators = Gson().fromJson(response, Array<LanbezoOperator>::class.java)
					operators.forEach { operator -> operator.fromDevice() }
					adapter?.setItems(operators.toList())
					view?.findViewById<LinearLayout>(ViewIds.emptyLayout)?.apply {
						isVisible = adapter?.items?.isNotEmpty() != true
					}
				} catch (e: Throwable) {
					e.printStackTrace()
					onFailure()
				}
			}

			try {
				if (arrayOf(Protocol.UDP, Protocol.UNKNOWN).contains(device?.connType)) {
					requireContext().sendHttp(
						device = device,
						onResponse = { pair ->
							try {
								if (device?.connIp != pair?.url?.extractHost()) {
									device?.updateConnType(context, Protocol.UDP, pair?.url?.extractHost())
								}

								val url = "http://" + device?.connIp + "/"
								RequestBuilder(requireActivity())
									.setUrl(url + "Operator?")
									.addParam("CMD", "8")
									.addParam("id", operator.id.toString())
									.send(
										onSuccess = onResponse,
										onError = {
											it.printStackTrace()
											onFailure()
										}
									)

							} catch (e: Throwable) {
								e.printStackTrace()
								onFailure()
							}
						}
					)
				} else {
					// Here CMD is sent as the string "8", while the MQTT load sends CMD as the
					// integer 1.
					val request =
						MqttRequest(
							"Operator", mapOf(
								"CMD" to "8",
								"id" to operator.id.toString()
							)
						)
					requireContext().sendMqtt(
						persist = true,
						device = device,
						request = request,
						onResponse = {
							onResponse((it as MqttResponse).arr.toString())
						},
						onTimeout = { onFailure() }
					)
				}
			} catch (e: Throwable) {
				e.printStackTrace()
				onFailure()
			}
		}
	}

	/**
	 * Pops the back stack entry tagged "LanbezoOperatorsFrg". It always returns true, so callers
	 * treat the back event as handled.
	 */
	fun closeFragment(): Boolean {
		popBackStackByTag(parentFragmentManager, "LanbezoOperatorsFrg")
		return true
	}
}
