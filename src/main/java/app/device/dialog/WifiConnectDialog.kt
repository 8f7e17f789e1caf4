/*
 * A full-screen dialog that lists up to two Wi-Fi SSIDs and opens the system Wi-Fi or connectivity
 * panel when one is tapped. Callers build it through create, which stores the SSIDs, flags and
 * callback, and then call show. onViewCreated fills the rows. Tapping a row sets settingsOpened
 * and reports true, and the next onResume re-centres the content and dismisses. Closing reports
 * false. The callback is cleared after its first call. Between onStart and onDestroy the dialog
 * listens on EventBus and relaunches the host activity once on STATE_MESSAGE_RECEIVED.
 */
package app.device.dialog

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import events.AppEvent
import app.net.DeviceConnector
import app.ui.onClick
import app.ui.runDelayed
import app.ui.setOnBackPressed
import com.google.android.material.button.MaterialButton
import com.brideto.App
import com.brideto.R
import ir.midenor.needtool.views.A3LinearLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.transition.TransitionManager

class WifiConnectDialog : DialogFragment() {

    /**
     * These values are set only in create and are not saved to a Bundle, so an instance rebuilt by
     * the fragment manager keeps these defaults.
     */
    private var wifiEnabled = false
    private var hasSsids = false
    private var ssids = arrayOf<String>()

    /**
     * Lets onResume tell a return from the settings panel apart from the dialog's first resume.
     */
    private var settingsOpened = false
    /**
     * Fires at most once: every call site sets it to null right after invoking it. It gets true
     * only when startActivity for a panel returned without throwing.
     */
    private var callback: ((Boolean) -> Unit)? = {}

    companion object {
        private var activeDialog: WifiConnectDialog? = null
        fun current() = activeDialog
        fun setActiveDialog(dialog: WifiConnectDialog?) {
            activeDialog = dialog
        }

        fun create(
            ssids: Array<String>,
            hasSsids: Boolean,
            wifiEnabled: Boolean,
            callback: (Boolean) -> Unit,
        ): WifiConnectDialog? {
            val dialog = current()
            // Returns null while the tracked dialog is on screen, so callers must handle null.
            // This prevents two dialogs stacking. A tracked dialog that is not visible is
            // replaced.
            if (dialog != null && dialog.isVisible) return null

            val newDialog = WifiConnectDialog().apply {
                this.ssids = ssids
                this.hasSsids = hasSsids
                this.wifiEnabled = wifiEnabled
                this.callback = callback
            }
            setActiveDialog(newDialog)
            return newDialog
        }
    }

    /**
     * Exceptions from the commit, such as committing after the activity saved its state, are only
     * printed, so the dialog can fail to appear without notice.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            manager.beginTransaction().apply {
                add(this@WifiConnectDialog, tag)
                commit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialogTheme
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Also tracks instances the fragment manager recreates, since those never go through
        // create.
        setActiveDialog(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        App.log("AddDeviceDialog > onCreateView()")
        dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
        // requestFeature must run before the dialog window gets its content, which happens after
        // this view is returned.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            dialog?.window?.setClipToOutline(true)

        return inflater.inflate(R.layout.df_connect_wifi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.log("AddDeviceDialog > onViewCreated()")
        super.onViewCreated(view, savedInstanceState)

        updateViews()

        // Back press and a tap on rlMain both go through btnClose, so every dismissal by the user
        // takes the same path.
        view.setOnBackPressed {
            requireView().findViewById<MaterialButton>(R.id.btnClose)?.performClick()
        }

        requireView().findViewById<RelativeLayout>(R.id.rlMain)?.onClick {
            requireView().findViewById<MaterialButton>(R.id.btnClose)?.performClick()
        }

        requireView().findViewById<MaterialButton>(R.id.btnClose)?.onClick {
            // Fades the dim layer over 50ms and reports false. Clearing the callback keeps
            // onDismiss from reporting a second time.
            requireView().findViewById<View>(R.id.vDim)?.animate()?.alpha(0f)?.setDuration(50)?.start()
            callback?.invoke(false)
            callback = null
            20.runDelayed {
                dismiss()
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvWifiGoToSettings)?.onClick {
            // These action strings name system settings panels that not every Android version
            // provides. On such devices startActivity throws, and launchIntent reports false.
            launchIntent("android.settings.panel.action.INTERNET_CONNECTIVITY")
        }

        requireView().findViewById<RelativeLayout>(R.id.rlWifi1)?.onClick {
            launchIntent("android.settings.panel.action.WIFI")
        }
        requireView().findViewById<RelativeLayout>(R.id.rlWifi2)?.onClick {
            launchIntent("android.settings.panel.action.WIFI")
        }
    }

    private fun updateViews() {
        // Uses the pick-one wording for two or more SSIDs, or for one SSID when hasSsids is set. A
        // single SSID with hasSsids false keeps the layout's default text.
        if (ssids.size > 1 || (hasSsids && ssids.isNotEmpty())) {
            requireView().findViewById<AppCompatTextView>(R.id.tvBtmSub)?.text =
                getString(R.string.please_connect_with_one_of_the_options_below)
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvWifiGoToSettings)?.isVisible = hasSsids && wifiEnabled

        if (ssids.isNotEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.tvWifi1)?.text = ssids[0]
            requireView().findViewById<A3LinearLayout>(R.id.tvAct1)?.isVisible = DeviceConnector.isActiveSsid(ssids[0])
        }
        // Only the first two SSIDs are shown; the second row is revealed only when one exists.
        if (ssids.size > 1) {
            requireView().findViewById<RelativeLayout>(R.id.rlWifi2)?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.tvWifi2)?.text = ssids[1]
            requireView().findViewById<A3LinearLayout>(R.id.tvAct2)?.visibility =
                if (DeviceConnector.isActiveSsid(ssids[1])) View.VISIBLE else View.GONE
        }

        requireView().findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
    }

    private fun launchIntent(intent: String) {
        try {
            // Animates the content as it loses vertical centring, leaving room for the progress
            // bar. onResume restores the centring.
            TransitionManager.beginDelayedTransition(requireView().findViewById<RelativeLayout>(R.id.rlMain))

            requireView().findViewById<LinearLayout>(R.id.llContent)?.apply {
                val lp = layoutParams as RelativeLayout.LayoutParams
                lp.removeRule(RelativeLayout.CENTER_VERTICAL)
                layoutParams = lp
            }

            requireView().findViewById<ProgressBar>(R.id.progress)?.visibility = View.VISIBLE

            // Set before startActivity, so that the onResume that follows the return from the
            // panel dismisses the dialog.
            settingsOpened = true

            requireActivity().startActivity(Intent(intent).apply {
                flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            })
            callback?.invoke(true)
        } catch (e: Throwable) {
            e.printStackTrace()
            callback?.invoke(false)
        } finally {
            // Runs on both success and failure, so a later onDismiss does not report again.
            callback = null
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs again each time the dialog returns to the foreground, and EventBus throws
        // if an already registered subscriber registers again.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // Back from the settings panel: restore the layout and close the dialog
        if (settingsOpened) {
            try {
                TransitionManager.beginDelayedTransition(requireView().findViewById<RelativeLayout>(R.id.rlMain))
                requireView().findViewById<LinearLayout>(R.id.llContent)?.apply {
                    val lp = layoutParams as RelativeLayout.LayoutParams
                    lp.addRule(RelativeLayout.CENTER_VERTICAL, 1)
                    layoutParams = lp
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // The state-loss variant of dismiss avoids the exception that dismiss would throw if
            // state has been saved during the delay.
            500.runDelayed {
                try {
                    dismissAllowingStateLoss()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Unregistering here rather than in onStop keeps events arriving while the settings panel
        // covers the dialog.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Reports false when no earlier path has already used the callback.
        callback?.invoke(false)
        callback = null
        super.onDismiss(dialog)
    }

    /**
     * Limits the activity relaunch to once per dialog instance.
     */
    private var launched = false

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AppEvent) {
        "onMessageEvent() event: $event"
        when (event) {
            AppEvent.STATE_MESSAGE_RECEIVED -> {
                try {
                    if (!launched) {
                        launched = true
                        // Relaunch the host activity on top of a cleared task
                        activity?.let {
                            // When the fragment is detached, activity is null and nothing starts.
                            // launched is already true by then, so later events do not retry.
                            it.startActivity(Intent(activity, activity?.javaClass).apply {
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            })
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            else -> {}
        }
    }
}
