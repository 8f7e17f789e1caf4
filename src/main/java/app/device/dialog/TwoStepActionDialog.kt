/*
 * Shows a confirm/cancel dialog with a progress bar that fills by itself and then cancels
 * automatically. The callback passed to create gets true on confirm and false on cancel or
 * dismissal. A button handler clears the callback after calling it, so onDismiss does not report
 * that choice a second time. The companion keeps the most recently created or attached dialog.
 */
package app.device.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.attr.ViewIds
import app.ui.runInBackground
import app.ui.runOnMainThread
import app.ui.setOnSafeClick
import com.google.android.material.button.MaterialButton
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import ir.midenor.needtool.views.A3SeekBar

internal class TwoStepActionDialog : DialogFragment() {
    private var device: Device? = null
    /**
     * Nulled after the first report so that later paths find nothing left to call.
     */
    private var onActionFinished: ((isOk: Boolean) -> Unit)? = null

    companion object {
        var instance: TwoStepActionDialog? = null
        fun current() = instance

        /**
         * Fields are set directly, not through arguments, so a dialog recreated by the system gets
         * no device or callback.
         */
        fun create(device: Device?, onActionFinished: ((isOk: Boolean) -> Unit)?): TwoStepActionDialog {
            val dialog = TwoStepActionDialog()
            dialog.device = device
            dialog.onActionFinished = onActionFinished
            instance = dialog
            return dialog
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        instance = this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        App.log("AddDeviceDialog > onCreateView()")
        dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
        // Title removal is requested on the window before the layout is inflated.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(R.drawable.bg_dialogs)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dialog?.window?.setClipToOutline(true)
        }
        return inflater.inflate(R.layout.df_twostepaction, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.log("TwoStepActionDialog > onViewCreated()")
        super.onViewCreated(view, savedInstanceState)

        // After 500 ms, a background loop posts one progress step every 20 ms. It stops early once
        // the dialog is no longer added.
        runInBackground {
            try {
                Thread.sleep(500)
                var progress = 0
                do {
                    if (!isAdded) {
                        return@runInBackground
                    }
                    // progress is incremented inside the posted block on the main thread. The loop
                    // therefore ends only after about 200 of these blocks have run, roughly 4
                    // seconds.
                    view.findViewById<A3SeekBar?>(ViewIds.progressSeekBar)?.post {
                        try {
                            view.findViewById<A3SeekBar?>(ViewIds.progressSeekBar)
                                ?.setProgress(progress++)
                        } catch (e: Throwable) { }
                    }
                    Thread.sleep(20)
                } while (progress < 200)

                // When the bar is full, clicking cancel reports false and dismisses the dialog.
                runOnMainThread(ProgressCompletionClick(this@TwoStepActionDialog))
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        view.findViewById<MaterialButton?>(ViewIds.btnCancel)?.apply {
            setOnSafeClick {
                App.log("TwoStepActionDialog > onViewCreated() > btnCancel onClick")
                onActionFinished?.invoke(false)
                // Clearing the callback here stops onDismiss, which runs during dismissal, from
                // also reporting false.
                onActionFinished = null
                dismissAllowingStateLoss()
            }
        }

        view.findViewById<MaterialButton?>(ViewIds.btnConfirm)?.apply {
            setOnSafeClick {
                App.log("TwoStepActionDialog > onViewCreated() > btnConfirm onClick")
                onActionFinished?.invoke(true)
                onActionFinished = null
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // A dismissal that did not come from a button, such as a back press or an outside tap,
        // still reports false.
        onActionFinished?.invoke(false)
        super.onDismiss(dialog)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            // Adds this dialog through a plain commit. If that commit throws, the error is printed
            // and the dialog is not shown.
            val transaction = manager.beginTransaction()
            transaction.add(this, tag)
            transaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
