/*
 * A bottom sheet for one numbered step lets the user pick an operation and, for early steps, a
 * delay, then passes the choice to a callback as a Temperature. Callers build it with newInstance,
 * which stores the step index and callback before the sheet is shown. setupDialog inflates the
 * layout, bindDialogViews fills the title and spinner adapters, and the close button builds the
 * Temperature through chosenStep before dismissing. Spinner positions are read as indexes into
 * operationItems and DELAYS, so the order of those lists is what the result decodes.
 */
package app.dialog.temperature

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatTextView
import app.attr.ViewIds
import app.ui.capitalizeFirst
import app.ui.getLocale
import app.ui.getStringRes
import app.ui.runDelayed
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.brideto.App
import com.brideto.R
import com.brideto.ui.temperature.Temperature
import ir.midenor.needtool.views.A3RelativeLayout

@SuppressLint("SetTextI18n")
class AddTemperatureDialog : BottomSheetDialogFragment() {

    /**
     * Positions 0 to 5 are exactly what chosenStep's when branches decode, so adding or reordering
     * entries means changing both places.
     */
    private var operationItems: List<String?>? = null
    /**
     * Holds one entry per DELAYS value in the same order, so spinner position n stands for
     * DELAYS[n] minutes.
     */
    private var delayItems: List<String?>? = null

    private var stepNames: Array<String>? = null
    // Steps from this index on get no delay selection
    private var hideThreshold: Int = 3
    /**
     * Zero-based step index: it indexes stepNames for the title, is compared with hideThreshold,
     * and becomes the Temperature id.
     */
    private var selectedStep: Int = 0
    /**
     * The default does nothing, so a dialog built without newInstance closes without reporting a
     * choice.
     */
    private var onTemperatureSelected: (temperature: Temperature) -> Unit = {}

    /**
     * Emptied in onDestroyView through clearViewCache, so it holds no View once the view hierarchy
     * is destroyed.
     */
    @JvmField
    var viewCache: MutableMap<Int, View> = mutableMapOf<Int, View>()

    /**
     * Must run after setContentView, since every findViewById here searches the inflated layout
     * and yields null before it.
     */
    private fun bindDialogViews(dialog: Dialog) {
        operationItems = listOf(
            context?.let { getStringRes(it, R.string.do_not_perform_any_operations) },
            context?.let { getStringRes(it, R.string.turn_on_cooler_high) },
            context?.let { getStringRes(it, R.string.turn_on_cooler_low) },
            context?.let { getStringRes(it, R.string.turn_off_cooler) },
            context?.let { getStringRes(it, R.string.turn_on_waterpump) },
            context?.let { getStringRes(it, R.string.turn_off_waterpump) }
        )
        // The capacity of 11 matches the eleven DELAYS values, each formatted into the
        // with_x_min_delay string.
        delayItems = ArrayList<String?>(11)
            .apply {
                DELAYS.forEach { add(context?.getString(R.string.with_x_min_delay, it.toString())) }
            }.toList()
        // selectedStep must be below this array's size, or the get calls in the title throw.
        stepNames = context?.resources?.getStringArray(R.array.nth)
        // For a language starting with "fa" the word for step comes first and the ordinal second;
        // otherwise the ordinal comes first, capitalized, followed by the lowercased word.
        dialog.findViewById<AppCompatTextView>(ViewIds.txtStep)?.text = if (getLocale(resources).language.startsWith("fa")) "${context?.let { getStringRes(it, R.string.step) }} ${stepNames?.get(selectedStep)}"
        else "${stepNames?.get(selectedStep)?.let { capitalizeFirst(it) }} ${context?.let { getStringRes(it, R.string.step) }?.lowercase()}"
        dialog.findViewById<Spinner>(ViewIds.spnOperation)?.adapter =
            ArrayAdapter(requireContext(), R.layout.itm_spn_def, operationItems!!)
                .apply { setDropDownViewResource(R.layout.itm_spn_dd_def) }
        // With hideThreshold 3, the fourth step onward hides the delay row and leaves spnDelay
        // without an adapter, and chosenStep then reports no delay.
        if (selectedStep >= hideThreshold)
            dialog.findViewById<A3RelativeLayout>(ViewIds.lytDelay)?.visibility = View.GONE
        else
            dialog.findViewById<Spinner>(ViewIds.spnDelay)?.adapter =
                ArrayAdapter(requireContext(), R.layout.itm_spn_def, delayItems!!)
                    .apply { setDropDownViewResource(R.layout.itm_spn_dd_def) }
    }

    private fun dismissDialog(view: View) {
        // Unlike dismiss, this does not throw when the fragment's state has already been saved.
        dismissAllowingStateLoss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Each attach replaces the stored dialog, so getInstance returns whichever one attached
        // last.
        instance = this
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog,style: Int){
        // Passes EnableAppAction to runDelayed with 1000; when it runs, it sets App.isFocused to
        // true.
        runDelayed(1000, EnableAppAction)
        dialog.setContentView(R.layout.df_add_temperature)
        bindDialogViews(dialog)
        dialog.findViewById<MaterialButton>(ViewIds.btnClose)
            ?.setOnClickListener{
                // The callback runs before dismissal, so the spinners are still in place when
                // chosenStep reads them.
                onTemperatureSelected(chosenStep(dialog))
                dismissDialog(it)
            }
    }

    /**
     * The step as picked: power 1 turns the cooler on (speed 2 high, 1 low) and 0 off, pump 1 on
     * and 0 off, -1 leaves either as it is; degree holds the delay in minutes (0 without one).
     */
    private fun chosenStep(dialog: Dialog): Temperature {
        // A missing spinner counts as position 0, which decodes to power -1, pump -1 and speed 0,
        // changing nothing.
        val operation = dialog.findViewById<Spinner>(ViewIds.spnOperation)?.selectedItemPosition ?: 0
        // A position of -1, meaning nothing is selected, is clamped to 0 and so gives 1 minute;
        // position 6 gives 10 minutes.
        val delay = if (selectedStep >= hideThreshold) 0
        else DELAYS[dialog.findViewById<Spinner>(ViewIds.spnDelay)?.selectedItemPosition?.coerceAtLeast(0) ?: 0]
        // For example, position 2 (cooler low) gives power 1, pump -1 and speed 1, and position 4
        // gives power -1, pump 1 and speed 0.
        return Temperature(
            id = selectedStep,
            power = when (operation) { 1, 2 -> 1; 3 -> 0; else -> -1 },
            pump = when (operation) { 4 -> 1; 5 -> 0; else -> -1 },
            speed = when (operation) { 1 -> 2; 2 -> 1; else -> 0 },
            degree = delay
        )
    }

    /**
     * A single object for the function type, so every call to setupDialog hands runDelayed the
     * same instance.
     */
    private object EnableAppAction : () -> Unit{

        override fun invoke() {
            App.isFocused = true
        }

    }

    fun clearViewCache() {
        viewCache.clear()
    }


    companion object {
        private var instance: AddTemperatureDialog? = null

        /**
         * Minutes offered in the delay spinner; an index into this array is a spinner position.
         */
        private val DELAYS = intArrayOf(
            1,
            2,
            3,
            4,
            5,
            7,
            10,
            15,
            20,
            25,
            30
        )

        /**
         * Returns null until some dialog has attached.
         */
        fun getInstance(): AddTemperatureDialog? {
            return instance
        }

        /** Step number step (0 the first); onSelected gets the step picked when the sheet closes. */
        fun newInstance(step: Int, onSelected: (Temperature) -> Unit): AddTemperatureDialog =
            AddTemperatureDialog().apply {
                // Both values are set on the new fragment before it is shown, so setupDialog and
                // the close handler see them.
                selectedStep = step
                onTemperatureSelected = onSelected
            }
    }

}
