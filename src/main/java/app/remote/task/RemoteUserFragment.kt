/*
 * The fragment lets the user name a remote user, build its button list by learning codes from a
 * device, send the result to the device and hand the device's reply back to the caller.
 * showRemoteUsers in the companion loads the device, stores the callback and returns the fragment,
 * while onAttach and onDetach keep mInstance pointing at the live instance. Learning goes from the
 * adapter's handler to learnCode, which finds the host over UDP and requests Learn, then to
 * AddButtonDialog, which turns the code into a button. On submit, fetchRemoteUsers finds the host
 * again, sends the buttons to Remote as flat query parameters and parses the JSON reply.
 */
package app.remote.task

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DemoDevice
import com.brideto.ui.setting.remote.RemoteUser
import com.brideto.ui.setting.remote.RemoteUser.Button.ButtonState
import app.base.ButtonListener
import app.connection2.Protocol
import app.net.DeviceConnector
import app.net.RequestBuilder
import app.remote.task.ButtonAdapter.ChangeType
import app.ui.closeKeyboard
import app.ui.extractHost
import app.ui.getFragmentString
import app.ui.hideKeyboard
import app.ui.isKeyboardOpen
import app.ui.isKeyboardVisible
import app.ui.isRtl
import app.ui.popBackStackByTag
import app.ui.runOnMainThread
import app.ui.setClickListener
import app.ui.showToast
import ir.midenor.needtool.views.A3Toolbar
import ir.midenor.needtool.views.MaxHeightLinearLayout
import org.json.JSONObject

class RemoteUserFragment : Fragment() {

    /**
     * Set only by showRemoteUsers; its connIp is the host every request here goes to, and it is
     * rewritten when the UDP reply reports a different host.
     */
    private var device: Device? = null
    private var adapter: ButtonAdapter? = null
    /**
     * Receives the parsed user array; it is invoked only from done in fetchRemoteUsers, after a
     * successful reply.
     */
    private var callback: ((Array<RemoteUser>?) -> Unit)? = null


    /**
     * Publishing the attached instance lets showRemoteUsers refuse to create a second one while
     * this one is visible.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mInstance = this
    }

    override fun onDetach() {
        // The identity check keeps an older instance that detaches late from clearing a newer one
        // already stored by showRemoteUsers.
        if (mInstance === this) {
            mInstance = null
        }
        super.onDetach()
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        App.addCrashBreadcrumb2("RemoteUserFrg > onCreateView()")
        return inflater.inflate(R.layout.frg_add_ru, container, false)
    }

    override fun onDestroyView() {
        activity?.apply {
            if (isKeyboardVisible(this)) {
                hideKeyboard(this)
            }
        }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.addCrashBreadcrumb2("RemoteUserFrg > onViewCreated()")
        super.onViewCreated(view, savedInstanceState)

        // For a demo device the address is set to loopback on DemoDevice.port and saved through
        // deviceDao, so the requests below go to that local port.
        device?.apply {
            if (isDemo) {
                connIp = "127.0.0.1:" + DemoDevice.port
                App.database?.deviceDao?.update(this)
            }
        }

        setupViews()

        view.findViewById<A3Toolbar>(R.id.toolbar)?.onNavigationClick = {
            popBackStack()
        }


        view.findViewById<MaterialButton>(R.id.button)?.setClickListener {
            val name = this.view?.findViewById<TextInputEditText>(R.id.name)?.text?.toString()
            if (name.isNullOrBlank()) {
                YoYo.with(Techniques.Shake).playOn(this.view?.findViewById<TextInputLayout>(R.id.nameLayout))
                return@setClickListener
            }
            // The adapter starts with one empty placeholder row, and each learned button is added
            // with a new placeholder after it, so a count of 1 or less means nothing has been
            // learned yet.
            if ((adapter?.itemCount ?: 0) <= 1) {
                YoYo.with(Techniques.Shake).playOn(this.view?.findViewById<RecyclerView>(R.id.recycler))
                return@setClickListener
            }

            fetchRemoteUsers()
        }

    }


    private fun fetchRemoteUsers() {

        // Restores the button label and hides the progress bar, then closes the fragment only when
        // the call succeeded and the array is non-null; otherwise it toasts. Errors are swallowed
        // because this can run after the view is gone.
        fun done(success: Boolean, users: Array<RemoteUser>?) {
            try {
                view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                view?.findViewById<MaterialButton>(R.id.button)?.text =
                    getFragmentString(R.string.create_remote_user)
                if (success && users != null) {
                    callback?.invoke(users)
                    popBackStack()
                } else {
                    showToast(R.string.operation_failed)
                }
            } catch (_: Throwable) {
            }
        }

        val ct = requireContext()

        // The UDP reply's url host is compared with connIp, and the device is switched to UDP with
        // that host before the web address is built from connIp.
        DeviceConnector.sendUdpRequest(ct, device) { response ->
            try {
                // The name and buttons are read when the UDP reply arrives, not when the button
                // was clicked.
                val remoteUser = RemoteUser().also {
                    it.name = view?.findViewById<TextInputEditText>(R.id.name)?.text?.toString()?.trim()
                        ?: ""
                    it.buttons = adapter!!.items.toMutableList()
                }

                view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                view?.findViewById<MaterialButton>(R.id.button)?.text = ""

                val newHost = response?.url?.extractHost()
                if (device?.connIp != newHost) {
                    device?.updateConnType(context, Protocol.UDP, newHost)
                }

                val webAddress = "http://" + device?.connIp + "/"
                val buttons = mutableListOf<RemoteUser.Button>()
                // Only DEFAULT buttons are sent, the state given to buttons made through
                // AddButtonDialog; buttonCount counts just these.
                remoteUser.buttons.forEach {
                    if (it.state == ButtonState.DEFAULT) buttons.add(it)
                }


                // RequestBuilder encodes the name as UTF-8, so non-ASCII names, like the demo one,
                // fit in the query string.
                val rb = RequestBuilder(requireContext())
                    .setUrl("${webAddress}Remote?")
                    .addParam("CMD", "2")
                    .addParam("userName", remoteUser.name)
                    .addParam("buttonCount", buttons.size.toString())

                // Indexes follow the filtered list. Two buttons, the first with 3 tasks, give
                // btn0_code, btn0_taskCount=3, btn0_task0_channel to btn0_task2_action, then
                // btn1_code and so on.
                buttons.forEachIndexed { index, remoteUserModel ->

                    rb.addParam("btn${index}_code", remoteUserModel.code)
                    rb.addParam("btn${index}_taskCount", remoteUserModel.tasks.size.toString())

                    remoteUserModel.tasks.forEachIndexed { i, rut ->

                        rb.addParam("btn${index}_task${i}_channel", rut.channel.toString())
                        rb.addParam("btn${index}_task${i}_action", rut.action.toString())
                    }
                }

                // The reply must be a JSON array of RemoteUser; a parse error or a request error
                // both end in done(false), and a null parse result is also treated as failure by
                // done.
                rb.send({ responseData ->
                    try {
                        val gson = Gson()
                        val usersArray = gson.fromJson(responseData, Array<RemoteUser>::class.java)

                        done(true, usersArray)

                    } catch (e: Throwable) {
                        e.printStackTrace()
                        done(false, null)
                    }
                }, { error ->
                    error.printStackTrace()
                    done(false, null)
                })

            } catch (e: Throwable) {
                e.printStackTrace()
                done(false, null)
            }
        }
    }


    private fun setupViews() {

        val isRtl = resources.isRtl()

        view?.let {
            it.doOnPreDraw {
                try {
                    // Caps the container at half the fragment's measured height, for example 800
                    // px for a 1600 px view; this waits for pre-draw because the height is unknown
                    // until layout.
                    view?.findViewById<MaxHeightLinearLayout>(R.id.container)?.setMaxHeightPx(
                        (requireView().measuredHeight * 5f / 10).toInt())
                } catch (_: Throwable) {
                }
            }
        }

        // Start icon for left-to-right, end icon for right-to-left, so in both directions the icon
        // sits on the left.
        view?.findViewById<TextInputLayout>(R.id.nameLayout)?.isStartIconVisible = !isRtl

        view?.findViewById<TextInputLayout>(R.id.nameLayout)?.isEndIconVisible = isRtl

        // Click does nothing and long click only consumes the event; the third lambda receives the
        // adapter position of the row to learn.
        adapter = ButtonAdapter(

            object : ButtonListener<RemoteUser.Button> {
                override fun onItemClick(position: Int, item: RemoteUser.Button, view: View?) {

                }

                override fun onItemLongClick(position: Int, item: RemoteUser.Button, view: View?): Boolean {

                    return true
                }

            },

            { device },

            {
                // Focus is cleared and the keyboard closed, then the row shows LEARN until
                // learnCode answers, after which it goes back to ADD on the main thread whatever
                // the outcome.
                try {
                    view?.findViewById<TextInputEditText>(R.id.name)?.clearFocus()
                    val ct = requireContext()
                    if (isKeyboardOpen(ct)) {
                        closeKeyboard(requireContext(), view)
                    }
                    adapter?.items?.get(it)?.state = ButtonState.LEARN
                    adapter?.notifyItemChanged(it, ChangeType.STATE)

                    learnCode { success, code ->
                        runOnMainThread {
                            try {
                                adapter?.items?.get(it)?.state = ButtonState.ADD
                                adapter?.notifyItemChanged(it, ChangeType.STATE)
                                if (!success || code.isNullOrBlank()) {
                                    showToast(R.string.operation_failed)
                                } else {
                                    // The dialog's result removes the row at this position and
                                    // appends the new button, set to DEFAULT, followed by a fresh
                                    // empty row.
                                    AddButtonDialog.create(device!!.id, code) { newButton ->
                                        try {
                                            adapter!!.removeItemAt(it)
                                            newButton.state = ButtonState.DEFAULT
                                            adapter!!.addItems(listOf(newButton, RemoteUser.Button()))
                                        } catch (_: Throwable) {
                                        }
                                    }!!.show(parentFragmentManager, "AddButtonDialog")
                                }
                            } catch (_: Throwable) {
                            }
                        }
                    }

                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            ,

            { _, _ -> },
            { _, _ -> }
        )

        // RecyclerView rejects a change to stable ids once observers are registered, so this must
        // come before the adapter is attached below.
        adapter!!.setHasStableIds(true)
        adapter?.setItems(mutableListOf(RemoteUser.Button()))

        view?.findViewById<RecyclerView>(R.id.recycler)?.adapter = adapter

        // Demo devices get a preset user name so the form can be submitted without typing.
        if (device?.isDemo == true) {
            view?.findViewById<TextInputEditText>(R.id.name)?.setText("نام کاربر")
        }

    }


    private fun popBackStack() {
        try {
            // Any failure while popping, for example after the fragment has left its manager, is
            // ignored.
            popBackStackByTag(parentFragmentManager, "RemoteUserFrg")
        } catch (_: Throwable) {
        }
    }


    /**
     * Calls back (true, code) on success; any failure calls back (false, null) and shows a toast.
     */
    private fun learnCode(callback: (Boolean, String?) -> Unit) {

        // done(true) does nothing, since the success path has already invoked the callback, so the
        // callback runs once per attempt.
        fun done(b: Boolean) {
            if (!b) {
                try {
                    callback.invoke(false, null)
                    showToast(R.string.operation_failed)
                } catch (_: Throwable) {
                }
            }
        }

        val ct = requireContext()

        DeviceConnector.sendUdpRequest(ct, device) { response ->
            try {
                val newHost = response?.url?.extractHost()
                if (device?.connIp != newHost) {
                    device?.updateConnType(context, Protocol.UDP, newHost)
                }

                val webAddress = "http://" + device?.connIp + "/"

                // Learning waits at most 5000 ms for the device to answer.
                RequestBuilder(requireContext())
                    .setUrl("${webAddress}Learn?")
                    .addParam("CMD", "1")
                    .setTimeoutMs(5000)
                    .send({ responseData ->
                        try {
                            val json = JSONObject(responseData)
                            val frequency = json.optString("frequency")
                            // getString throws when code is missing, which routes to done(false),
                            // while frequency is read with optString and may be absent.
                            val code = json.getString("code")
                            callback.invoke(true, code)
                            done(true)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            done(false)
                        }
                    }, { error ->
                        error.printStackTrace()
                        done(false)
                    })

            } catch (e: Throwable) {
                e.printStackTrace()
                done(false)
            }
        }
    }


    companion object {

        /**
         * The most recently created or attached instance; showRemoteUsers checks it to allow only
         * one visible form.
         */
        var mInstance: RemoteUserFragment? = null

        fun showRemoteUsers(
            deviceId: Int?,
            callback: (Array<RemoteUser>?) -> Unit,
        ): Fragment? {
            // Returns null while an instance is visible, and also when no device matches the id,
            // with -1 looked up when the id is null.
            if (mInstance != null && mInstance?.isVisible == true) {
                return null
            }

            mInstance = RemoteUserFragment()
            mInstance!!.apply {
                device = App.database?.deviceDao?.findById(deviceId ?: -1)

                this.callback = callback

                if (device == null) {
                    return null
                }
            }
            return mInstance
        }

    }

}
