/*
 * Lists the user's non-demo devices that have a known firmware version and walks each one through
 * checking, downloading and installing a firmware update. A row's DeviceUpgrade.upgradeState
 * decides what a tap in onClick does. CHECK asks for either a local file or an online check,
 * DOWNLOAD fetches the image, and UPGRADE or UPGRADE_BY_FILE asks for confirmation, then connects
 * and uploads. Installing runs connect, then checkCanUpload, checkVersion and upload, and ends in
 * onUpdated or a failure display. During the upload a timer thread runs against the upload thread,
 * and the two share a success flag. Background threads and network callbacks report back to the
 * list through notifyItemChanged payloads, and the companion flag uploading blocks back navigation
 * and taps until the timer ends.
 */
package com.brideto.ui.device_upgrade

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.View
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attr.ViewIds
import app.conn.ConnState
import events.AppEvent
import app.location.LocationHelper
import app.net.DeviceConnector
import app.net.RequestBuilder
import app.remote.AppApiHolder
import app.ui.Clock
import app.ui.TransitionActivity
import app.ui.base.BaseDeviceFragment
import app.ui.getStringRes
import app.ui.hasPermissions
import app.ui.isLocationEnabled
import app.ui.runOnMainThread
import app.ui.runOnMainThreadDelayed
import app.ui.saveDownloadedFile
import app.ui.showToast
import app.ui.showToastWithDuration
import com.brideto.App
import com.brideto.R
import com.brideto.utils.connection.ConnMngr
import com.brideto.utils.sweetalert.SweetAlertDialog
import device.upgrade.DeviceUpgrade
import device.upgrade.DeviceUpgradeAdapter
import device.upgrade.DeviceUpgradeAdapter.UpgradeStatus
import device.upgrade.UpgradeClickListener
import device.upgrade.UpgradeSource
import device.upgrade.UpgradeState
import device.upgrade.UpgradeTypeDialog
import ir.midenor.needtool.views.A3Toolbar
import ir.midenor.pullrefreshlayout.PullRefreshLayout
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ly.count.android.sdk.Countly
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives row taps through UpgradeClickListener.onClick; onCreate builds the adapter with this
 * activity as its listener.
 */
class DeviceUpgradeAct : TransitionActivity(), UpgradeClickListener {

    private val screenTag = "DeviceUpgradeAct"

    override fun screenName(): String {
        return screenTag
    }

    /**
     * Null until onCreate builds it; every access in this class goes through a safe call, so
     * callbacks that run without an adapter do nothing.
     */
    private var upgradeAdapter: DeviceUpgradeAdapter? = null

    /**
     * Time of the last call to isClickAllowed that returned true; 0 means there has been no such
     * call yet.
     */
    private var lastClickMillis: Long = 0

    /**
     * Asks the connected device, through DeviceConnector.sendCommand, for the base address to
     * upload to, then passes it to checkVersion. Any error, thrown or reported in the callback,
     * only ends the row's loading indicator.
     */
    private fun checkCanUpload(file: File, item: DeviceUpgrade, position: Int, seconds: Int) {
        App.addCrashBreadcrumb2("DeviceUpgradeAct > checkCanUpload()")
        // Ends the row spinner on the main thread; an exception thrown by the notify call is
        // ignored so that failure handling itself cannot crash.
        val onFailed: () -> Unit = { runOnMainThread { try { upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.LOADING_ENDED) } catch (t: Throwable) { } } }
        try {
            // Fixed 15-byte header; the digits of the device serial are appended after it.
            val command = arrayListOf<Byte>(1, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
            // Each serial character becomes its digit value by subtracting 48, the code of '0', so
            // '7' (code 55) becomes 7; non-digit characters yield other byte values instead of
            // failing.
            DeviceConnector.getSerial(item).forEach { c -> command.add((c.code - 48).toByte()) }
            DeviceConnector.sendCommand(this, item, command) { response, throwable ->
                if (throwable == null) {
                    response?.response
                    // Drops a trailing '/' so that the paths built later with "$url/Networks?" and
                    // "$url/updateapp" contain a single slash.
                    val url = response?.url?.removeSuffix("/")
                    checkVersion(file, item, position, url.toString(), seconds)
                } else {
                    throwable.printStackTrace()
                    onFailed.invoke()
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            onFailed.invoke()
        }
    }

    /**
     * Reads the device's identity and current firmware version over HTTP, then decides between
     * uploading and treating the device as already updated. Only a serial mismatch or a request
     * error stops the flow; a response that cannot be parsed still leads to an upload.
     */
    private fun checkVersion(file: File, item: DeviceUpgrade, position: Int, url: String, seconds: Int) {
        App.addCrashBreadcrumb2("DeviceUpgradeAct > checkVersion()")
        val onFailed: () -> Unit = { runOnMainThread { try { upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.LOADING_ENDED) } catch (t: Throwable) { } } }
        RequestBuilder(this)
            .setUrl("$url/Networks?")
            .addParam("CMD", "1")
            .send(
                {
                    try {
                        val jsonObject = JSONObject(it)
                        val dstSerial = jsonObject.getString("device_id")
                        // device_ver is split on ':' and its second part is parsed: "X:2.4" yields
                        // 2.4, an unparsable second part yields 0.0, and a value without ':'
                        // throws, which leads to the catch below.
                        val dstVersion = jsonObject.getString("device_ver").split(":")[1].toDoubleOrNull() ?: 0.0
                        // Uploads only to the device the row belongs to; any other device_id only
                        // ends the spinner.
                        if (dstSerial == DeviceConnector.getDeviceId(item)) {
                            // Stores the version the device reports before deciding, so that the
                            // database and the other screens (through DEVICES_CHANGED) see the
                            // real current version.
                            if (dstVersion != item.version) {
                                item.version = dstVersion
                                App.database?.deviceDao?.upsert(item)
                                upgradeAdapter?.items?.set(position, item)
                                EventBus.getDefault().post(AppEvent.DEVICES_CHANGED)
                            }
                            // Uploads only when the device is older than the target. For file
                            // uploads, onClick sets version2 to Double.MAX_VALUE, so every finite
                            // reported version takes this branch.
                            if (dstVersion < item.version2) {
                                upload(file, item, position, url, seconds)
                            } else {
                                onUpdated(item, position)
                            }
                        } else {
                            onFailed.invoke()
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        // An unreadable response does not block the update; the upload goes ahead
                        // without a version comparison.
                        upload(file, item, position, url, seconds)
                    }
                },
                {
                    it.printStackTrace()
                    onFailed.invoke()
                }
            )
    }

    /**
     * Returns true at most once per 500 ms. The first call is always true. With later calls 300 ms
     * and 800 ms after it, the results are false, then true, because a rejected call does not move
     * the timestamp.
     */
    private fun isClickAllowed(): Boolean {
        return if (lastClickMillis == 0L) {
            lastClickMillis = Clock.now()
            true
        } else {
            if (Clock.now() - lastClickMillis > 500) {
                lastClickMillis = Clock.now()
                true
            } else {
                false
            }
        }
    }

    /**
     * Falls back to 0 when the list or its LinearLayoutManager is missing.
     */
    private fun getFirstVisiblePosition(): Int {
        return (findViewById<RecyclerView>(ViewIds.recyclerDevices)?.layoutManager as LinearLayoutManager?)?.findFirstVisibleItemPosition() ?: 0
    }

    /**
     * Serials already sent to requestFirmware while this activity instance exists, so each serial
     * is requested at most once per instance.
     */
    private val pendingDownloads = mutableListOf<String>()

    /**
     * Registered in a property initializer, so it exists before the activity reaches STARTED, as
     * the Activity Result API requires. The input is the row position, and a successful pick
     * returns that position paired with the chosen URI.
     */
    private val launcher = registerForActivityResult(object : ActivityResultContract<Int, Pair<Int, Uri?>?>() {
        // Carries the row position from createIntent to parseResult; as a single field it keeps
        // only the most recent launch's position.
        private var index = 0
        override fun createIntent(context: Context, input: Int): Intent {
            index = input
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            if (Build.VERSION.SDK_INT >= 26) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, "")
            }
            return intent
        }
        override fun parseResult(resultCode: Int, intent: Intent?): Pair<Int, Uri?>? {
            // A cancelled or failed picker yields null, and the callback below then does nothing.
            return if (resultCode != Activity.RESULT_OK) {
                null
            } else {
                index to intent?.data
            }
        }
    }) { result ->
        if (result != null) {
            val value = result.second
            if (value != null) {
                val position = result.first
                val uri = value
                // File reading and writing run on the IO dispatcher; each UI update switches back
                // to Main.
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        // The type is judged only from the text after the last '.' of the URI
                        // path; a path without '.' yields the whole path and is rejected unless
                        // that path is exactly "dll".
                        val path = uri.path!!
                        val fileExt = path.substringAfterLast(".")
                        if (fileExt == "dll") {
                            val ins: InputStream? = contentResolver.openInputStream(uri)
                            val reader = BufferedReader(InputStreamReader(BufferedInputStream(ins), Charsets.UTF_8))
                            val content = reader.use { it.readText() }
                            // The text must contain both the expected marker string and "<head>";
                            // otherwise the user is told the file is corrupted.
                            if (content.contains("WWW.DEVICE-VENDOR.EXAMPLE") && content.contains("<head>")) {
                                if (content.isNotBlank()) {
                                    try {
                                        // Copies the content to a fixed path in filesDir, the same
                                        // path onClick reads for UPGRADE_BY_FILE. If the write
                                        // fails the row still switches state, and onClick sends it
                                        // back to CHECK when no file exists at that path.
                                        val f = File(filesDir?.absolutePath + "/temp-firmware.dll")
                                        f.deleteOnExit()
                                        f.createNewFile()
                                        val writer = FileWriter(f)
                                        writer.write(content)
                                        writer.flush()
                                        writer.close()
                                    } catch (t: Throwable) {
                                        t.printStackTrace()
                                    }
                                    withContext(Dispatchers.Main) {
                                        upgradeAdapter?.items?.get(position)?.upgradeState = UpgradeState.UPGRADE_BY_FILE
                                        upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.STATE_CHANGED)
                                    }
                                }
                            } else {
                                withContext(Dispatchers.Main) {
                                    showToast(this@DeviceUpgradeAct, R.string.selected_file_is_corrupted)
                                }
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                showToast(this@DeviceUpgradeAct, R.string.selected_file_is_incorrect)
                            }
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Returns a row to CHECK so that its next tap runs the check again.
     */
    private fun markChecking(position: Int) {
        upgradeAdapter?.items?.get(position)?.upgradeState = UpgradeState.CHECK
        upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.CHECK)
    }

    /**
     * Runs after the user confirms. It records the item as the current device and current group
     * device in ConnMngr, then connects, and starts checkCanUpload only once the state is
     * CONNECTED.
     */
    private fun onUpgradeConfirmed(position: Int, item: DeviceUpgrade, file: File, fromColor: Boolean, dialog: SweetAlertDialog) {
        dialog.dismissWithAnimation()
        upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.LOADING_STARTED)
        ConnMngr.setCurrentDevice(item)
        ConnMngr.setCurrentGroupDevice(item)
        ConnMngr.createForFragmentActivity(this@DeviceUpgradeAct).connect(item, BaseDeviceFragment.Tab.UNKNOWN) { connState, _ ->
            when (connState) {
                ConnState.CONNECTING -> {
                    runOnMainThread { showToastWithDuration(this@DeviceUpgradeAct, R.string.connecting) }
                }

                ConnState.CONNECTED -> {
                    // The upload timer allows 60 seconds when the tap came with fromColor set and
                    // 30 seconds otherwise.
                    checkCanUpload(file, item, position, if (fromColor) 60 else 30)
                }

                else -> {
                    // Every state other than CONNECTING and CONNECTED ends the spinner; only
                    // NOT_FOUNDE and UNKNOWN_ERROR also show a toast.
                    findViewById<RecyclerView>(ViewIds.recyclerDevices)?.post { upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.LOADING_ENDED) }
                    runOnMainThread {
                        when (connState) {
                            ConnState.NOT_FOUNDE, ConnState.UNKNOWN_ERROR -> showToast(this@DeviceUpgradeAct, R.string.failed_to_connect_to_device)
                            else -> { }
                        }
                    }
                }
            }
        }
    }

    private fun dismissDialog(dialog: SweetAlertDialog) {
        dialog.dismissWithAnimation()
    }

    private fun onRefresh() {
        // Nothing to reload on pull.
    }

    /**
     * Marks the row UPGRADED, saves it and notifies the other screens. It is reached from
     * checkVersion when no upload is needed and from the timer thread after a successful upload.
     */
    private fun onUpdated(item: DeviceUpgrade, position: Int) {
        App.addCrashBreadcrumb2("DeviceUpgradeAct > updated()")
        // For file uploads version2 is Double.MAX_VALUE, so the stored version is kept rather than
        // overwritten with it.
        if (item.upgradeState != UpgradeState.UPGRADE_BY_FILE) {
            item.version = item.version2
        }
        item.upgradeState = UpgradeState.UPGRADED
        App.database?.deviceDao?.upsert(item)
        upgradeAdapter?.items?.set(position, item)
        runOnMainThread {
            upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.UPLOADING_ENDED)
            upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.STATE_CHANGED)
        }
        EventBus.getDefault().post(AppEvent.DEVICES_CHANGED)
        // DEVICE_RESTARTING is posted one second after DEVICES_CHANGED, not together with it.
        runOnMainThreadDelayed(1000) { EventBus.getDefault().post(AppEvent.DEVICE_RESTARTING) }
    }

    /**
     * Starts the upload on a new thread; that thread starts the timer thread before it sends the
     * file. Only the timer thread decides between onUpdated and showUploadFailed.
     */
    private fun upload(file: File, item: DeviceUpgrade, position: Int, url: String, seconds: Int) {
        App.addCrashBreadcrumb2("DeviceUpgradeAct > upload()")
        // Captured by both lambdas: the upload thread sets it through onUploaded, and the timer
        // thread reads it through isUploadSucceeded.
        var uploadSucc = false
        val uploadTimeout = Thread {
            runUploadTimer(seconds, { uploadSucc }, item, position)
        }
        Thread {
            runUpload(uploadTimeout, position, item, url, file) { uploadSucc = true }
        }.start()
    }

    fun getAdapter(): DeviceUpgradeAdapter? {
        return upgradeAdapter
    }

    /**
     * Marks an upload as running, waits up to `seconds`, then reports success or failure from the
     * shared flag. An interrupt from runUpload ends the wait early; it does not cancel the report.
     */
    private fun runUploadTimer(seconds: Int, isUploadSucceeded: () -> Boolean, item: DeviceUpgrade, position: Int) {
        uploading = true
        try { findViewById<RecyclerView>(ViewIds.recyclerDevices)!!.post { showUploadStarted(position) } } catch (_: Throwable) { }
        // Multiplying by 1000L gives milliseconds as a Long, e.g. 60 gives 60000. An interrupt is
        // swallowed, so the code goes on to check the flag.
        try { Thread.sleep(seconds * 1000L) } catch (_: Throwable) { }
        try {
            if (isUploadSucceeded()) {
                onUpdated(item, position)
            } else {
                findViewById<RecyclerView>(ViewIds.recyclerDevices)!!.post { showUploadFailed(position) }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        // Cleared only after the report, so onBackPressed and onClick stay blocked until this
        // point.
        uploading = false
    }

    private fun showUploadStarted(position: Int) {
        upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.UPLOADING_STARTED)
    }

    private fun showUploadFailed(position: Int) {
        upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.UPLOADING_ENDED)
        showToast(this, R.string.failed_update)
    }

    /**
     * Sends the firmware to the device's update path and sets the success flag when the reply text
     * matches.
     */
    private fun runUpload(uploadTimeout: Thread, position: Int, item: DeviceUpgrade, url: String, file: File, onUploaded: () -> Unit) {
        try {
            // The timer starts before the transfer, so its limit counts from the start of the
            // upload.
            uploadTimeout.start()
            DeviceConnector.uploadFile(file, "$url/updateapp") { _, response ->
                if (response.contains("آپدیت موفقیت آمیز") || response.contains("Update Success")) {
                    onUploaded()
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            // Interrupts the timer as soon as uploadFile returns or throws, so the flag is read at
            // that moment rather than after the full wait.
            uploadTimeout.interrupt()
        }
    }

    /**
     * Restores a row whose firmware is already downloaded. It reads the saved change notes and
     * takes the target version from them, then moves the row to UPGRADE. onClick runs it on a
     * background thread because it reads a file.
     */
    private fun prepareUpgrade(position: Int) {
        upgradeAdapter?.items?.get(position)?.let { item ->
            item.upgradeState = UpgradeState.UPGRADE

            // The notes come from the file getFirmwareFile returns, which the download path fills
            // with item.changes; a missing file gives "".
            item.changes = DeviceConnector.getFirmwareFile(item, baseContext)?.readText() ?: ""

            // The notes must start with '#', digits, one optional character of any kind, digits
            // and '#'. "#2.5#\nFixes" yields "#2.5#", then "2.5", then 2.5. Notes without that
            // prefix give 0.0.
            item.version2 = Regex("^#\\d*.?\\d*#").find(item.changes, 0)?.value?.replace("#", "")?.toDoubleOrNull() ?: 0.0
        }
        runOnMainThread { upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.STATE_CHANGED) }
    }

    /**
     * Does the same restore as prepareUpgrade for the ONLINE choice of the CHECK dialog, then
     * refreshes the row through a post on the list view.
     */
    private fun applyLocalFirmware(position: Int) {
        upgradeAdapter?.items?.get(position)?.let { item ->
            item.upgradeState = UpgradeState.UPGRADE

            item.changes = DeviceConnector.getFirmwareFile(item, baseContext)?.readText() ?: ""

            item.version2 = Regex("^#\\d*.?\\d*#").find(item.changes, 0)?.value?.replace("#", "")?.toDoubleOrNull() ?: 0.0
        }
        findViewById<RecyclerView>(ViewIds.recyclerDevices)!!.post { upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.STATE_CHANGED) }
    }

    /**
     * Dispatches a tap according to the row's upgradeState. Each branch ends by setting a new
     * state and sending a STATE_CHANGED payload, so the next tap moves on to the following step.
     */
    override fun onClick(item: DeviceUpgrade?, position: Int, fromColor: Boolean) {

        App.addCrashBreadcrumb2("DeviceUpgradeAct > onClick() item.upgradeState: ${item?.upgradeState?.name}, uploading: $uploading")

        // During an upload any tap is routed to onBackPressed, which only shows the wait toast
        // while uploading is set.
        if (uploading) {
            onBackPressed()
            return
        }

        if (item == null) return

        when (item.upgradeState) {

            UpgradeState.DOWNLOAD -> {

                // If the image was downloaded earlier, the saved notes and version are restored
                // and no new download starts.
                if (DeviceConnector.getUpgradeFile(item, baseContext) != null) {
                    Thread { prepareUpgrade(position) }.start()
                    return
                }

                upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.LOADING_STARTED)

                AppApiHolder.api.fetchUrl(item.link)?.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful) {
                            Thread {
                                try {
                                    // Saves under a temporary name with a random number from 0 to
                                    // 999 and sets the row's progress on each percentage update.
                                    val f: File? = saveDownloadedFile(baseContext, response.body(), "temp_${Random.nextInt(1000)}") { lastKnownPercent ->
                                        upgradeAdapter?.items?.get(position)?.progress = lastKnownPercent
                                        runOnMainThread { upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.DOWNLOADING) }
                                    }
                                    runOnMainThread { upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.LOADING_ENDED) }
                                    if (f != null) {
                                        // Moves the download to its final name in the firmware
                                        // directory, where getUpgradeFile will look for it.
                                        f.renameTo(File("${DeviceConnector.getFirmwareDir(baseContext)}${DeviceConnector.getFirmwareName(item)}"))
                                        // Saves the notes so that prepareUpgrade can later rebuild
                                        // changes and version2 from them without a network call.
                                        DeviceConnector.getFirmwareFile(item, baseContext)?.writeText(item.changes)
                                        upgradeAdapter?.items?.get(position)?.upgradeState = UpgradeState.UPGRADE
                                        runOnMainThread { upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.STATE_CHANGED) }

                                        // Deletes files in the firmware directory last modified at
                                        // least 15552000 seconds (180 days) ago; the value is
                                        // converted to milliseconds to match lastModified.
                                        File(DeviceConnector.getFirmwareDir(baseContext)).listFiles()?.forEach { file ->
                                            if (Clock.now() - file.lastModified() >= 15552000L * 1000L) {
                                                file.delete()
                                            }
                                        }
                                    } else {
                                        runOnMainThread { showToastWithDuration(this@DeviceUpgradeAct, R.string.unsuccessful_download) }
                                    }
                                } catch (t: Throwable) {
                                    t.printStackTrace()
                                    runOnMainThread {
                                        upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.LOADING_ENDED)
                                        showToastWithDuration(this@DeviceUpgradeAct, R.string.unsuccessful_download)
                                    }
                                }
                            }.start()
                        } else {
                            // An HTTP error is sent through the same path as a network failure.
                            onFailure(call, Throwable(response.errorBody().toString()))
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.LOADING_ENDED)

                        t.printStackTrace()

                        // Chooses the message by whether Wi-Fi is connected:
                        // are_connected_to_device_connect_to_internet when it is,
                        // unsuccessful_download when it isn't.
                        if (ConnMngr.isWifiConnected(baseContext)) {
                            showToast(this@DeviceUpgradeAct, R.string.are_connected_to_device_connect_to_internet)
                        } else {
                            showToastWithDuration(this@DeviceUpgradeAct, R.string.unsuccessful_download)
                        }
                    }
                })
            }

            // Opens a dialog to choose the update source. If the tapped row is the first visible
            // one, the pull-refresh indicator is also stopped and the overlay hidden.
            UpgradeState.CHECK -> {
                if (position == getFirstVisiblePosition()) {
                    findViewById<PullRefreshLayout>(ViewIds.pullRefresh)?.finishRefreshing()

                    if (findViewById<FrameLayout>(ViewIds.frameOverlay)?.visibility == View.VISIBLE) {
                        // Fades the overlay out over 100 ms and sets it to GONE whether the
                        // animation ends or is cancelled.
                        findViewById<FrameLayout>(ViewIds.frameOverlay)?.animate()?.alpha(0f)?.setDuration(100)?.setListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) { }
                            override fun onAnimationEnd(animation: Animator) { findViewById<FrameLayout>(ViewIds.frameOverlay)?.visibility = View.GONE }
                            override fun onAnimationCancel(animation: Animator) { findViewById<FrameLayout>(ViewIds.frameOverlay)?.visibility = View.GONE }
                            override fun onAnimationRepeat(animation: Animator) { }
                        })?.start()
                    }
                }
                UpgradeTypeDialog.create {

                    when (it) {
                        UpgradeSource.LOCAL -> {
                            // Defers the picker launch until the activity is resumed, so it is not
                            // started while the dialog's host is paused.
                            lifecycleScope.launchWhenResumed {
                                launcher.launch(position)
                            }
                        }

                        UpgradeSource.ONLINE -> {
                            // A firmware file already on disk skips the server check entirely.
                            if (DeviceConnector.getUpgradeFile(item, baseContext) != null) {
                                Thread {
                                    applyLocalFirmware(position)
                                }.start()
                                return@create
                            }
                            // Equal versions mark the row UPGRADED right away, but the server
                            // check below still runs and can change that.
                            if (item.version == item.version2) {
                                upgradeAdapter?.items?.get(position)?.upgradeState = UpgradeState.UPGRADED
                                upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.STATE_CHANGED)
                            }
                            upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.LOADING_STARTED)

                            // A missing type sends an empty type name; the server decides what
                            // that means.
                            AppApiHolder.api.checkDeviceUpgrade(item.type?.typeName ?: "", DeviceConnector.getSerial(item), item.version.toString())?.enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                    if (response.isSuccessful) {
                                        try {
                                            upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.LOADING_ENDED)
                                            // An empty body gives "", which JSONObject rejects;
                                            // the exception is handled by onFailure through the
                                            // catch below.
                                            val json = JSONObject(response.body()?.string() ?: "")
                                            val version = json.getDouble("version")
                                            val link = json.getString("link")
                                            val changes = json.getString("changes")
                                            // An empty link means no image is offered; the row is
                                            // shown as up to date and a firmware request is sent
                                            // for this serial and version.
                                            if (link.isEmpty()) {
                                                upgradeAdapter?.items?.get(position)?.upgradeState = UpgradeState.UPGRADED
                                                upgradeAdapter?.items?.get(position)?.changes = ""
                                                // Deduplicates by serial so that repeated checks
                                                // within this activity send only one request.
                                                if (!pendingDownloads.contains(DeviceConnector.getSerial(item))) {
                                                    pendingDownloads.add(DeviceConnector.getSerial(item))
                                                    AppApiHolder.api.requestFirmware(DeviceConnector.getSerial(item), item.version.toString())?.enqueue(object : Callback<ResponseBody> {
                                                        // The request's result is not used.
                                                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) { }
                                                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) { }
                                                    })
                                                }
                                            } else {
                                                upgradeAdapter?.items?.get(position)?.apply {
                                                    this.version2 = version
                                                    this.link = link
                                                    this.changes = changes
                                                    // A null stored version counts as 0.0, so any
                                                    // positive server version leads to DOWNLOAD.
                                                    upgradeState = if ((this.version ?: 0.0) < this.version2) UpgradeState.DOWNLOAD else UpgradeState.UPGRADED
                                                }
                                            }
                                            upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.STATE_CHANGED)
                                        } catch (t: Throwable) {
                                            t.printStackTrace()
                                            onFailure(call, t)
                                        }
                                    } else {
                                        onFailure(call, Throwable(response.errorBody()?.toString()))
                                    }
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    // Failure toasts go through isClickAllowed, so repeated
                                    // failures within 500 ms show only one toast.
                                    if (ConnMngr.isWifiConnected(baseContext)) {
                                        if (isClickAllowed()) {
                                            showToast(this@DeviceUpgradeAct, R.string.are_connected_to_device_connect_to_internet)
                                        }
                                    } else {
                                        if (isClickAllowed()) {
                                            showToastWithDuration(this@DeviceUpgradeAct, R.string.failed_check__connect_to_internet)
                                        }
                                    }
                                    upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.LOADING_ENDED)
                                    // Returns the row to CHECK so that the user can try again.
                                    upgradeAdapter?.items?.get(position)?.upgradeState = UpgradeState.CHECK
                                    upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.STATE_CHANGED)
                                    t.printStackTrace()
                                }
                            })
                        }

                        else -> {

                        }
                    }
                }.show(supportFragmentManager, "UpgradeTypeDialog")
            }

            // Finds the image to install, checks location permission, then asks for confirmation
            // before any connection is made.
            UpgradeState.UPGRADE, UpgradeState.UPGRADE_BY_FILE -> {
                val file = when (item.upgradeState) {
                    UpgradeState.UPGRADE -> {
                        DeviceConnector.getUpgradeFile(item, baseContext)
                    }
                    else -> {
                        File(filesDir?.absolutePath + "/temp-firmware.dll")
                    }
                }

                if (item.upgradeState == UpgradeState.UPGRADE_BY_FILE) {
                    // A file of unknown version gets the largest Double as target, so checkVersion
                    // always uploads and onUpdated keeps the device's stored version.
                    item.version2 = Double.MAX_VALUE
                }

                // A missing image, for example after the toolbar trash action, sends the row back
                // to CHECK.
                if (file == null || !file.exists()) {
                    findViewById<RecyclerView>(ViewIds.recyclerDevices)?.post { markChecking(position) }
                } else {
                    // On API 28 and higher this step requires location permission and enabled
                    // location services; otherwise the permission dialog is shown and the user has
                    // to tap again.
                    if (Build.VERSION.SDK_INT >= 28 && (!hasPermissions(this) || !isLocationEnabled(this))) {
                        LocationHelper.obtain(this).showPermissionDialog()
                        return
                    }
                    // The confirm button starts onUpgradeConfirmed with this dialog, which it
                    // dismisses first; cancel only dismisses it.
                    SweetAlertDialog(this, true, 0).apply {
                        setTitle(getStringRes(this@DeviceUpgradeAct, R.string.update))
                        contentText = "${getStringRes(this@DeviceUpgradeAct, R.string.please_refrain_from_turning_off_the_device_and_turning_off_and_on_wifi_until_the_update_is_completed)}\n"
                        setConfirmButton(getStringRes(this@DeviceUpgradeAct, R.string.confirm)) { onUpgradeConfirmed(position, item, file, fromColor, it) }
                        setCancelButton(getStringRes(this@DeviceUpgradeAct, R.string.cancel)) { dismissDialog(it) }
                    }.show()
                }
            }

            UpgradeState.UPGRADED -> {
                runOnMainThread { upgradeAdapter?.notifyItemChanged(position, UpgradeStatus.UPGRADED) }
            }

            else -> {

            }
        }
    }

    /**
     * Forwards results so that LocationHelper, opened from the permission dialog in onClick,
     * receives them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        App.addCrashBreadcrumb2("DeviceUpgradeAct > onActivityResult()")
        super.onActivityResult(requestCode, resultCode, data)
        LocationHelper.obtain(this).onActivityResult2(requestCode, resultCode, data)
    }

    /**
     * Blocks leaving the screen while uploading is set, so the timer thread can still report into
     * a live activity.
     */
    override fun onBackPressed() {
        App.addCrashBreadcrumb2("DeviceUpgradeAct > onBackPressed()")
        if (uploading) {
            showToast(this, R.string.wait_for_the_update_process_to_complete)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        App.addCrashBreadcrumb2("DeviceUpgradeAct > onCreate()")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_upgrade)

        // Starts hidden; the CHECK branch fades the overlay out only when it is VISIBLE.
        findViewById<FrameLayout>(ViewIds.frameOverlay)?.alpha = 0f
        findViewById<FrameLayout>(ViewIds.frameOverlay)?.visibility = View.GONE

        // Shows the app's versionName; a lookup failure only leaves the text as it is.
        try { packageManager.getPackageInfo(packageName, 0)?.apply { findViewById<AppCompatTextView>(ViewIds.txtVersion)?.text = versionName } } catch (t: Throwable) { t.printStackTrace() }

        findViewById<A3Toolbar>(ViewIds.toolbar)?.onNavigationClick = { onBackPressed() }
        findViewById<A3Toolbar>(ViewIds.toolbar)?.onMenuClick = { _, itemId, _ ->
            when (itemId) {
                R.id.imgbTrash -> {
                    // Deletes every downloaded image and its notes; rows still in UPGRADE then
                    // find no file and go back to CHECK on their next tap.
                    File(DeviceConnector.getFirmwareDir(baseContext)).deleteRecursively()
                }
            }
        }

        // Pull to refresh is disabled, while the timeout is still set to 5000 ms and the listener
        // still attached.
        findViewById<PullRefreshLayout>(ViewIds.pullRefresh)?.isEnabled = false
        findViewById<PullRefreshLayout>(ViewIds.pullRefresh)?.timeoutEnabled = true
        findViewById<PullRefreshLayout>(ViewIds.pullRefresh)?.timeoutMs = 5000
        findViewById<PullRefreshLayout>(ViewIds.pullRefresh)?.setOnRefreshListener { onRefresh() }

        // Stable ids let the adapter match rows across the many payload-only notifyItemChanged
        // calls.
        upgradeAdapter = DeviceUpgradeAdapter(this, this).apply { setHasStableIds(true) }
        findViewById<RecyclerView>(ViewIds.recyclerDevices)?.adapter = upgradeAdapter

        // Only non-demo devices with a known version are listed, each wrapped in a DeviceUpgrade.
        upgradeAdapter?.setItems(App.database?.deviceDao?.devices?.filter { !it.isDemo && it.version != null }?.map { DeviceUpgrade(it) })
    }

    override fun onDestroy() {
        // Dismisses the app's open dialogs before the activity is torn down.
        App.dismissAllDialogs()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        App.addCrashBreadcrumb2("DeviceUpgradeAct > onRequestPermissionsResult()")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationHelper.obtain(this).onRequestPermissionsResult2(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Reuses an existing ConnMngr and rebinds it to this activity; otherwise creates one for
        // it.
        if (ConnMngr.peekValue() == null) {
            ConnMngr.createForFragmentActivity(this)
        } else {
            ConnMngr.peekValue()?.activity = this
        }
    }

    override fun onStart() {
        App.addCrashBreadcrumb2("DeviceUpgradeAct > onStart()")
        super.onStart()
        // Starts and, in onStop, ends the Countly analytics session along with the activity.
        Countly.sharedInstance().onStart(this)
    }

    override fun onStop() {
        App.addCrashBreadcrumb2("DeviceUpgradeAct > onStop()")
        super.onStop()
        Countly.sharedInstance().onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Records window focus app-wide in App.isFocused.
        App.isFocused = hasFocus
    }

    companion object {
        // True while a firmware upload is running; shared by all instances.
        private var uploading = false

        /**
         * Runs once, when the companion object is first initialized, so vector drawables can be
         * loaded from resources on older platforms.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
