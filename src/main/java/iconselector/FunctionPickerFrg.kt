/*
 * Creates a new channel on a stored device from a function the device reports through its Learn
 * endpoint. When the view is created, the device is loaded by channelId and a learn request
 * (CMD=1) is sent at once; its JSON reply becomes the pending channel, and the name and icon
 * inputs then edit that channel. Create validates the channel, sends it to the device (CMD=2) and,
 * on success, appends it to the device's channel array in the database before closing. The
 * isSubmitting flag is set on submit and cleared by setSaving, and it blocks every dismissSafely
 * call in between; onResult receives the outcome.
 */
package iconselector

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.activity.addCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import app.connection2.Protocol
import app.net.RequestBuilder
import app.net.sendRequest
import app.ui.RunnableQueue.enqueue
import app.ui.extractHost
import app.ui.getActivityFragmentManager
import app.ui.getFragmentClassName
import app.ui.getOrCreateArguments
import app.ui.getViewLifecycleOwner
import app.ui.hideKeyboard
import app.ui.hideKeyboardFrom
import app.ui.lengthOrZero
import app.ui.popBackStackByTag
import app.ui.setOnSafeClick
import app.ui.showKeyboard
import app.ui.showToast
import com.android.volley.VolleyError
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DemoDevice
import ir.midenor.needtool.views.A3Toolbar
import org.json.JSONObject
import pl.droidsonroids.gif.GifImageView

class FunctionPickerFrg : Fragment() {

    /**
     * Called once by dismissSafely with true after a saved channel and false otherwise. It is not
     * kept in the arguments, so a re-created fragment falls back to this no-op.
     */
    private var onResult: (Boolean) -> Unit = {}
    /**
     * Used as the device id for the database lookup, not as a channel id.
     */
    private var channelId: Int? = null

    private var device: Device? = null
    /**
     * Stays null until a learn reply parses. The name and icon handlers write into it, and Create
     * refuses to submit while it is null or has type 0.
     */
    private var channel: Channel? = null

    private var isSubmitting: Boolean = false

    // region Companion
    companion object {

        /**
         * Holds the most recently built instance. onDestroy clears it only when the slot still
         * points at the fragment being destroyed, so an older instance cannot wipe a newer one.
         */
        private var _this: FunctionPickerFrg? = null

        fun getCurrent(): FunctionPickerFrg? {
            return _this
        }

        fun setCurrent(_this: FunctionPickerFrg?) {
            this._this = _this
        }

        /**
         * Derived from a throwaway instance's class name, and it is the same key dismissSafely
         * uses to pop this screen from the back stack.
         */
        private val TAG: String = getFragmentClassName(FunctionPickerFrg())

        fun getTagName(): String {
            return TAG
        }

        fun newInstance(
            channelId: Int?,
            callback: (Boolean) -> Unit
        ): FunctionPickerFrg {
            val ret = FunctionPickerFrg()
            ret.channelId = channelId
            ret.onResult = callback
            // Only a non-null id goes into the arguments, which is what lets onViewCreated restore
            // it after re-creation.
            channelId?.let { ret.getOrCreateArguments().putInt("channelId", it) }
            setCurrent(ret)
            return ret
        }
    }
    // endregion

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frg_add_cc_function, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The identity check keeps a newer instance registered if this one is destroyed later.
        if (getCurrent() === this) setCurrent(null)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A re-created screen reads channelId back from the arguments. A null channelId is looked up
        // as -1. If no device is found, the screen closes before any listener is attached.
        if (channelId == null && arguments?.containsKey("channelId") == true) channelId = requireArguments().getInt("channelId")
        device = App.database?.deviceDao?.findById(channelId ?: -1)
        if (device == null) {
            dismissSafely()
            return
        }

        // Demo devices talk to a local endpoint
        if (device!!.isDemo) {
            device!!.connIp = "127.0.0.1:" + DemoDevice.port
            // The rewritten address is saved so the device row keeps the local endpoint.
            App.database?.deviceDao?.update(device!!)
        }


        // Back presses close the screen with result false, but only while no submit is running,
        // because dismissSafely returns early then.
        requireActivity().onBackPressedDispatcher.addCallback(getViewLifecycleOwner(this)) {
            dismissSafely(false)
        }

        // Learning starts as soon as the view exists. The name and icon cards stay hidden until it
        // succeeds.
        learnOnStart()

        view.findViewById<A3Toolbar>(R.id.toolbar).onNavigationClick = {
            dismissSafely(false)
        }

        val edtIconEdit = view.findViewById<AppCompatImageView>(R.id.imgName)
        // Tapping the pencil image focuses the name field and puts the cursor after the last
        // character (for example after position 5 for a five-letter name).
        edtIconEdit.setOnSafeClick {
            context?.showKeyboard()
            val edtName = view.findViewById<TextInputEditText>(R.id.edtName)
            edtName.requestFocus()
            edtName.setSelection(edtName.text.lengthOrZero())
        }

        val edtName = view.findViewById<TextInputEditText>(R.id.edtName)
        edtName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Each edit copies the full text into the pending channel, so Create always sees
                // the current name.
                channel!!.name = "$s"
            }
        })


        val cardIcon = view.findViewById<MaterialCardView>(R.id.cardIcon)
        cardIcon.setOnSafeClick {
            context?.hideKeyboard(view)
            val tag = IconSelectorDialog.tagName
            // The chosen icon name maps to the drawable "ic_channel_icon_<name>". The tint is
            // cleared first so the drawable shows its own colours. Any failure is swallowed, and
            // the channel's icon only changes when the image was set without throwing.
            val frg: IconSelectorDialog? = IconSelectorDialog.newInstance { name ->
                try {
                    ImageViewCompat.setImageTintList(view.findViewById<AppCompatImageView>(R.id.imvIcon), null)
                    val db = resources.getIdentifier("drawable/ic_channel_icon_$name", null, requireContext().packageName)
                    view.findViewById<AppCompatImageView>(R.id.imvIcon).setImageResource(db)
                    channel!!.icon = name
                } catch (e: Throwable) {
                }
            }
            if (frg != null) {
                val fm = requireActivity().supportFragmentManager
                frg.show(fm, tag)
            }
        }

        val btnRetry = view.findViewById<MaterialButton>(R.id.btnRetry)
        btnRetry.setOnSafeClick {
            startLearning()
        }


        view.findViewById<MaterialButton>(R.id.btnCreate).setOnSafeClick {
            // Validation runs in a fixed order, and the first failing card shakes: first learn (no
            // channel or type 0), then name (blank), then icon (blank, required unless type is 1).
            if (channel == null || channel?.type == 0) {
                YoYo.with(Techniques.Shake).playOn(view.findViewById<MaterialCardView>(R.id.cardLearn))
            } else {
                if (channel?.name.isNullOrBlank()) {
                    YoYo.with(Techniques.Shake).playOn(view.findViewById<MaterialCardView>(R.id.cardName))
                } else {
                    if (channel?.icon.isNullOrBlank() && channel?.type != 1) {
                        YoYo.with(Techniques.Shake).playOn(view.findViewById<MaterialCardView>(R.id.cardIcon))
                    } else {
                        try{
                            // While this is true, back presses, the toolbar and any other
                            // dismissSafely call do nothing, so the screen cannot close
                            // mid-request.
                            isSubmitting = true

                            view.findViewById<MaterialButton>(R.id.btnCreate).isClickable = false
                            view.findViewById<MaterialButton>(R.id.btnCreate).isFocusable = false
                            view.findViewById<MaterialButton>(R.id.btnCreate).setTextColor(Color.TRANSPARENT)
                            view.findViewById<ProgressBar>(R.id.prb).visibility = View.VISIBLE

                            // Runs only after the device accepts the channel. setSaving(false)
                            // comes first because it clears isSubmitting; without it,
                            // dismissSafely(true) at the end would return early and the screen
                            // would stay open.
                            val save = Runnable {
                                setSaving(false)

                                val devices = device!!.channels!!.toMutableList()
                                val ch = channel!!
                                // The new channel goes after the current last one: if the last
                                // order is 3, the new order is 4; with no channels it is 0; a null
                                // order on the last channel gives 0.
                                ch.order = if (devices.lastOrNull() != null) (devices.lastOrNull()?.order ?: -1) + 1 else 0
                                devices.add(channel!!)
                                device!!.channels = devices.toTypedArray()
                                App.database!!.deviceDao.update(device!!)

                                dismissSafely(true)
                            }

                            // Submitting takes two steps: sendRequest first resolves the address
                            // the device answers on, then the channel is posted to Learn with
                            // CMD=2. Success and failure are both handed to enqueue with this
                            // fragment rather than run directly.
                            requireContext().sendRequest(device) { response ->
                                if (isAdded) {
                                    try{
                                        val connIp = device?.connIp
                                        val responseIp = response?.url?.let { extractHost(it) }
                                        // When the reply came from a different host, the device's
                                        // connection is switched to UDP on that host before the
                                        // URL below is built, so the URL uses the updated connIp.
                                        if (connIp != responseIp) device?.updateConnType(context, Protocol.UDP, responseIp)

                                        val BASE_URL = "http://${device?.connIp}/"
                                        RequestBuilder(requireContext())
                                            .setUrl("${BASE_URL}Learn?")
                                            .addParam("CMD", "2")
                                            .addParam("id", channel!!.id.toString())
                                            .addParam("group", "0")
                                            .addParam("name", channel!!.name)
                                            .addParam("icon", channel!!.icon)
                                            .addParam("order", "0")
                                            .send({ result: String ->
                                                enqueue(this@FunctionPickerFrg) { save.run() }
                                            }, { error: VolleyError ->
                                                enqueue(this@FunctionPickerFrg) { setSaving(true) }
                                            })
                                    }catch (e: Throwable){
                                        setSaving(true)
                                    }
                                }else{
                                    // The response arrived after the fragment was detached.
                                    // setSaving swallows any missing-view error itself.
                                    setSaving(true)
                                }
                            }
                        }catch (e: Throwable){
                            setSaving(true)
                        }
                    }
                }
            }
        }



    }


//region private fun


    /**
     * Only on start
     */
    private fun learnOnStart() {
        startLearning()
    }



    private fun startLearning() {
        // Each attempt, including retries, shows the learning animation and hides Retry until
        // postRun decides the outcome.
        requireView().findViewById<GifImageView>(R.id.gifLearn).isVisible = true
        requireView().findViewById<MaterialButton>(R.id.btnRetry).isVisible = false

        // Sets the final state for one learn attempt. On error the message and Retry appear and
        // the name and icon cards hide. On success the status image and name card appear, and the
        // icon card shows only when the channel type is not 1. Errors from a detached view are
        // swallowed.
        val postRun = { hasError: Boolean ->
            try{
                if (hasError) showToast(R.string.operation_failed)

                if (hasError) {
                    requireView().findViewById<AppCompatTextView>(R.id.txtLearnMessage).isVisible = true
                    requireView().findViewById<AppCompatImageView>(R.id.imgLearnStatus).isVisible = false
                    requireView().findViewById<GifImageView>(R.id.gifLearn).isVisible = false
                    requireView().findViewById<MaterialButton>(R.id.btnRetry).isVisible = true
                    requireView().findViewById<MaterialCardView>(R.id.cardName).isVisible = false
                    requireView().findViewById<MaterialCardView>(R.id.cardIcon).isVisible = false
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.txtLearnMessage).isVisible = false
                    requireView().findViewById<AppCompatImageView>(R.id.imgLearnStatus).isVisible = true
                    requireView().findViewById<GifImageView>(R.id.gifLearn).isVisible = false
                    requireView().findViewById<MaterialButton>(R.id.btnRetry).isVisible = false
                    requireView().findViewById<MaterialCardView>(R.id.cardName).isVisible = true
                    requireView().findViewById<MaterialCardView>(R.id.cardIcon).isVisible = channel?.type != 1
                }
            }catch (e: Throwable){}
        }

        // Like submit, this first resolves the device's answering address and may switch it to
        // UDP, then asks Learn with CMD=1 and gives it 5000 ms.
        requireContext().sendRequest(device) { response ->
            try{
                val connIp = device?.connIp
                val responseIp = response?.url?.let { extractHost(it) }
                if (connIp != responseIp) device?.updateConnType(context, Protocol.UDP, responseIp)

                val BASE_URL = "http://${device?.connIp}/"
                RequestBuilder(requireContext())
                    .setUrl("${BASE_URL}Learn?")
                    .addParam("CMD", "1")
                    .setTimeoutMs(5000)
                    .send({ result: String ->
                        try {
                            val json = JSONObject(result)
                            // The reply's "type" becomes the channel type and its "id" the channel
                            // id. A missing or non-numeric key throws and is reported as a failed
                            // attempt. name, frequency and data are optional and default to empty
                            // strings.
                            val id = json.getInt("type")
                            val code = json.getInt("id")
                            val name = json.optString("name")
                            val isLight = id == 1
                            val isFan = id == 1
                            val frequency = json.optString("frequency")
                            val data = json.optString("data")
                            // Each successful attempt replaces the pending channel, discarding any
                            // name or icon typed for an earlier one.
                            channel = Channel(
                                id = code,
                                type = id,
                                name = name,
                                frequency = frequency,
                                data = data,
                                learnEnabled = true
                            )
                            postRun(false)
                        }catch (e: Throwable){
                            e.printStackTrace()
                            postRun(true)
                        }
                    }, { error: VolleyError ->
                        error.printStackTrace()
                        postRun(true)
                    })
            }catch (e: Throwable){
                e.printStackTrace()
                postRun(true)
            }
        }

    }

    /**
     * enabled=true is the failure path: the Create button is usable again, the spinner hides and a
     * failure toast shows. enabled=false is the success path: the button stays disabled behind the
     * spinner and a success toast shows. Both clear isSubmitting.
     */
    private fun setSaving(enabled: Boolean) {
        try {
            isSubmitting = false

            requireView().findViewById<MaterialButton>(R.id.btnCreate).isClickable = enabled
            requireView().findViewById<MaterialButton>(R.id.btnCreate).isFocusable = enabled
            requireView().findViewById<MaterialButton>(R.id.btnCreate).setTextColor(if (enabled) Color.BLACK else Color.TRANSPARENT)
            requireView().findViewById<ProgressBar>(R.id.prb).visibility = if (enabled) View.GONE else View.VISIBLE

            showToast(if (enabled) R.string.operation_failed else R.string.done_successfully)
        } catch (e: Throwable) {
        }
    }

    /**
     * Returns true when the call is absorbed, either by a running submit (nothing happens) or by a
     * completed dismissal. It returns false only when the fragment is not attached. Pop errors are
     * swallowed, but onResult still runs.
     */
    fun dismissSafely(result: Boolean = false): Boolean {
        if (isSubmitting) return true

        if (isAdded) {
            try {
                context?.hideKeyboardFrom(view)
                getActivityFragmentManager(this).popBackStackByTag(getFragmentClassName(this))
            } catch (_: Throwable) {
            }

            onResult.invoke(result)

            return true
        }
        return false
    }
//endregion


}
