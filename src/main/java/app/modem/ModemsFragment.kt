/*
 * Lists the modem a device reports on its station SSID and the access points it can scan, and lets
 * the user add or remove modems through HTTP requests to the device. Every user action first goes
 * through connectDevice, which connects through ConnMngr, resolves baseUrl and then runs a
 * callback. setupAdapters builds both lists and starts the first connect, which fetches the two
 * lists one second apart. The fetches and the add and delete dialogs share baseUrl, device, the
 * two adapters and the view cache, so the adapters must exist before any click or fetch callback
 * runs. A successful add or delete saves the device to the database, sets RESULT_OK and finishes
 * the activity.
 */
package app.modem

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.db.models.Modem
import com.brideto.utils.connection.ConnMngr
import com.brideto.utils.sweetalert.SweetAlertDialog
import app.base.ButtonListener
import app.ui.BaseFragment
import common.backStackName
import app.ui.fadeIn
import app.ui.fadeOut
import app.ui.argumentDevice
import app.ui.getOrCreateArguments
import app.ui.keepDeviceId
import app.ui.getStringRes
import app.ui.onClick
import app.ui.post
import app.ui.postDelayed
import app.ui.runOnUi
import app.ui.toast
import app.net.ConnectionChecker
import app.net.Hosts
import app.net.RequestBuilder
import connection.connectToDevice
import connection.isIgnoredSsid
import app.connection2.ConnectionState
import events.AppEvent
import ir.midenor.needtool.views.A3Toolbar
import app.ui.base.BaseDeviceFragment
import org.greenrobot.eventbus.EventBus
import app.attr.ViewIds
import org.json.JSONObject

class ModemsFragment : BaseFragment() {
    /**
     * Keeps connected-list requests from overlapping: it is set when a request starts and cleared
     * in both the response and error callbacks, so a call made while one is in flight does
     * nothing.
     */
    private var fetchingConnected = false
    /**
     * Same guard for the available-list request in fetchAvailableModems2.
     */
    private var fetchingAvailable = false

    /**
     * Device whose modems are shown; newInstance sets it, or onViewCreated reads it back from the
     * arguments. The fetch and delete handlers use !! on it, and a null device throws inside their
     * try blocks.
     */
    private var device: Device? = null
    /**
     * Empty until newInstance (or, on a screen the system re-created, the arguments) or a
     * completed connection sets it; every request URL is built by appending to it.
     */
    private var baseUrl: String = ""

    /**
     * connectedAdapter holds at most one row, the STA_SSID value; availableAdapter holds the
     * scanned APs. Both stay null until setupAdapters runs, and the fetch callbacks use !! on
     * them.
     */
    private var connectedAdapter: ModemAdapter? = null
    private var availableAdapter: ModemAdapter? = null

    /**
     * Runs onResult once the device connection is ready. It returns at once, with no callback,
     * when ConnectionChecker blocks the device. Every state other than CONNECTING resolves the
     * device address, sets baseUrl and restores the refresh buttons. attempt starts at 0, so
     * attempts 0 to 3 give four tries; when attempt 3 throws, onResult(false) runs and the retry
     * button appears. With refreshLists set, onResult is not called on success and both lists are
     * fetched again instead.
     */
    private fun connectDevice(
        refreshLists: Boolean = false,
        reconnect: Boolean = true,
        attempt: Int = 0,
        onResult: (Boolean) -> Unit = {}
    ) {
        if (ConnectionChecker.isConnectionBlocked(activity, device)) return
        ConnMngr.createForActivity(activity).connect(
            device,
            BaseDeviceFragment.Tab.UNKNOWN,
            forceReconnect = reconnect
        ) { state, _ ->
            when (state) {
                ConnectionState.CONNECTING -> {
                    // Nothing to do while still connecting
                }

                else -> {
                    context?.connectToDevice(device) { address ->
                        post {
                            try {
                                // Falls back to Hosts.deviceUrl plus a slash when no address URL
                                // comes back; request paths are appended directly, so the
                                // connected fetch then calls "<deviceUrl>/Networks?".
                                baseUrl = address?.url ?: "${Hosts.deviceUrl}/"
                                findViewCached<AppCompatTextView>(ViewIds.txtRestarting)?.visibility = View.GONE
                                findViewCached<LinearLayout>(ViewIds.lytConnecting)?.visibility = View.GONE
                                // A visible progress indicator means a fetch is still running, so
                                // the refresh and delete-all buttons stay hidden until that fetch
                                // ends; delete-all also needs at least one connected row.
                                if (findViewCached<LinearProgressIndicator>(ViewIds.prgConnected)?.let { it.visibility != View.VISIBLE } == true) {
                                    findViewCached<AppCompatImageButton>(ViewIds.btnRefreshConnected)?.fadeIn()
                                    if (((connectedAdapter?.itemCount ?: 0) > 0)) {
                                        findViewCached<AppCompatImageButton>(ViewIds.btnDeleteAll)?.fadeIn()
                                    }
                                }

                                if (findViewCached<LinearProgressIndicator>(ViewIds.prgAvailable)?.let { it.visibility != View.VISIBLE } == true) {
                                    findViewCached<AppCompatImageButton>(ViewIds.btnRefreshAvailable)?.fadeIn()
                                }

                                // The connected list is reset at once and fetched after 1 s; the
                                // available list is reset and fetched after 2 s, so the two
                                // requests start a second apart.
                                if (refreshLists) {
                                    resetConnectedState()
                                    postDelayed(1000) {
                                        fetchConnectedModems2()
                                    }
                                    postDelayed(2000) {
                                        resetAvailableState()
                                        fetchAvailableModems2()
                                    }
                                } else {
                                    onResult(true)
                                }
                            } catch (e: Throwable) {
                                e.printStackTrace()
                                // Retries with the same arguments and attempt + 1; a throw on
                                // attempt 2 schedules attempt 3, and a throw there ends in
                                // onResult(false).
                                if (attempt < 3) {
                                    postDelayed(500) { connectDevice(refreshLists, reconnect, attempt + 1, onResult) }
                                } else {
                                    onResult(false)
                                    findViewCached<AppCompatImageButton>(ViewIds.btnRetry)?.fadeIn()
                                    findViewCached<ProgressBar>(ViewIds.prgConnecting)?.fadeOut(false)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the available list into its loading state: refresh hidden, progress shown, message
     * hidden, every row disabled. While that progress bar is visible, connectDevice does not fade
     * the refresh button back in.
     */
    private fun resetAvailableState() {
        findViewCached<AppCompatImageButton>(ViewIds.btnRefreshAvailable)?.fadeOut()
        findViewCached<LinearProgressIndicator>(ViewIds.prgAvailable)?.show()
        findViewCached<AppCompatTextView>(ViewIds.txtAvailableMessage)?.visibility = View.GONE
        availableAdapter?.items?.forEach { it?.enabled = false }
        availableAdapter?.setAvailabilityState(ModemAdapter.AvailabilityState.DISABLED)
    }

    /**
     * Same loading state for the connected list, which also hides delete-all;
     * fetchConnectedModems2 or errorHandler undoes it.
     */
    private fun resetConnectedState() {
        findViewCached<AppCompatImageButton>(ViewIds.btnRefreshConnected)?.fadeOut()
        findViewCached<AppCompatImageButton>(ViewIds.btnDeleteAll)?.fadeOut()
        findViewCached<LinearProgressIndicator>(ViewIds.prgConnected)?.show()
        findViewCached<AppCompatTextView>(ViewIds.txtConnectedMessage)?.visibility = View.GONE
        connectedAdapter?.items?.forEach { it?.enabled = false }
        connectedAdapter?.setAvailabilityState(ModemAdapter.AvailabilityState.DISABLED)
    }

    /**
     * Opens AddModemDialog with an empty SSID so the user types one. It returns early when the
     * fragment is detached or the connection is blocked. Only a non-null added modem goes further:
     * RESULT_OK first, then after one second the DEVICE_RESTARTING event, the restarting text, a
     * back-stack pop and the activity finish.
     */
    private fun addManualModem() {
        if (!isAdded) return
        App.log("ModemsFrg > addManual()")
        if (ConnectionChecker.isConnectionBlocked(activity, device)) return
        try {
            AddModemDialog.newInstance(
                context?.let {
                    getStringRes(
                        it,
                        R.string.add_modem
                    )
                } ?: "",
                "",
                baseUrl,
                device,
            ) { addedModem, _ ->
                addedModem?.let {
                    try {
                        activity?.setResult(Activity.RESULT_OK)
                    } catch (th: Throwable) {
                        th.printStackTrace()
                    }
                    runOnUi {
                        try {
                            // Each step inside needs the fragment still attached; an exception
                            // here is dropped, and the steps after the one that threw are skipped.
                            postDelayed(1000) {
                                try {
                                    EventBus.getDefault().post(AppEvent.DEVICE_RESTARTING)
                                    findViewCached<AppCompatTextView>(ViewIds.txtRestarting)?.visibility = View.VISIBLE
                                    // The pop is skipped when the fragment is detached, and finish
                                    // runs only on an activity that is not destroyed.
                                    popBackStackIfAdded()
                                    if (activity?.isDestroyed == false) {
                                        activity?.finish()
                                    }
                                } catch (th: Throwable) {
                                }
                            }
                        } catch (th: Throwable) {
                            th.printStackTrace()
                        }
                    }
                }
            }.show(
                parentFragmentManager,
                "AddModemDialog"
            )
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    /**
     * Hides every button, message and progress bar, builds both adapters, attaches them to their
     * RecyclerViews and then calls connectDevice(true). The adapters must exist before that
     * connect, because its delayed fetches call setItems with !!.
     */
    private fun setupAdapters() {
        findViewCached<AppCompatImageButton>(ViewIds.btnDeleteAll)?.visibility = View.GONE
        findViewCached<AppCompatImageButton>(ViewIds.btnRefreshConnected)?.visibility = View.GONE
        findViewCached<AppCompatTextView>(ViewIds.txtConnectedMessage)?.visibility = View.GONE
        findViewCached<AppCompatImageButton>(ViewIds.btnRefreshAvailable)?.visibility = View.GONE
        findViewCached<AppCompatTextView>(ViewIds.txtAvailableMessage)?.visibility = View.GONE
        findViewCached<LinearProgressIndicator>(ViewIds.prgConnected)?.visibility = View.GONE
        findViewCached<LinearProgressIndicator>(ViewIds.prgAvailable)?.visibility = View.GONE
        connectedAdapter =
            ModemAdapter(object : ButtonListener<Modem?> {
                override fun onItemClick(
                    position: Int,
                    modem: Modem?,
                    view: View?
                ) {
                    // The row is read back from the adapter by position, not from the modem
                    // parameter. The connect result is not checked, so the delete dialog opens
                    // after a success or after the last failed retry.
                    connectDevice {
                        deleteModem(connectedAdapter?.items?.get(position), position)
                    }
                }

                // Long clicks are consumed and do nothing.
                override fun onItemLongClick(
                    position: Int,
                    modem: Modem?,
                    view: View?
                ): Boolean = true
            })
        findViewCached<RecyclerView>(ViewIds.rclConnected)?.adapter = connectedAdapter
        availableAdapter =
            ModemAdapter(object : ButtonListener<Modem?> {
                // Opens AddModemDialog prefilled with the scanned SSID; a null or empty SSID shows
                // a toast instead. On a non-null added modem both lists are disabled, and one
                // second later the row is removed and the screen closes the same way as in
                // addManualModem.
                private fun addModem(modem: Modem?, position: Int) {
                    if (!isAdded) return
                    App.log("ModemsFrg > add()")
                    if (ConnectionChecker.isConnectionBlocked(activity, device)) return
                    if (!modem?.ssid.isNullOrEmpty()) {
                        try {
                            // modem!!.ssid!! cannot throw here: a null modem makes modem?.ssid
                            // null, and isNullOrEmpty then sends that case to the toast branch.
                            AddModemDialog.newInstance(
                                context?.let { getStringRes(it, R.string.add_modem) } ?: "",
                                modem!!.ssid!!,
                                baseUrl,
                                device,
                            ) { addedModem, _ ->
                                if (addedModem != null) {
                                    try {
                                        activity?.setResult(Activity.RESULT_OK)
                                    } catch (th: Throwable) {
                                        th.printStackTrace()
                                    }
                                    try {
                                        // Disabling both lists keeps further taps off the rows
                                        // during the one-second wait before the screen closes.
                                        connectedAdapter?.run {
                                            items?.forEach { it?.enabled = false }
                                            setAvailabilityState(ModemAdapter.AvailabilityState.DISABLED)
                                        }
                                        availableAdapter?.run {
                                            items?.forEach { it?.enabled = false }
                                            setAvailabilityState(ModemAdapter.AvailabilityState.DISABLED)
                                        }
                                    } catch (th: Throwable) {
                                        th.printStackTrace()
                                    }
                                    runOnUi {
                                        try {
                                            postDelayed(1000) {
                                                try {
                                                    // Uses the position captured when the row was
                                                    // clicked; an exception from the removal is dropped
                                                    // and the closing steps below still run.
                                                    availableAdapter?.removeItemAt(position)
                                                } catch (th: Throwable) {
                                                }
                                                try {
                                                    EventBus.getDefault().post(AppEvent.DEVICE_RESTARTING)
                                                    findViewCached<AppCompatTextView>(ViewIds.txtRestarting)?.visibility = View.VISIBLE
                                                    popBackStackIfAdded()
                                                    if (activity?.isDestroyed == false) {
                                                        activity?.finish()
                                                    }
                                                } catch (th: Throwable) {
                                                }
                                            }
                                        } catch (th: Throwable) {
                                            th.printStackTrace()
                                        }
                                    }
                                }
                            }.show(
                                parentFragmentManager,
                                "AddModemDialog"
                            )
                        } catch (th: Throwable) {
                            th.printStackTrace()
                        }
                    } else {
                        context?.toast(R.string.please_enter_ssid)
                    }
                }

                override fun onItemClick(
                    position: Int,
                    modem: Modem?,
                    view: View?
                ) {
                    // Reads the current adapter item; a null list or null item ends the click.
                    val modem = availableAdapter?.items?.get(position) ?: return
                    // An entry flagged isAvailButAdded is not added again; the matching row in the
                    // connected list shakes instead.
                    if (modem.isAvailButAdded) {
                        val ent = connectedAdapter?.items ?: return
                        // indexOfFirst gives -1 when no connected SSID matches, and
                        // findViewHolderForAdapterPosition returns null when that row is not laid
                        // out, so nothing shakes in either case.
                        val index = ent.indexOfFirst { entity -> entity?.ssid == modem.ssid }
                        (findViewCached<RecyclerView>(ViewIds.rclConnected))
                            ?.findViewHolderForAdapterPosition(index)?.let {
                                YoYo.with(Techniques.Shake).playOn(it.itemView)
                            }
                    } else {
                        // As in the connected list, the connect result is ignored before addModem
                        // runs.
                        connectDevice {
                            addModem(
                                modem,
                                position
                            )
                        }
                    }
                }

                override fun onItemLongClick(
                    position: Int,
                    modem: Modem?,
                    view: View?
                ): Boolean = true
            })
        findViewCached<RecyclerView>(ViewIds.rclAvailable)?.adapter = availableAdapter
        findViewCached<AppCompatTextView>(ViewIds.txtRestarting)?.visibility = View.GONE
        // With refreshLists set, the first load of both lists happens once this connect resolves.
        connectDevice(true)
    }

    /**
     * Requests Networks? with CMD=1 and shows the reported station SSID as the only connected row.
     * It does nothing while an earlier request is in flight. The flag is cleared as soon as the
     * response arrives, before the 300 ms delayed UI update.
     */
    private fun fetchConnectedModems2() {
        if (!fetchingConnected) {
            fetchingConnected = true
            App.log("ModemsFrg > fetchConnectedModems()")
            RequestBuilder(activity)
                .setUrl(baseUrl + "Networks?")
                .addParam("CMD", "1")
                .send({ response ->
                    fetchingConnected = false

                    // The UI update runs 300 ms after the response; any throw in it, including the
                    // parse failure rethrown below, goes to errorHandler.
                    postDelayed(300) {
                        try {
                            var connectedItems: List<Modem> = emptyList()
                            try {
                                val json = JSONObject(response)
                                // The expected response has STA_SSID and yourIP. A blank SSID
                                // means no network is set, giving an empty list. A parse failure
                                // is passed on to errorHandler and the stored modems stay as they are.
                                val ssid = json.getString("STA_SSID")
                                // A JSON object with a non-blank STA_SSID gives one Modem marked
                                // isAdded, with ip taken from yourIP; a blank or whitespace-only
                                // STA_SSID gives an empty list and the no-modem message.
                                if (!ssid.isBlank()) {
                                    connectedItems = listOf(Modem(ssid).apply {
                                        isAdded = true
                                        ip = json.getString("yourIP")
                                    })
                                }
                            } catch (th: Throwable) {
                                th.printStackTrace()
                                // Rethrown so the outer catch sends it to errorHandler; otherwise
                                // an empty list would show as a normal result.
                                throw th
                            }
                            findViewCached<AppCompatImageButton>(ViewIds.btnRefreshConnected)?.fadeIn()
                            if (connectedItems.isNotEmpty()) {
                                findViewCached<AppCompatImageButton>(ViewIds.btnDeleteAll)?.fadeIn()
                            }
                            findViewCached<LinearProgressIndicator>(ViewIds.prgConnected)?.hide()
                            // The !! throws if setupAdapters has not run, and that also ends in
                            // errorHandler.
                            connectedAdapter!!.setItems(connectedItems)
                            findViewCached<AppCompatTextView>(ViewIds.txtConnectedMessage)?.apply {
                                setText(
                                    activity?.let {
                                        getStringRes(
                                            it,
                                            R.string.no_modem_added
                                        )
                                    }
                                )
                                visibility = if (connectedItems.isEmpty()) {
                                    View.VISIBLE
                                } else {
                                    View.GONE
                                }
                            }

                            // Save the device only when its stored modems differ from the connected ones
                            if (device!!.modems?.map { it.ssid } != connectedItems.map { it.ssid }) {
                                // SSID lists are compared in order. A null stored list never
                                // equals a list, so a device with null modems is saved even when
                                // nothing is connected. Stored ["A"] against connected ["A"] skips
                                // the save; stored ["A"] against an empty result saves an empty
                                // list.
                                device!!.setModems(connectedItems)
                                App.database!!.deviceDao.upsert(device!!)
                                // requireActivity throws when the fragment is detached; that throw
                                // reaches errorHandler after the database write has already run.
                                requireActivity().setResult(Activity.RESULT_OK)
                            }
                        } catch (th: Throwable) {
                            th.printStackTrace()
                            errorHandler(th)
                        }
                    }
                }, { er ->
                    fetchingConnected = false
                    errorHandler(er)
                })
        }
    }

    /**
     * Shared error path for the connected list. It is called with the request error, a parse or UI
     * failure, or null when the refresh button's connect fails. It empties the list, brings back
     * refresh, hides progress and shows the problem message. Delete-all keeps whatever visibility
     * it had.
     */
    private val errorHandler: (Throwable?) -> Unit = { er ->
        try {
            connectedAdapter?.clearItems()
            findViewCached<AppCompatImageButton>(ViewIds.btnRefreshConnected)?.fadeIn()
            findViewCached<LinearProgressIndicator>(ViewIds.prgConnected)?.hide()
            findViewCached<AppCompatTextView>(ViewIds.txtConnectedMessage)?.setText(
                activity?.let {
                    getStringRes(
                        it,
                        R.string.encountered_a_problem
                    )
                }
            )
            findViewCached<AppCompatTextView>(ViewIds.txtConnectedMessage)?.visibility = View.VISIBLE
            er?.printStackTrace()
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    /**
     * Requests Networks? with CMD=12 and a 15000 ms timeout, then lists the scanned SSIDs that are
     * not already stored on the device. fetchingAvailable guards it like the connected fetch, and
     * the response updates the UI at once with no delay.
     */
    private fun fetchAvailableModems2() {
        if (!fetchingAvailable) {
            fetchingAvailable = true
            App.log("ModemsFrg > fetchAvailableModems()")
            // Error path for this list only: it empties the list, restores refresh, hides progress
            // and shows the problem message.
            val onAvailableError = { error: Throwable ->
                try {
                    availableAdapter?.clearItems()
                    findViewCached<AppCompatImageButton>(ViewIds.btnRefreshAvailable)?.fadeIn()
                    findViewCached<LinearProgressIndicator>(ViewIds.prgAvailable)?.hide()
                    findViewCached<AppCompatTextView>(ViewIds.txtAvailableMessage)?.setText(
                        activity?.let {
                            getStringRes(
                                it,
                                R.string.encountered_a_problem
                            )
                        }
                    )
                    findViewCached<AppCompatTextView>(ViewIds.txtAvailableMessage)?.visibility = View.VISIBLE
                    error.printStackTrace()
                } catch (th: Throwable) {
                    th.printStackTrace()
                }
            }
            RequestBuilder(activity)
                .setUrl(baseUrl + "Networks?")
                .addParam("CMD", "12")
                .setTimeoutMs(15000)
                .send({ response ->
                    fetchingAvailable = false
                    try {
                        var availableItems = ArrayList<Modem>()
                        // Parse errors are caught here and not passed to onAvailableError, so rows
                        // collected before the failure still show as a normal result. A missing
                        // "ssid" key on the third AP makes getString throw and leaves the first
                        // two rows.
                        try {
                            JSONObject(response).getJSONArray("APs").run {
                                var indx = 0
                                // dx is the last index; an empty APs array gives -1 and skips the
                                // loop, which as a do-while would otherwise run once on index 0.
                                var dx = length() - 1
                                if (dx >= 0) {
                                    do {
                                        getJSONObject(indx).getString("ssid").run {
                                            // Empty SSIDs and those that isIgnoredSsid accepts are
                                            // dropped; repeated SSIDs are kept as separate rows.
                                            if (!isNullOrEmpty() && !isIgnoredSsid()) {
                                                // Skips SSIDs already among device.modems: APs "A"
                                                // and "B" with "B" stored give the single row "A".
                                                if (device!!.modems?.any { it.ssid == this } != true) {
                                                    availableItems.add(
                                                        Modem(this)
                                                            .apply {
                                                                isAvailButAdded =
                                                                    device!!.modems?.any { it.ssid == this@run } == true
                                                            }
                                                    )
                                                }
                                            }
                                        }
                                        ++indx
                                    } while (indx <= dx)
                                }
                            }
                        } catch (th: Throwable) {
                            th.printStackTrace()
                        }
                        findViewCached<AppCompatImageButton>(ViewIds.btnRefreshAvailable)?.fadeIn()
                        findViewCached<LinearProgressIndicator>(ViewIds.prgAvailable)?.hide()
                        findViewCached<AppCompatTextView>(ViewIds.txtAvailableMessage)?.apply {
                            setText(
                                activity?.let {
                                    getStringRes(
                                        it,
                                        R.string.no_modems_found_retry
                                    )
                                }
                            )
                            // The empty-result message shows only when no AP passed the filters.
                            visibility = if (availableItems.isEmpty()) View.VISIBLE else View.GONE
                        }
                        // The !! throws into the outer catch, and from there to onAvailableError,
                        // if the adapter was never built.
                        availableAdapter!!.setItems(availableItems)
                    } catch (th: Throwable) {
                        th.printStackTrace()
                        onAvailableError(th)
                    }
                }, {
                    fetchingAvailable = false
                    onAvailableError(it)
                })
        }
    }

    /**
     * Cancel only dismisses the dialog; no request has been sent.
     */
    private fun onDeleteAllCancelled(dialog: SweetAlertDialog) {
        dialog.dismissWithAnimation()
    }

    /**
     * Makes the dialog non-cancelable, shows the removing text, changes its alert type, hides
     * cancel and sends Networks? with CMD=6 and ID=4. Every later change to the dialog is made by
     * the callbacks that deleteAllModems2 passes in.
     */
    private fun onDeleteAllConfirmed(
        dialog: SweetAlertDialog,
        fragment: ModemsFragment,
        onDeleteAllSucceed: () -> Unit,
        onDeleteAllFailed: () -> Unit
    ) {
        dialog.setCancelable(false)
        dialog.setContentText(
            fragment.context?.let { getStringRes(it, R.string.removing) }
        )
        dialog.changeAlertType(5)
        dialog.showCancelButton(false)
        RequestBuilder(fragment.activity)
            .setUrl(fragment.baseUrl + "Networks?")
            .addParam("CMD", "6")
            .addParam("ID", "4")
            .send({
                onDeleteAllSucceed()
            }, {
                // Connection failures count as a successful removal
                val message = it.message
                // A failure with a null message also takes the success branch, because the failed
                // branch needs a non-null message that names neither connection error.
                if (message != null && !message.contains("java.net.ConnectException: Failed to connect") && !message.contains("ENONET")) {
                    onDeleteAllFailed()
                } else {
                    onDeleteAllSucceed()
                }
            })
    }

    /**
     * Asks for confirmation in a SweetAlertDialog and, on confirm, hands off to
     * onDeleteAllConfirmed with two local callbacks bound to that dialog. It returns without a
     * dialog when the connection is blocked, and any throw while building the dialog is logged.
     */
    private fun deleteAllModems2() {
        App.log("ModemsFrg > deleteAllModems()")
        try {
            if (ConnectionChecker.isConnectionBlocked(activity, device)) return
            SweetAlertDialog(activity, true, 0).also { dialog ->
                fun onDeleteAllSucceed() {
                    // Clears the stored modems and saves the device in its own try block, so a
                    // database failure still lets the UI steps below run.
                    try {
                        device?.clearModems()
                        App.database?.deviceDao?.upsert(device!!)
                        activity?.setResult(Activity.RESULT_OK)
                    } catch (th: Throwable) {
                        th.printStackTrace()
                    }
                    try {
                        // Disables both lists and hides their buttons; the screen closes after the
                        // confirm button, so nothing here restores them.
                        connectedAdapter?.run {
                            items?.forEach { it?.enabled = false }
                            setAvailabilityState(ModemAdapter.AvailabilityState.DISABLED)
                        }
                        findViewCached<AppCompatImageButton>(ViewIds.btnRefreshConnected)?.fadeOut()
                        findViewCached<AppCompatImageButton>(ViewIds.btnDeleteAll)?.fadeOut()
                        availableAdapter?.run {
                            items?.forEach { it?.enabled = false }
                            setAvailabilityState(ModemAdapter.AvailabilityState.DISABLED)
                        }
                        findViewCached<AppCompatImageButton>(ViewIds.btnRefreshAvailable)?.fadeOut()
                    } catch (th: Throwable) {
                        th.printStackTrace()
                    }
                    runOnUi {
                        try {
                            // The same dialog turns into the success message; its confirm button
                            // dismisses it, pops the back stack and finishes the activity.
                            dialog.changeAlertType(2)
                            dialog.setContentText(
                                context?.let {
                                    getStringRes(
                                        it,
                                        R.string.modems_successfully_removed
                                    )
                                }
                            )
                            dialog.setConfirmButton(
                                context?.let {
                                    getStringRes(
                                        it,
                                        R.string.confirm
                                    )
                                }
                            ) {
                                dialog.dismissWithAnimation()
                                popBackStackIfAdded()
                                if (activity?.isDestroyed == false) {
                                    activity?.finish()
                                }
                            }
                        } catch (th: Throwable) {
                            th.printStackTrace()
                        }
                    }
                }

                // Failure shows the error text and the cancel button, then closes the dialog by
                // itself after one second; the lists keep their state, since nothing was disabled
                // on this path.
                fun onDeleteAllFailed() {
                    runOnUi {
                        try {
                            dialog.setContentText(
                                context?.let {
                                    getStringRes(
                                        it,
                                        R.string.error_removing_modems
                                    )
                                }
                            )
                            dialog.changeAlertType(1)
                            dialog.showCancelButton(true)
                        } catch (th: Throwable) {
                            th.printStackTrace()
                        }
                        postDelayed(1000) {
                            try {
                                dialog.dismissWithAnimation()
                            } catch (th: Throwable) {
                                th.printStackTrace()
                            }
                        }
                    }
                }

                dialog.apply {
                    setTitleColor(Color.parseColor("#CC0606"))
                    setTitleText(
                        this@ModemsFragment.context?.let {
                            getStringRes(
                                it,
                                R.string.delete_modems
                            )
                        }
                    )
                    setContentText(
                        this@ModemsFragment.context?.let {
                            getStringRes(
                                it,
                                R.string.want_to_delete_all_modems
                            )
                        }
                    )
                    setConfirmButton(
                        this@ModemsFragment.context?.let {
                            getStringRes(
                                it,
                                R.string.confirm
                            )
                        }
                    ) {
                        // Function references carry this dialog's local callbacks into the request
                        // handlers.
                        onDeleteAllConfirmed(dialog, this@ModemsFragment, ::onDeleteAllSucceed, ::onDeleteAllFailed)
                    }
                    setCancelButton(
                        this@ModemsFragment.context?.let {
                            getStringRes(
                                it,
                                R.string.no
                            )
                        }
                    ) {
                        onDeleteAllCancelled(it)
                    }
                    show()
                }
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    private fun onDeleteCancelled(
        dialog: SweetAlertDialog
    ) {
        dialog.dismissWithAnimation()
    }

    /**
     * Works like onDeleteAllConfirmed but for a single row: ID is position + 1, so the first
     * connected row (position 0) sends ID=1.
     */
    private fun onDeleteConfirmed(
        dialog: SweetAlertDialog,
        fragment: ModemsFragment,
        position: Int,
        onDeleteSucceed: () -> Unit,
        onDeleteFailed: () -> Unit
    ) {
        dialog.setCancelable(false)
        dialog.setContentText(
            fragment.context?.let { getStringRes(it, R.string.removing_the_modem) }
        )
        dialog.changeAlertType(5)
        dialog.showCancelButton(false)
        RequestBuilder(fragment.activity)
            .setUrl(fragment.baseUrl + "Networks?")
            .addParam("CMD", "6")
            .addParam("ID", java.lang.String.valueOf(position + 1))
            .send({ response ->
                App.log("Modemsfrg > delete() > response: $response")
                onDeleteSucceed()
            }, {
                it.printStackTrace()
                // Connection failures count as a successful removal
                val message = it.message
                // Same branch rule as delete-all, including a null message counting as success.
                if (message != null && !message.contains("java.net.ConnectException: Failed to connect") && !message.contains("ENONET")) {
                    onDeleteFailed()
                } else {
                    onDeleteSucceed()
                }
            })
    }

    /**
     * Confirmation flow for one connected modem, built like deleteAllModems2. Success removes this
     * modem from the device, saves it and closes the screen; failure shows an error that closes
     * itself after a second. It has no blocked-connection check of its own, because its caller
     * reaches it only through connectDevice, which returns without a callback when the connection
     * is blocked.
     */
    private fun deleteModem(modem: Modem?, position: Int) {
        App.log("Modemsfrg > delete()")
        try {
            SweetAlertDialog(activity, true, 0).also { dialog ->
                fun onDeleteSucceed() {
                    try {
                        device?.deleteModem(modem)
                        App.database?.deviceDao?.upsert(device!!)
                        activity?.setResult(
                            Activity.RESULT_OK
                        )
                    } catch (th: Throwable) {
                        th.printStackTrace()
                    }
                    try {
                        connectedAdapter?.run {
                            items?.forEach { it?.enabled = false }
                            setAvailabilityState(
                                ModemAdapter.AvailabilityState.DISABLED
                            )
                        }
                        findViewCached<AppCompatImageButton>(ViewIds.btnRefreshConnected)?.fadeOut()
                        findViewCached<AppCompatImageButton>(ViewIds.btnDeleteAll)?.fadeOut()
                        availableAdapter?.run {
                            items?.forEach { it?.enabled = false }
                            setAvailabilityState(
                                ModemAdapter.AvailabilityState.DISABLED
                            )
                        }
                        findViewCached<AppCompatImageButton>(ViewIds.btnRefreshAvailable)?.fadeOut()
                    } catch (th: Throwable) {
                        th.printStackTrace()
                    }
                    runOnUi {
                        try {
                            dialog.changeAlertType(2)
                            dialog.setContentText(
                                context?.let {
                                    getStringRes(
                                        it,
                                        R.string.modem_successfully_removed
                                    )
                                }
                            )
                            dialog.setConfirmButton(context?.let {
                                getStringRes(it, R.string.confirm)
                            }) {
                                dialog.dismissWithAnimation()
                                popBackStackIfAdded()
                                if (activity?.isDestroyed == false) {
                                    activity?.finish()
                                }
                            }
                        } catch (th: Throwable) {
                            th.printStackTrace()
                        }
                    }
                }

                fun onDeleteFailed() {
                    runOnUi {
                        try {
                            dialog.setContentText(
                                context?.let {
                                    getStringRes(
                                        it,
                                        R.string.error_removing_modem
                                    )
                                }
                            )
                            dialog.changeAlertType(1)
                            dialog.showCancelButton(true)
                        } catch (th: Throwable) {
                            th.printStackTrace()
                        }
                        postDelayed(1000) {
                            try {
                                dialog.dismissWithAnimation()
                            } catch (th: Throwable) {
                                th.printStackTrace()
                            }
                        }
                    }
                }

                dialog.apply {
                    setTitleColor(Color.parseColor("#CC0606"))
                    setTitle(
                        this@ModemsFragment.context?.let {
                            getStringRes(
                                it,
                                R.string.delete_modem
                            )
                        }
                    )
                    // The format fills in the SSID; a null SSID is formatted as the text "null".
                    setContentText(
                        getString(
                            R.string.want_to_delete_the,
                            modem?.ssid
                        )
                    )
                    setConfirmButton(
                        this@ModemsFragment.context?.let {
                            getStringRes(
                                it,
                                R.string.confirm
                            )
                        }
                    ) {
                        // position is passed on and becomes the request's ID.
                        onDeleteConfirmed(dialog, this@ModemsFragment, position, ::onDeleteSucceed, ::onDeleteFailed)
                    }
                    setCancelButton(
                        this@ModemsFragment.context?.let {
                            getStringRes(
                                it,
                                R.string.no
                            )
                        }
                    ) {
                        onDeleteCancelled(it)
                    }
                    show()
                }
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    companion object {
        /**
         * url and device are set as plain fields. The url and the device's id are kept in the
         * arguments Bundle too, for a screen that the system re-creates with empty fields.
         */
        fun newInstance(
            url: String,
            device: Device?
        ) = ModemsFragment().apply {
            this.baseUrl = url
            this.device = device
            getOrCreateArguments().putString("url", url)
            keepDeviceId(device)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.frg_modems, container, false)

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // A re-created screen reads its device (looked up again) and base URL back from the arguments.
        if (device == null) device = argumentDevice()
        if (baseUrl.isEmpty()) baseUrl = arguments?.getString("url") ?: ""
        // Must run before the rest: it creates the adapters the click handlers use and starts the
        // initial connect with list refresh.
        setupAdapters()
        // Toolbar navigation pops the back stack down to and including this fragment's entry.
        findViewCached<A3Toolbar>(ViewIds.toolbar)?.onNavigationClick = {
            popBackStackIfAdded()
        }
        findViewCached<AppCompatImageButton>(ViewIds.btnRetry)?.onClick {
            // Retry only while the retry button is shown
            if ((findViewCached<AppCompatImageButton>(ViewIds.btnRetry)?.visibility ?: View.VISIBLE) == View.VISIBLE) {
                try {
                    connectDevice(true)
                } catch (th: Throwable) {
                    th.printStackTrace()
                }
            }
        }
        // Only this handler checks the connect result: a failure goes to errorHandler(null), which
        // undoes the loading state set just before.
        findViewCached<AppCompatImageButton>(ViewIds.btnRefreshConnected)?.onClick {
            if (ConnectionChecker.isConnectionBlocked(activity, device)) return@onClick
            resetConnectedState()
            connectDevice { success ->
                if (success) {
                    fetchConnectedModems2()
                } else {
                    errorHandler(null)
                }
            }
        }
        // The blocked check runs before connectDevice; the delete-all dialog opens whatever the
        // connect result is.
        findViewCached<AppCompatImageButton>(ViewIds.btnDeleteAll)?.onClick {
            if (ConnectionChecker.isConnectionBlocked(activity, device)) return@onClick
            connectDevice {
                deleteAllModems2()
            }
        }
        // No blocked check here, because connectDevice and addManualModem each do their own.
        findViewCached<AppCompatImageButton>(ViewIds.btnAddManual)?.onClick {
            connectDevice {
                addManualModem()
            }
        }
        // The loading state is set before connecting, and the fetch runs whatever the connect
        // result is.
        findViewCached<AppCompatImageButton>(ViewIds.btnRefreshAvailable)?.onClick {
            if (ConnectionChecker.isConnectionBlocked(activity, device)) return@onClick
            resetAvailableState()
            connectDevice {
                fetchAvailableModems2()
            }
        }
    }

    /**
     * Pops every entry down to and including the one named by backStackName(); it does nothing
     * when the fragment is detached and always returns true.
     */
    fun popBackStackIfAdded(): Boolean {
        if (isAdded) {
            parentFragmentManager.popBackStack(backStackName(), FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        return true
    }

    /**
     * Cached views belong to the destroyed hierarchy; clearing the cache stops findViewCached from
     * returning them once the view is created again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Cache from view id to view, filled by findViewCached and emptied when the view is destroyed.
     */
    private val viewCache2: MutableMap<Int, View?> = mutableMapOf()

    override fun clearViewCache() {
        viewCache2.clear()
    }

    /**
     * Looks up each id once per view lifetime. A miss, from no view yet or no such id, is not
     * cached, so a later call looks again. The type argument must match the view's real class,
     * because the unchecked cast fails at the caller otherwise.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View?> findViewCached(id: Int): T? {
        var cached = viewCache2[id]
        if (cached == null) {
            cached = view?.findViewById<View>(id)
            if (cached != null) {
                viewCache2[id] = cached
            }
        }
        return cached as T?
    }
}
