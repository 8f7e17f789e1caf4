/*
 * Shows a full-screen dialog that sets, checks or turns off a child lock drawn as a pattern. It
 * writes the outcome to AppPrefs and reports it to a callback. The mode stored in the arguments
 * picks the flow: LOCK has the user draw a new pattern twice and stores it on confirm, while
 * UNLOCK and DISABLE check a drawn pattern against the stored one. Each way out calls
 * applyLockState before fadeOutAndDismiss, so the prefs and the callback are updated before the
 * dialog closes. After repeated wrong patterns, a forgot link opens a multiplication question that
 * also turns the lock off.
 */
package app.childlock

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.button.MaterialButton
import com.itsxtt.patternlock.PatternLockView
import com.brideto.App
import com.brideto.R
import app.attr.ViewIds
import app.connection.AppPrefs
import app.ui.dpToPxInt
import app.ui.getColorOrNull
import app.ui.getFragmentString
import app.ui.getOrCreateArguments
import app.ui.normalizeDigits
import app.ui.runOnMainDelayed
import app.ui.setOnBackPressed
import app.ui.setOnClick
import app.ui.toColorStateList
import app.ui.toast
import ir.midenor.needtool.views.A3ImageButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * Create instances through createInstance, which sets the mode argument and the callback; the
 * no-argument constructor alone leaves the mode at LOCK and the callback as a no-op.
 */
class ChildLockDialog : DialogFragment() {

    enum class Mode { LOCK, UNLOCK, DISABLE }

    /**
     * Read from the arguments on every access and never cached; a missing value falls back to
     * LOCK, and a name that matches no constant makes valueOf throw.
     */
    private val mode get() = Mode.valueOf(arguments?.getString("mode") ?: Mode.LOCK.name)
    /**
     * Kept only in memory, not in the arguments, so a fragment the system recreates by itself gets
     * this empty default.
     */
    private var callback: (Boolean) -> Unit = { }
    /**
     * In LOCK mode this is the first pattern the user confirmed, waiting to be drawn again; it is
     * null while no pattern has been confirmed.
     */
    private var savedPattern: ArrayList<Int>? = null
    /**
     * In LOCK mode this holds the pattern drawn most recently, including one that failed to match
     * savedPattern.
     */
    private var currentPattern: ArrayList<Int>? = null
    /**
     * Counts wrong patterns in UNLOCK and DISABLE for the life of this instance; it is never
     * reset.
     */
    private var attempts = 0
    /**
     * Holds the multiplication question dialog so that the show listener can reach its buttons and
     * onDestroy can close it.
     */
    private var alertDialog: AlertDialog? = null


    // Dialog



    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Records the attached instance in the companion, the same slot createInstance fills.
        current = this
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        App.log("ChildLockDialog > onCreateView()")
        dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
        // The window feature is requested here, before the fragment's view is placed into the
        // dialog window, because window features must be requested before content is set.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE);
        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)
        // Outline clipping on the window is set only on API level 22 and above.
        if (Build.VERSION.SDK_INT >= 22) dialog?.window?.setClipToOutline(true)
        return inflater.inflate(R.layout.df_child_lock, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.log("ChildLockDialog > onViewCreated()")
        super.onViewCreated(view, savedInstanceState)

        // updateLabels uses requireView, so it can only run from this point on.
        updateLabels()

        setOnBackPressed(view) {
            when (mode) {
                // In LOCK mode, back closes the dialog only before the first pattern is confirmed.
                // After that, it returns to the first drawing step and keeps the dialog open.
                Mode.LOCK -> {
                    if (savedPattern == null) {
                        // With success set to true in LOCK mode, applyLockState clears both lock
                        // flags, so leaving here without a pattern leaves the lock off.
                        applyLockState(true, null)
                        fadeOutAndDismiss()
                    } else {
                        savedPattern = null
                        currentPattern = null
                        view.findViewById<A3ImageButton>(ViewIds.btnReset)?.isGone = true
                        view.findViewById<AppCompatTextView>(ViewIds.txtTitle)?.text = getFragmentString(R.string.enter_lock_pattern)
                        view.findViewById<PatternLockView>(ViewIds.patternLockView)?.apply {
                            reset()
                            isEnabled = true
                        }
                        view.findViewById<MaterialButton>(ViewIds.btnAction)?.apply {
                            isVisible = true
                            text = getFragmentString(R.string.close)
                            setTextColor(Color.WHITE)
                            backgroundTintList = getColorOrNull(R.color.colorPrimary)?.toColorStateList()
                        }

                    }
                }
                Mode.UNLOCK,
                Mode.DISABLE -> {
                    // In UNLOCK and DISABLE, back reports false to the callback and leaves the
                    // prefs as they are.
                    applyLockState(false, null)
                    fadeOutAndDismiss()
                }
            }

        }


        view.findViewById<RelativeLayout>(ViewIds.rootLayout)?.let { v ->
            v.setOnClick {
                when (mode) {
                    Mode.LOCK -> {
                        // While a pattern waits for its repetition, a tap on the root layout does
                        // nothing, so the confirmation step cannot be dropped by accident.
                        if (savedPattern == null) {
                            applyLockState(true, null)
                            fadeOutAndDismiss()
                        }
                    }
                    Mode.UNLOCK,
                    Mode.DISABLE -> {
                        applyLockState(false, null)
                        fadeOutAndDismiss()
                    }
                }
            }
        }

        // Drops both patterns and restores the first drawing step. The UI changes are the same as
        // those the back press makes in LOCK mode.
        view.findViewById<A3ImageButton>(ViewIds.btnReset)?.let { v ->
            v.setOnClick {
                savedPattern = null
                currentPattern = null
                view.findViewById<A3ImageButton>(ViewIds.btnReset)?.isGone = true
                view.findViewById<AppCompatTextView>(ViewIds.txtTitle)!!.text = getFragmentString(R.string.enter_lock_pattern)
                view.findViewById<PatternLockView>(ViewIds.patternLockView)?.reset()
                view.findViewById<PatternLockView>(ViewIds.patternLockView)?.isEnabled = true
                view.findViewById<MaterialButton>(ViewIds.btnAction)?.apply {
                    isVisible = true
                    text = getFragmentString(R.string.close)
                    setTextColor(Color.WHITE)
                    backgroundTintList = getColorOrNull(R.color.colorPrimary)?.toColorStateList()
                }
            }
        }

        view.findViewById<PatternLockView>(ViewIds.patternLockView)?.let { v ->
            v.setOnPatternListener(object: PatternLockView.OnPatternListener {
                override fun onStarted() {
                    super.onStarted()
                }

                override fun onProgress(ids: ArrayList<Int>) {
                    super.onProgress(ids)
                }

                override fun onComplete(ids: ArrayList<Int>): Boolean {
                    // Patterns of fewer than three dots return false, the same result as a
                    // mismatch, and leave all state as it was.
                    if (ids.size < 3) return false
                    when (mode) {
                        Mode.LOCK -> {
                            // The drawn pattern is stored before the branch, so a mismatching
                            // second drawing also overwrites currentPattern.
                            currentPattern = ids
                            if (savedPattern == null) {
                                view.findViewById<MaterialButton>(ViewIds.btnAction)?.apply {
                                    isVisible = true
                                    text = getFragmentString(R.string.confirm)
                                    setTextColor(Color.BLACK)
                                    backgroundTintList = getColorOrNull(R.color.grayc)?.toColorStateList()
                                }
                            } else {
                                // Patterns are compared by their joined text, so both the dots and
                                // their order must match. For example, [1, 2, 3] gives "1, 2, 3",
                                // which differs from "3, 2, 1" for [3, 2, 1].
                                if (currentPattern?.joinToString() != savedPattern?.joinToString()) {
                                    // On a mismatch, only the reset button is shown. The action
                                    // button stays hidden from the earlier confirm step, so reset
                                    // or back is the only way forward.
                                    view.findViewById<A3ImageButton>(ViewIds.btnReset)?.isVisible = true
                                    return false
                                } else {
                                    savedPattern = currentPattern
                                    // A matching repetition locks the pattern view so that the
                                    // pattern cannot change before the confirm press stores it.
                                    view.findViewById<PatternLockView>(ViewIds.patternLockView)?.isEnabled = false
                                    view.findViewById<A3ImageButton>(ViewIds.btnReset)?.isVisible = true
                                    view.findViewById<AppCompatTextView>(ViewIds.txtTitle)?.text = getFragmentString(R.string.set_the_lock_pattern)
                                    view.findViewById<MaterialButton>(ViewIds.btnAction)?.apply {
                                        isVisible = true
                                        text = getFragmentString(R.string.confirm)
                                        setTextColor(Color.BLACK)
                                        backgroundTintList = getColorOrNull(R.color.grayc)?.toColorStateList()
                                    }
                                }
                            }
                            return true
                        }
                        Mode.UNLOCK,
                        Mode.DISABLE -> {
                            // The stored pattern is checked by AppPrefs, so this dialog never
                            // holds the saved pattern in UNLOCK or DISABLE mode.
                            if (AppPrefs.get(requireContext()).checkChildLockPattern(ids)) {
                                // Disabling the action button stops a press during the 300 ms
                                // delay from calling applyLockState(false) after success was
                                // already reported.
                                view.findViewById<MaterialButton>(ViewIds.btnAction)!!.isEnabled = false
                                // In UNLOCK mode, success clears only isChildLockActive. In
                                // DISABLE mode, it clears both flags.
                                applyLockState(true, null)
                                viewLifecycleOwner.lifecycleScope.launch {
                                    delay(300L)
                                    fadeOutAndDismiss()
                                }
                                return true
                            } else {
                                attempts++
                                view.findViewById<AppCompatTextView>(ViewIds.txtForgot)?.visibility =
                                    if (attempts > 1)
                                        View.VISIBLE
                                    else
                                        View.INVISIBLE
                                return false
                            }
                        }
                    }


                }
            })
        }

        view.findViewById<MaterialButton>(ViewIds.btnAction)?.let { v ->
            v.setOnClick {
                when (mode) {
                    Mode.LOCK -> {
                        // With nothing drawn yet, the button reads close. Pressing it then leaves
                        // the lock off, the same as back.
                        if (currentPattern == null) {
                            applyLockState(true, null)
                            fadeOutAndDismiss()
                        } else if (savedPattern == null) {
                            // The first confirm press moves to the repetition step. It hides this
                            // button until a matching repetition shows it again.
                            savedPattern = currentPattern
                            view.findViewById<A3ImageButton>(ViewIds.btnReset)?.isVisible = true
                            view.findViewById<AppCompatTextView>(ViewIds.txtTitle)?.text = getFragmentString(R.string.enter_the_lock_pattern_again)
                            view.findViewById<PatternLockView>(ViewIds.patternLockView)?.isEnabled = true
                            view.findViewById<PatternLockView>(ViewIds.patternLockView)?.reset()
                            view.findViewById<MaterialButton>(ViewIds.btnAction)?.isGone = true
                        } else {
                            // Only this branch turns the lock on. savedPattern is non-null here,
                            // which the force-unwrap in applyLockState relies on.
                            applyLockState(false, savedPattern)
                            fadeOutAndDismiss()
                        }
                    }
                    Mode.UNLOCK,
                    Mode.DISABLE -> {
                        applyLockState(false, null)
                        fadeOutAndDismiss()
                    }
                }
            }
        }

        view.findViewById<AppCompatTextView>(ViewIds.txtForgot)?.let { v ->
            v.setOnClick {
                // Disabling the lock without the pattern asks for the product of two random numbers
                viewLifecycleOwner.lifecycleScope.launch {
                    // Both factors fall in the range 3 to 8 because the upper bound is exclusive.
                    // The answer therefore lies between 9 and 64 and always fits the two-digit
                    // length filter.
                    val a = Random.nextInt(3, 9)
                    val b = Random.nextInt(3, 9)
                    val editText = AppCompatEditText(requireContext()).apply {
                        inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
                        keyListener = DigitsKeyListener.getInstance("0123456789")
                        filters = arrayOf(InputFilter.LengthFilter(2))
                    }
                    val alertDialogBuilder = AlertDialog.Builder(requireActivity(), R.style.ThemeBaseLightAlertDialog)
                    alertDialogBuilder.setTitle(getFragmentString(R.string.disable_child_lock))
                    alertDialogBuilder.setMessage("\n${getFragmentString(R.string.enter_the_result)}: $a × $b")
                    alertDialogBuilder.setView(editText)
                    alertDialogBuilder.setCancelable(false)
                    alertDialogBuilder.setPositiveButton(getFragmentString(R.string.confirm), null)
                    alertDialogBuilder.setNegativeButton(getFragmentString(R.string.cancel), null)

                    alertDialog = alertDialogBuilder.create()
                    alertDialog?.setOnShowListener { di ->

                        (editText.layoutParams as FrameLayout.LayoutParams).let {
                            it.setMargins(16.dpToPxInt(), it.topMargin, 16.dpToPxInt(), it.bottomMargin)
                            editText.layoutParams = it
                        }

                        alertDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.LTGRAY)
                        alertDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setPadding(16.dpToPxInt(), 12.dpToPxInt(), 16.dpToPxInt(), 12.dpToPxInt())
                        alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.LTGRAY)
                        alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setPadding(16.dpToPxInt(), 12.dpToPxInt(), 16.dpToPxInt(), 12.dpToPxInt())
                        // Replacing the positive button's click handler after show stops the
                        // dialog from closing on a wrong answer; it closes only when the answer is
                        // right.
                        alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClick {
                            try {
                                // The typed text passes through normalizeDigits before it is
                                // compared with the product as text. For example, with a = 4 and b
                                // = 7, only "28" is accepted.
                                if (editText.text.toString().normalizeDigits() == (a * b).toString()) {
                                    alertDialog?.dismiss()
                                    // applyLockState(true) follows, so in UNLOCK mode both flags
                                    // end up cleared, and the callback then receives true.
                                    AppPrefs.get(requireContext()).isChildLockEnabled = false
                                    applyLockState(true, null)
                                    fadeOutAndDismiss()
                                } else {
                                    YoYo.with(Techniques.Shake).playOn(editText)
                                    toast(R.string.is_incorrect)
                                }
                            } catch (_: Throwable) { }
                        }
                    }
                    alertDialog?.show()
                }
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Closes the question dialog if it is still showing, so it does not outlive the fragment;
        // any error from dismissing it is ignored.
        try { alertDialog?.dismiss() } catch (_: Throwable) { }
        super.onDestroy()
    }



    // Appearance



    override fun getTheme(): Int {
        // Applies a full-screen style to the dialog that DialogFragment creates.
        return R.style.FullScreenDialogTheme
    }




    // Controle



    private fun updateLabels() {
        requireView().findViewById<AppCompatTextView>(ViewIds.txtTitle)!!.text = getFragmentString(
            if (mode == Mode.LOCK)
                R.string.enter_lock_pattern
            else
                R.string.draw_unlock_pattern)
        requireView().findViewById<MaterialButton>(ViewIds.btnAction)!!.text = getFragmentString(R.string.close)
    }

    /**
     * The parameter savedPattern shadows the field of the same name. In LOCK mode, success = true
     * clears both flags and success = false enables the lock, which needs a non-null pattern or
     * the force-unwrap throws. Every branch ends by calling the callback with success.
     */
    private fun applyLockState(success: Boolean, savedPattern: ArrayList<Int>?) {
        when (mode) {
            Mode.LOCK -> {
                if (success) {
                    AppPrefs.get(requireContext()).isChildLockEnabled = false
                    AppPrefs.get(requireContext()).isChildLockActive = false
                } else {
                    AppPrefs.get(requireContext()).isChildLockEnabled = true
                    AppPrefs.get(requireContext()).isChildLockActive = true
                    AppPrefs.get(requireContext()).setChildLockPattern(savedPattern!!)
                }
                callback(success)
            }
            // Failure in UNLOCK mode changes no prefs and only reports false.
            Mode.UNLOCK -> {
                if (success) {
                    AppPrefs.get(requireContext()).isChildLockActive = false
                }
                callback(success)
            }
            Mode.DISABLE -> {
                if (success) {
                    AppPrefs.get(requireContext()).isChildLockEnabled = false
                    AppPrefs.get(requireContext()).isChildLockActive = false
                }
                callback(success)
            }
        }
    }

    private fun fadeOutAndDismiss() {
        // The content fades out over 50 ms, but dismissal is scheduled after 20 ms.
        // dismissAllowingStateLoss lets it go ahead even after the host has saved its state.
        view?.findViewById<View>(ViewIds.lytContent)?.animate()?.alpha(0f)?.setDuration(50)?.start()
        runOnMainDelayed(20) {
            dismissAllowingStateLoss()
        }
    }

    /**
     * Adds the fragment through its own transaction instead of calling the base show. Any
     * exception while committing is printed and swallowed, so the caller is not told that the
     * dialog failed to show.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }





    companion object {

        /**
         * Set by onAttach and createInstance and never cleared here, so it can still point to a
         * dialog that has been dismissed.
         */
        var current: ChildLockDialog? = null
            set(value) {
                field = value
            }

        fun current() = current

        fun createInstance(mode: Mode, callback: (Boolean) -> Unit = { }): ChildLockDialog? {
            // Returns null while the recorded dialog is visible, so callers must handle null and
            // no second lock dialog opens over the first.
            if (current != null && current?.isVisible == true) return null
            return ChildLockDialog().apply {
                // The mode goes into the arguments, where the mode getter reads it back on each
                // access.
                getOrCreateArguments().putString("mode", mode.name)
                this.callback = callback
                current = this
            }
        }

    }


}
