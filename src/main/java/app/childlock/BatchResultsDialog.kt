/*
 * Shows a full-screen dialog that lists a batch of result strings, one bullet per string with a
 * blank line between them. Factory.create stores the list in the fragment arguments and records
 * the new dialog as the current instance. onAttach records it again, so a dialog the framework
 * recreates is tracked too. Closing always goes through the close button: a back press and a tap
 * on the background both click it, and its handler fades the content out and then dismisses the
 * dialog.
 */
package app.childlock

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.attr.ViewIds
import app.ui.getOrCreateArguments
import app.ui.onClick
import app.ui.runAfter
import app.ui.setOnBackPressed
import com.google.android.material.button.MaterialButton
import com.brideto.App
import com.brideto.R

class BatchResultsDialog: DialogFragment() {

    companion object Factory {
        private var instance: BatchResultsDialog? = null
        fun create(results: List<String>): BatchResultsDialog? {
            // With an instance recorded, this returns null only while that dialog is visible; a
            // recorded dialog that is not visible is replaced by the new one.
            if (current() != null && current()?.isVisible != false)
                return null

            val dialog = BatchResultsDialog()
            // Kept in the arguments, so a dialog recreated by the framework shows the same list.
            dialog.getOrCreateArguments().putStringArrayList("items", ArrayList(results))
            setCurrentInstance(dialog)

            return dialog
        }
        fun current(): BatchResultsDialog? = instance
        fun setCurrentInstance(dialog: BatchResultsDialog?) {
            instance = dialog
        }
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialogTheme
    }

    /**
     * Read from the arguments on every access. With no arguments it is an empty list, so
     * bindResults then appends nothing.
     */
    private val items get() = arguments?.getStringArrayList("items") ?: listOf<String>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setCurrentInstance(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        App.log("BatchResultsDialog > onCreateView()")

        dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dialog?.window?.setClipToOutline(true)
        }

        return inflater.inflate(R.layout.df_batch_results, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.log("BatchResultsDialog > onViewCreated()")

        super.onViewCreated(view, savedInstanceState)
        bindResults()

        view.setOnBackPressed {
            this.view?.findViewById<MaterialButton>(ViewIds.closeButton)?.performClick()
        }

        view.findViewById<RelativeLayout>(ViewIds.backgroundLayout)?.let {
            it.onClick {
                this.view?.findViewById<MaterialButton>(ViewIds.closeButton)?.performClick()
            }
        }
        view.findViewById<MaterialButton>(ViewIds.closeButton)?.let {
            it.onClick {
                val content = this.view?.findViewById<View>(ViewIds.dialogContent)
                content?.animate()?.alpha(0.0F)?.setDuration(50)?.start()

                runAfter(20) {
                    // dismissAllowingStateLoss does not throw when the host has already saved its
                    // state, which a plain dismiss would.
                    dismissAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Adds the fragment in its own transaction instead of calling the base show. Any exception
     * from add or commit, for example after the host saved its state, is printed and not rethrown.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            manager.beginTransaction().let { ft -> ft.add(this, tag); ft.commit() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun bindResults() {
        items.forEachIndexed { index, item ->
            requireView().findViewById<AppCompatTextView>(ViewIds.resultsText).append("- $item")
            // The separator is skipped after the last item, so items a and b append "- a", a blank
            // line, then "- b" to whatever text the view already holds.
            if (items.size > index + 1) requireView().findViewById<AppCompatTextView>(ViewIds.resultsText).append("\n\n")
        }
    }
}
