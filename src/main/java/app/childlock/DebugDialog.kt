/*
 * Shows the device logcat output live in a full-screen dialog and lets the user share the
 * collected lines as a file. Once the view exists, an IO coroutine reads the logcat process line
 * by line. Each line is appended to logText and, on the main thread, added to the text view, which
 * then scrolls to the bottom. The share button writes logText to a temp file and opens a chooser
 * with a FileProvider URI. Dismissing or destroying the view cancels the coroutine and kills the
 * process, and dismissing also empties logText.
 */
package app.childlock

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import app.ui.onClick
import app.ui.runDelayed
import app.ui.setOnBackPressed
import app.ui.showToast
import com.google.android.material.button.MaterialButton
import com.brideto.App
import com.brideto.R
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DebugDialog : DialogFragment() {
    companion object {
        private var instance: DebugDialog? = null

        /**
         * Returns null while the registered dialog is visible, so callers cannot stack a second
         * one; otherwise a fresh dialog is created and registered before it is even attached.
         */
        fun obtain() = if (peek()?.isVisible == true) null else DebugDialog().also(::register)
        fun peek() = instance
        fun register(instance: DebugDialog) {
            DebugDialog.instance = instance
        }
    }

    private var job: Job? = null
    private var logText: String = ""
    private var process: Process? = null

    private fun startLogcat() {
        // This scope has no lifecycle owner, so the cancel in onDismiss and onDestroyView is the
        // only thing that stops it.
        job = CoroutineScope(Job() + Dispatchers.IO).launch {
            runCatching {
                // Kept in a field so onDismiss and onDestroyView can destroy the process, which
                // also ends the line stream below.
                val process = Runtime.getRuntime().exec("logcat").also { this@DebugDialog.process = it }
                val bufferedReader = process.inputStream.bufferedReader()
                bufferedReader.useLines() { lines ->
                    lines.forEach { line ->
                        ensureActive()
                        // Grows by one line per log entry for the dialog's whole life, until
                        // onDismiss clears it.
                        logText += line + "\n" // for saving logs later
                        withContext(Dispatchers.Main) {
                            requireView().findViewById<AppCompatTextView>(R.id.debugTitle).append(line)
                            requireView().findViewById<AppCompatTextView>(R.id.debugTitle).append("\n\n")
                            requireView().findViewById<ScrollView>(R.id.debugMessagesScroll)
                                .fullScroll(View.FOCUS_DOWN)
                        }
                    }
                }
                // Reached only if the log stream ends without an exception.
                Runtime.getRuntime().exec("logcat -c"); // Clear log cache
            }
        }
    }

    override fun getTheme() = R.style.FullScreenDialogTheme

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Also set on attach, so peek returns a dialog the fragment manager attached itself, not
        // only ones made by obtain.
        instance = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        App.log("DebugDialog > onCreateView()")
        dialog?.window?.setWindowAnimations(R.style.DialogAnimation)

        // Window features must be requested before content is added, so this runs before the
        // layout is inflated.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            dialog?.window?.setClipToOutline(true)

        return inflater.inflate(R.layout.df_debug, container, false)
    }

    override fun onDestroyView() {
        job?.cancel()
        process?.destroy()
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        job?.cancel()
        process?.destroy()
        logText = ""
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.log("DebugDialog > onViewCreated()")
        super.onViewCreated(view, savedInstanceState)
        startLogcat()
        // Back press clicks the dismiss button, so it gets the same fade before closing.
        setOnBackPressed(view) { this.view?.findViewById<MaterialButton>(R.id.dismissButton)?.performClick() }

        requireView().findViewById<AppCompatImageButton>(R.id.debugShareButton)?.onClick {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                try {

                    // Uses the external app files folder when available, else internal storage;
                    // the ".fileprovider" authority must serve this tmp folder or getUriForFile
                    // throws.
                    val cacheFile = File((requireContext().getExternalFilesDir(null)
                            ?: requireContext().filesDir).absolutePath + "/tmp")
                    cacheFile.mkdirs()
                    // A random part in the name keeps repeated shares from overwriting one
                    // another.
                    val fShared = File.createTempFile("applog-", ".logs", cacheFile)
                    BufferedWriter(OutputStreamWriter(FileOutputStream(fShared), Charsets.UTF_8),
                            8 * 1024).use { writer ->
                        writer.write(logText)
                        writer.flush()
                        writer.close()
                    }

                    withContext(Dispatchers.Main) {
                        val uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", fShared)
                        requireActivity().startActivity(ShareCompat.IntentBuilder(requireContext())
                                .setStream(uri)
                                .setType("*/*") // may be more specific if needed
                                .createChooserIntent().apply {
                                    // Lets the chosen app read the content URI, since the file
                                    // itself stays private to this app.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                })
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    activity?.let { act ->
                        act.runOnUiThread { act.showToast(e.toString()) }
                    }
                }
            }
        }

        requireView().findViewById<MaterialButton>(R.id.dismissButton)?.onClick {
            this.view?.findViewById<View>(R.id.backdrop)?.apply {
                animate()?.alpha(0f)?.setDuration(50L)?.start()
            }
            // Dismisses after 20 ms, before the 50 ms fade has finished.
            runDelayed(20) {
                dismiss()
            }
        }
    }

    /**
     * Commits the add directly and swallows exceptions such as committing after state was saved,
     * so a failed show is only printed, not thrown.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
