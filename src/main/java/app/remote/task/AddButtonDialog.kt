/*
 * Shows a full-screen dialog where the user names a remote button and builds its list of tasks,
 * then hands the finished button to a callback. The companion's create loads the device by id and
 * stores the title and callback on a single static instance. onViewCreated then wires the task
 * list through RemoteTaskAdapter. The adapter's callbacks mark a row as a task, record its channel
 * and action, and append a fresh empty row. Saving keeps only confirmed tasks and validates the
 * result before dismissing and invoking the callback.
 */
package app.remote.task

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.attr.ViewIds
import app.base.ButtonListener
import app.ui.hideKeyboard
import app.ui.isKeyboardShown
import app.ui.isKeyboardVisible
import app.ui.isRtl
import app.ui.onClick
import app.ui.postDelayed
import app.ui.setOnBackPressed
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.ActionType
import com.brideto.data.local.models.DemoDevice
import ir.midenor.needtool.views.MaxHeightLinearLayout
import com.brideto.ui.setting.remote.RemoteUser

class AddButtonDialog : DialogFragment() {

    private var onButtonSaved: ((RemoteUser.Button) -> Unit)? = null
    private var device: Device? = null
    private var title: String? = null
    private var adapter: RemoteTaskAdapter? = null


    companion object {
        /**
         * Holds the most recent dialog; create sets it and so does onAttach, so it follows
         * whichever instance was last attached.
         */
        private var instance: AddButtonDialog? = null

        var current: AddButtonDialog?
            get() = instance
            set(value) {
                instance = value
            }

        fun create(deviceId: Int?, title: String?, callback: (RemoteUser.Button) -> Unit): AddButtonDialog? {
            // While a dialog is visible, create returns null instead of a second one. A null id is
            // looked up as -1, and when no device is found the result is also null.
            if (current?.isVisible == true) return null
            current = AddButtonDialog()
            current!!.device = App.database?.deviceDao?.findById(deviceId ?: -1)
            current!!.title = title
            current!!.onButtonSaved = callback
            return if (current!!.device == null) null else current
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        instance = this
    }

    override fun getTheme(): Int = R.style.FullScreenDialogTheme

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        App.addCrashBreadcrumb2("AddButtonDialog > onCreateView()")
        dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
        // Window features must be requested before content is added, which is why this runs in
        // onCreateView ahead of inflation.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)
        // setClipToOutline is only called on API 22 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dialog?.window?.setClipToOutline(true)
        }
        return inflater.inflate(R.layout.df_add_ru_button, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        activity?.let {
            // The soft keyboard is hidden before the base dismissal runs.
            if (it.isKeyboardVisible) it.hideKeyboard()
        }
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.addCrashBreadcrumb2("AddButtonDialog > onViewCreated()")
        super.onViewCreated(view, savedInstanceState)

        device?.let {
            // Demo devices get their connection address pointed at the loopback host on the demo
            // port and are saved back before the task list, which reads the device, is built.
            if (it.isDemo) {
                it.connIp = "127.0.0.1:${DemoDevice.port}"
                App.database?.deviceDao?.upsert(it)
            }
        }

        setupViews()

        setOnBackPressed(view) { dismissWithAnimation() }
        view.findViewById<RelativeLayout>(ViewIds.backdropLayout)?.onClick {
            dismissWithAnimation()
        }
        view.findViewById<MaterialButton>(ViewIds.saveButton)?.onClick {
            // A blank name shakes the name field. A list holding only its trailing empty row
            // shakes the task list; for example, one task plus the empty row gives an itemCount of
            // 2 and passes.
            if (view.findViewById<TextInputEditText>(ViewIds.nameInput)?.text.isNullOrBlank()) {
                YoYo.with(Techniques.Shake).playOn(view.findViewById(ViewIds.nameLayout))
            } else if ((adapter?.itemCount ?: 0) <= 1) {
                // the last row is always an empty one waiting to be filled
                YoYo.with(Techniques.Shake).playOn(view.findViewById(ViewIds.taskList))
            } else {
                saveButton()
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // The add is committed directly and any exception, such as committing after state was
        // saved, is printed instead of crashing.
        try {
            manager.beginTransaction().apply {
                add(this@AddButtonDialog, tag)
                commit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun saveButton() {
        val button = RemoteUser.Button().apply {
            // A missing view or text becomes an empty name, which the blank check below rejects.
            name = view?.findViewById<TextInputEditText>(ViewIds.nameInput)?.text?.toString()?.trim() ?: ""
            code = title ?: ""
            // The copy lets unconfirmed rows be removed without changing the rows the adapter
            // shows.
            tasks = adapter!!.items.toMutableList()
            // keep only the rows that were confirmed as tasks
            tasks.removeAll { it.state != RemoteUser.Task.TaskState.TASK }
        }
        // The checks are repeated on the filtered list: rows [TASK, empty] leave one task and the
        // button is saved, while untouched rows leave none.
        if (button.name.isBlank()) {
            YoYo.with(Techniques.Shake).playOn(view?.findViewById(ViewIds.nameLayout))
        } else if (button.tasks.size <= 0) {
            YoYo.with(Techniques.Shake).playOn(view?.findViewById(ViewIds.taskList))
        } else {
            // Dismissal starts before the callback runs.
            dismissWithAnimation()
            onButtonSaved?.invoke(button)
        }
    }

    private fun setupViews() {
        val isRtl = resources.isRtl()
        // Once measured, the content area is capped at half the root view's height, so a 1600 px
        // root gives 800 px; errors are ignored.
        view?.doOnPreDraw {
            try {
                view?.findViewById<MaxHeightLinearLayout>(ViewIds.contentLayout)?.setMaxHeightPx((requireView().measuredHeight * 5f / 10).toInt())
            } catch (e: Throwable) {
            }
        }

        // Only one of the start and end icons is shown, chosen by layout direction.
        view?.findViewById<TextInputLayout>(ViewIds.nameLayout)?.isStartIconVisible = !isRtl
        view?.findViewById<TextInputLayout>(ViewIds.nameLayout)?.isEndIconVisible = isRtl

        adapter = RemoteTaskAdapter(object : ButtonListener<RemoteUser.Task> {
            override fun onItemClick(position: Int, item: RemoteUser.Task, v: View?) {}
            override fun onItemLongClick(position: Int, item: RemoteUser.Task, v: View?): Boolean {
                return true
            }
        }, { device }, { it: Int ->
            try {
                // For row it, focus and the keyboard are dropped, the row is marked TASK and
                // redrawn, and 300 ms later a new empty row is appended and scrolled into view.
                // This keeps one empty row at the end.
                view?.findViewById<TextInputEditText>(ViewIds.nameInput)
                    ?.clearFocus()
                if (requireContext().isKeyboardShown()) {
                    requireContext().hideKeyboard(view)
                }
                adapter!!.items[it].state = RemoteUser.Task.TaskState.TASK
                adapter?.notifyItemChanged(it)
                postDelayed(300) {
                    try {
                        adapter?.addItem(RemoteUser.Task())
                        view?.findViewById<RecyclerView>(ViewIds.taskList)?.scrollToPosition(adapter!!.itemCount - 1)
                    } catch (e: Throwable) {
                    }
                }
            } catch (e: Throwable) {
            }
        }, { it: Int, index: Int, channel: Int ->
            try {
                // The row keeps both the channel value and its picker index; a bad row index only
                // prints the stack trace.
                adapter!!.items[it].channel = channel
                adapter!!.items[it].selectedChannelIndex = index
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }, { it: Int, index: Int, action: ActionType -> try {
                // The action's code is stored alongside its picker index.
                adapter!!.items[it].action = action.code
                adapter!!.items[it].selectedActionIndex = index
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        )
        adapter?.setEditable(true)
        // The list starts with a single empty row, which the save checks do not count as a task.
        adapter?.setItems(arrayOf(RemoteUser.Task()).toMutableList())
        view?.findViewById<RecyclerView>(ViewIds.taskList)?.adapter = adapter

        // Demo devices get a prefilled button name, so the name check passes without typing.
        if (device?.isDemo == true) {
            view?.findViewById<TextInputEditText>(ViewIds.nameInput)?.setText("نام دکمه")
        }
    }

    private fun dismissWithAnimation() {
        try {
            // The dialog is only dismissed when cancelable. The dim overlay fades over 50 ms,
            // while dismissAllowingStateLoss is posted after 20 ms and so does not wait for the
            // fade to end.
            if (isCancelable) {
                view?.findViewById<View>(ViewIds.dimOverlay)
                    ?.animate()
                    ?.alpha(0f)
                    ?.setDuration(50)
                    ?.start()
                postDelayed(20) { dismissAllowingStateLoss() }
            }
        } catch (e: Throwable) {
        }
    }

}
