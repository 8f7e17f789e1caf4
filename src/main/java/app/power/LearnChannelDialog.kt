/*
 * A full-screen dialog that asks a device to learn a key for one channel. It loads the device by
 * id and points demo devices at the local demo port. It then calls connect and sends a CMD=10
 * request to the device's HTTP address with a 1-based channel. The outcome updates the message,
 * animation and button, and is passed to the caller's callback. A companion-held instance stores
 * the latest dialog, so create refuses to make a second one while that dialog is visible.
 */
package app.power

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.android.volley.VolleyError
import com.google.android.material.button.MaterialButton
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DemoDevice
import app.attr.ViewIds
import app.connection2.Protocol
import app.net.RequestBuilder
import app.net.UdpResponse
import app.net.connect
import app.ui.extractHost
import app.ui.getFragmentString
import app.ui.runDelayed
import app.ui.setOnBackPressed
import app.ui.setOnClick
import app.ui.showToast
import pl.droidsonroids.gif.GifImageView

class LearnChannelDialog : DialogFragment() {

	private var deviceId: Int? = null
	/**
	 * This value is zero-based and is sent as channel + 1. For example, channel 0 is sent as ch=1.
	 */
	private var channel: Int? = null
	/**
	 * Stays a no-op until create replaces it. It receives the success flag and the response body,
	 * which is null on failure.
	 */
	private var callback: (Boolean, String?) -> Unit = { _, _ -> }
	private var device: Device? = null
	/**
	 * Set to true only after a successful result. The button then closes the dialog instead of
	 * retrying.
	 */
	private var learning = false

	override fun getTheme(): Int {
		return R.style.FullScreenDialogTheme
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// Registering here too covers dialogs that are attached without going through create.
		registerInstance(this)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		App.addCrashBreadcrumb2("LearnChannelDialog > onCreateView()")
		dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
		dialog?.window?.requestFeature(STYLE_NO_TITLE)
		dialog?.window?.setBackgroundDrawableResource(R.color.transparent)
		// Window.setClipToOutline exists only from API 22.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			dialog?.window?.setClipToOutline(true)
		}
		return inflater.inflate(R.layout.df_learn_channel, container, false)
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Clears the slot only while it still holds this dialog, so a newer registered dialog is
		// kept.
		if (instance === this) instance = null
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		App.addCrashBreadcrumb2("LearnChannelDialog > onViewCreated()")
		super.onViewCreated(view, savedInstanceState)

		// A null deviceId falls back to -1. If no device is found, the dialog closes before any
		// request is sent.
		device = App.database?.deviceDao?.findById(deviceId ?: -1)
		if (device == null) return fadeOutAndDismiss()

		// A demo device is moved to the local demo port and saved, so the request below goes to
		// DemoDevice.
		if (device?.isDemo == true) {
			device?.connIp = "127.0.0.1:${DemoDevice.port}"
			App.database?.deviceDao?.update(device!!)
		}

		beginLearning()

		view.setOnBackPressed { fadeOutAndDismiss() }
		view.findViewById<RelativeLayout>(ViewIds.outsideLayout)?.setOnClick { fadeOutAndDismiss() }

		view.findViewById<MaterialButton>(ViewIds.btn)?.setOnClick {
			if (learning) fadeOutAndDismiss()
			else startLearning()
		}
	}

	private fun beginLearning() {
		startLearning()
	}

	private fun startLearning() {
		// Resets the view to its waiting state: the prompt is shown, the animation is visible, and
		// the button is hidden until a result arrives.
		requireView().findViewById<AppCompatTextView>(ViewIds.txtMessage).text = getFragmentString(R.string.press_desired_key)
		requireView().findViewById<GifImageView>(ViewIds.gifLearn).visibility = View.VISIBLE
		requireView().findViewById<MaterialButton>(ViewIds.btn).visibility = View.GONE
		requireView().findViewById<MaterialButton>(ViewIds.btn).text = getFragmentString(R.string.close)

		// This is the single completion path for every outcome. Its catch block swallows failures
		// such as requireView throwing once the view is gone.
		val onResult = { success: Boolean, s: String? ->
			try {
				learning = success
				// The caller's own throw, as before, leaves the dialog to update.
				runCatching { callback(success, s) }
				if (!success) showToast(R.string.operation_failed)

				requireView().findViewById<AppCompatTextView>(ViewIds.txtMessage).text = getFragmentString(if (success) R.string.done_successfully else R.string.operation_failed)
				requireView().findViewById<GifImageView>(ViewIds.gifLearn).visibility = View.GONE
				requireView().findViewById<MaterialButton>(ViewIds.btn).visibility = View.VISIBLE
				requireView().findViewById<MaterialButton>(ViewIds.btn).text = getFragmentString(if (success) R.string.close else R.string.retry)
			} catch (t: Throwable) {
			}
		}

		requireContext().connect(device) { result: UdpResponse? ->
			try {
				// If connect reports a host that differs from connIp, the connection type is
				// updated before connIp is used. A null result gives a null host, which differs
				// from any non-null connIp and so also triggers the update.
				if (device?.connIp != result?.url?.let { extractHost(it) } && device != null) {
					device?.updateConnType(context, Protocol.UDP, result?.url?.let { extractHost(it) })
				}

				// connIp can include a port, as the demo value does.
				val url = "http://${device?.connIp}/"
				RequestBuilder(requireContext())
					.setUrl(url + "Device?")
					.addParam("CMD", "10")
					.addParam("ch", "${channel?.plus(1)}")
					.setTimeoutMs(5000)
					.send({ s ->
						try {
							onResult(true, s)
						} catch (t: Throwable) {
							t.printStackTrace()
							onResult(false, null)
						}
					}, { error: VolleyError ->
						error.printStackTrace()
						onResult(false, null)
					})
			} catch (t: Throwable) {
				// Any failure while connecting or building the request is reported as an
				// unsuccessful result.
				t.printStackTrace()
				onResult(false, null)
			}
		}
	}

	private fun fadeOutAndDismiss() {
		// The container fades out over 50 ms, and dismissal starts after 20 ms.
		// dismissAllowingStateLoss still works after the state has been saved.
		view?.findViewById<View>(ViewIds.container)?.animate()?.alpha(0f)?.setDuration(50)?.start()
		runDelayed(20) {
			dismissAllowingStateLoss()
		}
	}

	/**
	 * Uses a plain commit. An exception from the transaction, such as one thrown when committing
	 * after the state is saved, is printed and the dialog is not shown.
	 */
	override fun show(manager: FragmentManager, tag: String?) {
		try {
			manager.beginTransaction().run {
				add(this@LearnChannelDialog, tag)
				commit()
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	companion object {

		private var instance: LearnChannelDialog? = null

		fun create(deviceId: Int?, channel: Int, callback: (Boolean, String?) -> Unit): LearnChannelDialog? {
			// Returns null while the registered dialog is visible. If that dialog is missing or
			// hidden, the new dialog replaces it.
			return if (currentInstance() != null && currentInstance()?.isVisible == true) null else {
				LearnChannelDialog().apply {
					this.deviceId = deviceId
					this.channel = channel
					this.callback = callback
					registerInstance(this)
				}
			}
		}

		fun currentInstance() = instance

		fun current() = instance

		fun registerInstance(dialog: LearnChannelDialog) {
			instance = dialog
		}
	}
}
