/*
 * Shows a full-screen dialog that runs thirteen network reachability checks and reports each
 * outcome in its own row. When the view is created, resetLabels launches every check at once.
 * startCheck runs a check's lambda on the IO dispatcher under the dialog's own Job and posts the
 * result to the main thread, where that row's title, icons, detail text and buttons are set.
 * checkNames, checks, results and every view list share one index per check, so a new check needs
 * an entry in each. A row's start button reruns its check, its share button sends the subtitle and
 * stored stack trace as plain text, and the companion keeps one registered instance so callers can
 * avoid opening a second visible dialog.
 */
package app.connection

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ShareCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.brideto.App
import com.brideto.R
import app.attr.ViewIds
import app.ui.runDelayed
import app.ui.setOnBackPressed
import app.ui.setOnClick
import app.net.ConnectionChecker
import app.net.Hosts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import kotlin.coroutines.CoroutineContext

@SuppressLint("SetTextI18n")
class ConnectionDebugDialog : DialogFragment() {

    /**
     * Job plus IO dispatcher. startCheck passes it to withContext so checks run off the main
     * thread, and onDismiss cancels this Job, which marks the checks suspended under it as
     * cancelled.
     */
    private val scope: CoroutineContext = Job() + Dispatchers.IO
    private var host = ""
    /**
     * Row labels, shown as "> name" in each subtitle; position i describes checks[i].
     */
    private val checkNames = listOf(
        "UDP direct",
        "UDP broadcast 255",
        "UDP broadcast 192",
        "Socket to Server by IP",
        "Socket to Server by Hostname",
        "HTTPS GET WebApp site",
        "HTTPS GET Vendor (ir)",
        "HTTPS GET Vendor (com)",
        "HTTPS GET Time.ir site",
        "HTTPS GET Irancell site",
        "HTTPS GET Tci site",
        "HTTPS GET Mci site",
        "HTTPS GET Aparat site",
    )

    /**
     * Stack trace text from each check's last run, or empty when its Status had no throwable.
     * Written from IO threads and read by the share buttons on the main thread.
     */
    private val results = Array(checkNames.size) { "" }

    /**
     * Built on first use, so Hosts and ConnectionChecker are read only when a check first runs.
     * Indices 0–2 are UDP probes, 3–4 TCP connects and 5–12 HTTPS GETs; 5 targets the server
     * host's /control path, 6–12 take debugSites entries 0 to 6. Each URL is built inside its
     * lambda, so a malformed address or a short debugSites list throws into startCheck's catch
     * instead of checkWithHttp's.
     */
    private val checks by lazy {
        listOf<() -> Status>(
            { checkUdpDirect() },
            { checkUdpBroadcast(Hosts.broadcastIp) },
            { checkUdpBroadcast(Hosts.subnetBroadcastIp) },

            { checkWithSocket(Hosts.serverIp) },
            { checkWithSocket(ConnectionChecker.serverHost()) },
            { checkWithHttp(URL("https://" + ConnectionChecker.serverHost() + "/control")) },

            { checkWithHttp(URL(Hosts.debugSites[0])) },
            { checkWithHttp(URL(Hosts.debugSites[1])) },

            { checkWithHttp(URL(Hosts.debugSites[2])) },
            { checkWithHttp(URL(Hosts.debugSites[3])) },
            { checkWithHttp(URL(Hosts.debugSites[4])) },
            { checkWithHttp(URL(Hosts.debugSites[5])) },
            { checkWithHttp(URL(Hosts.debugSites[6])) },
        )
    }

    /**
     * Looked up through view!! on first access, so no list may be touched before onCreateView has
     * returned a view; once built, each list keeps the views of that first inflation.
     */
    private val titles by lazy {
        listOf<AppCompatTextView>(
            view!!.findViewById(ViewIds.title0),
            view!!.findViewById(ViewIds.title1),
            view!!.findViewById(ViewIds.title2),
            view!!.findViewById(ViewIds.title3),
            view!!.findViewById(ViewIds.title4),
            view!!.findViewById(ViewIds.title5),
            view!!.findViewById(ViewIds.title6),
            view!!.findViewById(ViewIds.title7),
            view!!.findViewById(ViewIds.title8),
            view!!.findViewById(ViewIds.title9),
            view!!.findViewById(ViewIds.title10),
            view!!.findViewById(ViewIds.title11),
            view!!.findViewById(ViewIds.title12),
        )
    }

    /**
     * Hidden as a group by resetLabels; each one's text is set to its check name when the check
     * starts.
     */
    private val subtitles by lazy {
        listOf<AppCompatTextView>(
            view!!.findViewById(ViewIds.subtitle0),
            view!!.findViewById(ViewIds.subtitle1),
            view!!.findViewById(ViewIds.subtitle2),
            view!!.findViewById(ViewIds.subtitle3),
            view!!.findViewById(ViewIds.subtitle4),
            view!!.findViewById(ViewIds.subtitle5),
            view!!.findViewById(ViewIds.subtitle6),
            view!!.findViewById(ViewIds.subtitle7),
            view!!.findViewById(ViewIds.subtitle8),
            view!!.findViewById(ViewIds.subtitle9),
            view!!.findViewById(ViewIds.subtitle10),
            view!!.findViewById(ViewIds.subtitle11),
            view!!.findViewById(ViewIds.subtitle12),
        )
    }

    /**
     * Holds the throwable's message and is visible only after a failed run.
     */
    private val details by lazy {
        listOf<AppCompatTextView>(
            view!!.findViewById(ViewIds.detail0),
            view!!.findViewById(ViewIds.detail1),
            view!!.findViewById(ViewIds.detail2),
            view!!.findViewById(ViewIds.detail3),
            view!!.findViewById(ViewIds.detail4),
            view!!.findViewById(ViewIds.detail5),
            view!!.findViewById(ViewIds.detail6),
            view!!.findViewById(ViewIds.detail7),
            view!!.findViewById(ViewIds.detail8),
            view!!.findViewById(ViewIds.detail9),
            view!!.findViewById(ViewIds.detail10),
            view!!.findViewById(ViewIds.detail11),
            view!!.findViewById(ViewIds.detail12),
        )
    }

    /**
     * The whole row is shown after a failure and hidden after a success.
     */
    private val rows by lazy {
        listOf<LinearLayout>(
            view!!.findViewById(ViewIds.row0),
            view!!.findViewById(ViewIds.row1),
            view!!.findViewById(ViewIds.row2),
            view!!.findViewById(ViewIds.row3),
            view!!.findViewById(ViewIds.row4),
            view!!.findViewById(ViewIds.row5),
            view!!.findViewById(ViewIds.row6),
            view!!.findViewById(ViewIds.row7),
            view!!.findViewById(ViewIds.row8),
            view!!.findViewById(ViewIds.row9),
            view!!.findViewById(ViewIds.row10),
            view!!.findViewById(ViewIds.row11),
            view!!.findViewById(ViewIds.row12),
        )
    }

    /**
     * Each reruns its own check; enabled only after a failure.
     */
    private val startButtons by lazy {
        listOf<MaterialButton>(
            view!!.findViewById(ViewIds.btnStart0),
            view!!.findViewById(ViewIds.btnStart1),
            view!!.findViewById(ViewIds.btnStart2),
            view!!.findViewById(ViewIds.btnStart3),
            view!!.findViewById(ViewIds.btnStart4),
            view!!.findViewById(ViewIds.btnStart5),
            view!!.findViewById(ViewIds.btnStart6),
            view!!.findViewById(ViewIds.btnStart7),
            view!!.findViewById(ViewIds.btnStart8),
            view!!.findViewById(ViewIds.btnStart9),
            view!!.findViewById(ViewIds.btnStart10),
            view!!.findViewById(ViewIds.btnStart11),
            view!!.findViewById(ViewIds.btnStart12),
        )
    }

    /**
     * Looked up from the btnShare ids; a click shares the row's subtitle and stored result.
     */
    private val stopButtons by lazy {
        listOf<MaterialButton>(
            view!!.findViewById(ViewIds.btnShare0),
            view!!.findViewById(ViewIds.btnShare1),
            view!!.findViewById(ViewIds.btnShare2),
            view!!.findViewById(ViewIds.btnShare3),
            view!!.findViewById(ViewIds.btnShare4),
            view!!.findViewById(ViewIds.btnShare5),
            view!!.findViewById(ViewIds.btnShare6),
            view!!.findViewById(ViewIds.btnShare7),
            view!!.findViewById(ViewIds.btnShare8),
            view!!.findViewById(ViewIds.btnShare9),
            view!!.findViewById(ViewIds.btnShare10),
            view!!.findViewById(ViewIds.btnShare11),
            view!!.findViewById(ViewIds.btnShare12),
        )
    }

    /**
     * Visible while a check runs and hidden again by either outcome branch in startCheck.
     */
    private val spinners by lazy {
        listOf<ProgressBar>(
            view!!.findViewById(ViewIds.progress0),
            view!!.findViewById(ViewIds.progress1),
            view!!.findViewById(ViewIds.progress2),
            view!!.findViewById(ViewIds.progress3),
            view!!.findViewById(ViewIds.progress4),
            view!!.findViewById(ViewIds.progress5),
            view!!.findViewById(ViewIds.progress6),
            view!!.findViewById(ViewIds.progress7),
            view!!.findViewById(ViewIds.progress8),
            view!!.findViewById(ViewIds.progress9),
            view!!.findViewById(ViewIds.progress10),
            view!!.findViewById(ViewIds.progress11),
            view!!.findViewById(ViewIds.progress12),
        )
    }

    /**
     * After a run exactly one of okIcons[i] and errorIcons[i] is visible.
     */
    private val okIcons by lazy {
        listOf<AppCompatImageView>(
            view!!.findViewById(ViewIds.imgOk0),
            view!!.findViewById(ViewIds.imgOk1),
            view!!.findViewById(ViewIds.imgOk2),
            view!!.findViewById(ViewIds.imgOk3),
            view!!.findViewById(ViewIds.imgOk4),
            view!!.findViewById(ViewIds.imgOk5),
            view!!.findViewById(ViewIds.imgOk6),
            view!!.findViewById(ViewIds.imgOk7),
            view!!.findViewById(ViewIds.imgOk8),
            view!!.findViewById(ViewIds.imgOk9),
            view!!.findViewById(ViewIds.imgOk10),
            view!!.findViewById(ViewIds.imgOk11),
            view!!.findViewById(ViewIds.imgOk12),
        )
    }

    private val errorIcons by lazy {
        listOf<AppCompatImageView>(
            view!!.findViewById(ViewIds.imgError0),
            view!!.findViewById(ViewIds.imgError1),
            view!!.findViewById(ViewIds.imgError2),
            view!!.findViewById(ViewIds.imgError3),
            view!!.findViewById(ViewIds.imgError4),
            view!!.findViewById(ViewIds.imgError5),
            view!!.findViewById(ViewIds.imgError6),
            view!!.findViewById(ViewIds.imgError7),
            view!!.findViewById(ViewIds.imgError8),
            view!!.findViewById(ViewIds.imgError9),
            view!!.findViewById(ViewIds.imgError10),
            view!!.findViewById(ViewIds.imgError11),
            view!!.findViewById(ViewIds.imgError12),
        )
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialogTheme
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registers this fragment in the companion even when the system, not getOrCreate, created
        // it.
        setInstance(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        App.log("MqttDebugDialog > onCreateView()")
        dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
        // Requested here, before DialogFragment sets the dialog's content view after this method
        // returns.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)
        // Window.setClipToOutline exists only from API 22 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dialog?.window?.setClipToOutline(true)
        }
        return inflater.inflate(R.layout.df_connection_debug, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Clears the registration only if it still points here, so destroying an older dialog
        // never drops a newer one that registered since.
        if (getInstance() === this) {
            setInstance(null)
        }
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Cancels the checks' Job before the base class finishes dismissing.
        scope.cancel()
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.log("MqttDebugDialog > onViewCreated()")
        super.onViewCreated(view, savedInstanceState)

        // Starts all checks as soon as the dialog opens.
        resetLabels()

        // Back press reuses the close button's click, so it gets the same fade and dismiss.
        view.setOnBackPressed {
            view.findViewById<MaterialButton>(ViewIds.btnClose)?.performClick()
        }
        view.findViewById<MaterialButton>(ViewIds.btnClose)?.let {
            it.setOnClick {
                view.findViewById<View>(ViewIds.layoutContent)?.let {
                    // Fades the content over 50 ms; dismiss is queued through runDelayed(20),
                    // shorter than the fade.
                    it.animate()?.alpha(0f)?.setDuration(50)?.start()
                }
                runDelayed(20) {
                    dismiss()
                }
            }
        }
        view.findViewById<MaterialButton>(ViewIds.btnWebsite)?.let {
            it.setOnClick {
                // With no activity able to handle ACTION_VIEW, startActivity throws
                // ActivityNotFoundException.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("https://vendor-ir.example")
                    )
                )
            }
        }
        view.findViewById<MaterialButton>(ViewIds.btnWebApp)?.let {
            it.setOnClick {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("https://s1-vendor-ir.example/control")
                    )
                )
            }
        }

        // Each listener captures its row index, which selects the check and the views it resets.
        startButtons.forEachIndexed { index, it ->
            it.setOnClick {
                viewLifecycleOwner.lifecycleScope.launch {
                    // Puts the row back into its running state before startCheck suspends until
                    // the check ends.
                    spinners[index].visibility = View.VISIBLE

                    okIcons[index].visibility = View.GONE
                    errorIcons[index].visibility = View.GONE

                    details[index].visibility = View.GONE

                    // Both buttons stay off while the check is in flight; startCheck turns them
                    // back on only when it fails.
                    startButtons[index].isEnabled = false
                    stopButtons[index].isEnabled = false


                    startCheck(index)
                }
            }
        }

        stopButtons.forEachIndexed { index, it ->
            it.setOnClick {
                viewLifecycleOwner.lifecycleScope.launch {
                    // Shares text such as "> UDP direct  -  " followed by the stored stack trace,
                    // or nothing after it when the last run had no throwable.
                    requireActivity().startActivity(
                        ShareCompat.IntentBuilder(requireContext()).setText(
                            "${subtitles[index].text}  -  ${results[index]}"
                        ).setType("text/plain").intent
                    )
                }
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Commits the add itself; an exception, for example committing after state was saved, is
        // printed and dropped, so the dialog just does not appear.
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun resetLabels() {
        // Each check gets its own child coroutine in the view's lifecycle scope, so all thirteen
        // run concurrently rather than one after another.
        viewLifecycleOwner.lifecycleScope.launch {
            subtitles.forEach { it.visibility = View.GONE }
            checkNames.forEachIndexed { index, _ ->
                launch {
                    startCheck(index)
                }
            }
        }
    }

    private suspend fun startCheck(index: Int) {
        // withContext waits for the Main children launched inside it, so startCheck returns only
        // after the row has been updated.
        withContext(scope) {
            try {
                // Views may only be touched on the main thread, while this block runs on IO.
                launch(Dispatchers.Main) {
                    subtitles[index].text = "> ${checkNames[index]}"
                }
                // Blocks an IO thread for as long as the check's own timeouts allow, up to 254 ×
                // 500 ms for the UDP direct scan.
                val it = checks[index]()
                results[index] = it.throwable?.stackTraceToString() ?: ""
                launch(Dispatchers.Main) {
                    titles[index].text =
                        "${if (it.isOk) "✅" else "❌"} Connection ${if (it.isOk) "was successful" else "failed"}"

                    details[index].visibility = if (!it.isOk) View.VISIBLE else View.GONE
                    details[index].text = it.throwable?.message
                    rows[index].visibility = if (!it.isOk) View.VISIBLE else View.GONE

                    // Success disables rerun and share; failure enables them.
                    startButtons[index].isEnabled = !it.isOk
                    stopButtons[index].isEnabled = !it.isOk

                    spinners[index].visibility = View.GONE
                    okIcons[index].visibility = if (it.isOk) View.VISIBLE else View.GONE
                    errorIcons[index].visibility = if (it.isOk) View.GONE else View.VISIBLE
                }
            } catch (e: Throwable) {
                // Reached when the lambda throws outside a check's own try, for example while
                // building a URL; results[index] keeps its previous value here.
                launch(Dispatchers.Main) {
                    titles[index].text = "❌ Connection failed"

                    details[index].visibility = View.VISIBLE
                    details[index].text = e.message
                    rows[index].visibility = View.VISIBLE

                    startButtons[index].isEnabled = true
                    stopButtons[index].isEnabled = true

                    spinners[index].visibility = View.GONE
                    okIcons[index].visibility = View.GONE
                    errorIcons[index].visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Sends the request packet to ip on Hosts.udpPort and counts any datagram received within 3 s
     * as success; the reply's content is not examined.
     */
    private fun checkUdpBroadcast(ip: String): Status {
        // Request packet: 02 03 01 followed by zero padding (23 bytes)
        val data = byteArrayOf(
            *byteArrayOf(0x02, 0x03, 0x01),
            *byteArrayOf(
                0x0, 0x0, 0x0, 0x0,
                0x0, 0x0, 0x0, 0x0,
                0x0, 0x0, 0x0, 0x0,
                0x0, 0x0, 0x0, 0x0,
                0x0, 0x0, 0x0, 0x0,
            )
        )
        // Declared outside try so finally can close it even if setup fails part way.
        var datagramSocket: DatagramSocket? = null
        return try {
            datagramSocket = DatagramSocket()
            // Needed to send to a broadcast address; without it send may be refused.
            datagramSocket.broadcast = true
            datagramSocket.soTimeout = 3000
            datagramSocket.send(
                DatagramPacket(
                    data, data.size, InetAddress.getByName(
                        ip
                    ), Hosts.udpPort
                )
            )
            // Blocks until a datagram arrives or throws SocketTimeoutException after 3000 ms,
            // which becomes a failed Status.
            datagramSocket.receive(
                DatagramPacket(ByteArray(16384), 16384)
            )
            Status(isOk = true, throwable = null)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            Status(
                isOk = false, throwable = throwable
            )
        } finally {
            try {
                datagramSocket?.close()
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * Scans the local /24 subnet by unicasting the same request packet to each host address and
     * succeeds on the first reply.
     */
    private fun checkUdpDirect(): Status {
        return try {
            val subnet = (Hosts.localIp ?: findLocalIpv4() ?: Hosts.subnetBroadcastIp).split(".").subList(0, 3).joinToString(".")
            // Request packet: 02 03 01 followed by zero padding (23 bytes)
            val data = byteArrayOf(
                *byteArrayOf(0x02, 0x03, 0x01),
                *byteArrayOf(
                    0x0, 0x0, 0x0, 0x0,
                    0x0, 0x0, 0x0, 0x0,
                    0x0, 0x0, 0x0, 0x0,
                    0x0, 0x0, 0x0, 0x0,
                    0x0, 0x0, 0x0, 0x0,
                )
            )
            var isFound = false
            var throwable: Throwable? = null
            // Probe every address of the local /24 subnet until one answers
            for (j in 1 until 255) {
                // A fresh socket per address, closed in finally before the next one.
                var datagramSocket: DatagramSocket? = null
                try {
                    datagramSocket = DatagramSocket()
                    // With 500 ms per address, a subnet where nothing answers takes about 254 ×
                    // 0.5 s = 127 s.
                    datagramSocket.soTimeout = 500
                    datagramSocket.send(
                        DatagramPacket(
                            data, data.size, InetAddress.getByName("$subnet.$j"), Hosts.udpPort
                        )
                    )
                    datagramSocket.receive(
                        DatagramPacket(ByteArray(16384), 16384)
                    )
                    // Stops at the first answering address.
                    isFound = true
                    break
                } catch (throwable1: Throwable) {
                    // Only the latest failure is kept, and it is passed into Status even when a
                    // later address answers, so results can hold a trace after a success.
                    throwable = throwable1
                    throwable1.printStackTrace()
                } finally {
                    try {
                        datagramSocket?.close()
                    } catch (ignored: Throwable) {
                    }
                }
            }
            Status(isOk = isFound, throwable = throwable)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            Status(
                isOk = false, throwable = throwable
            )
        }
    }

    /**
     * Performs a GET with 10 s connect and read timeouts and succeeds only on a 200 response whose
     * body reads completely.
     */
    private fun checkWithHttp(url: URL): Status {
        var urlConnection: HttpURLConnection? = null
        return try {
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 10000
            urlConnection.readTimeout = 10000
            // Reading responseCode sends the request and waits for the status line.
            val responseCode = urlConnection.responseCode
            // Any other code fails: a 404 becomes "Invalid response code: 404", which the row
            // shows as its detail text.
            if (responseCode != 200) {
                throw IOException("Invalid response code: $responseCode")
            }
            // The body is read to the end and discarded, so a transfer that breaks mid-body still
            // counts as a failure.
            InputStreamReader(
                BufferedInputStream(urlConnection.inputStream), Charsets.UTF_8
            ).buffered().readText()
            Status(isOk = true, throwable = null)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            Status(
                isOk = false, throwable = throwable
            )
        } finally {
            try {
                urlConnection?.disconnect()
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * Succeeds once a TCP connection opens within 10 s; no data is sent.
     */
    private fun checkWithSocket(address: String, port: Int = 80): Status {
        var socket: Socket? = null
        return try {
            // An IP literal is used with port; any other string is resolved by DNS here and dialed
            // on port 80, so an unknown host fails with UnknownHostException.
            val inetSocketAddress = if (Patterns.IP_ADDRESS.matcher(address).matches()) {
                InetSocketAddress(address, port)
            } else {
                InetSocketAddress(InetAddress.getByName(address), 80)
            }
            socket = Socket()
            socket.keepAlive = true
            socket.soTimeout = 10000
            socket.connect(inetSocketAddress, 10000)
            Status(isOk = true, throwable = null)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            Status(
                isOk = false, throwable = throwable
            )
        } finally {
            try {
                socket?.close()
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * Reads every network interface returned. It prefers a non-loopback IPv4 address
     * containing "192.168" and otherwise takes the last one listed. If no interface has one,
     * last() throws, and the catch turns this into null.
     */
    private fun findLocalIpv4(): String? {
        try {
            val inte = NetworkInterface.getNetworkInterfaces()
            val list = mutableListOf<String>()
            while (inte.hasMoreElements()) {
                val ee = inte.nextElement().inetAddresses
                while (ee.hasMoreElements()) {
                    val i = ee.nextElement()
                    // Skips loopback and non-IPv4 entries so checkUdpDirect can split the result
                    // into four dotted parts.
                    if (i.isLoopbackAddress || !(i is Inet4Address)) continue
                    list.add(i.hostAddress)
                }
            }
            return list.distinct().firstOrNull { it.contains("192.168") } ?: list.last()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
        return null
    }

    /**
     * isOk decides a row's icons and buttons; throwable, when present, supplies the detail message
     * and the stack trace kept in results.
     */
    data class Status(
        val isOk: Boolean,
        val throwable: Throwable?,
    )

    companion object {
        /**
         * Set by getOrCreate and onAttach, cleared in onDestroy.
         */
        private var instance: ConnectionDebugDialog? = null

        /**
         * Returns null while the registered dialog is visible; otherwise a new dialog replaces the
         * registration even if an older, hidden one exists.
         */
        fun getOrCreate(): ConnectionDebugDialog? {
            if (getInstance() != null) {
                if (getInstance()?.isVisible == true) {
                    return null
                }
            }
            return ConnectionDebugDialog().also {
                setInstance(it)
            }
        }

        /**
         * Returns the same reference as getInstance.
         */
        fun current() = instance

        fun getInstance(): ConnectionDebugDialog? {
            return instance
        }

        fun setInstance(instance: ConnectionDebugDialog?) {
            ConnectionDebugDialog.instance = instance
        }
    }
}
