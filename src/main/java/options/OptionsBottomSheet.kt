package options

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The options bottom sheet; it keeps the one shown, so that the app can close it when it goes away.
 */
class OptionsBottomSheet : BottomSheetDialogFragment() {

    override fun onStart() {
        super.onStart()
        instance = this
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        private var instance: OptionsBottomSheet? = null

        fun current(): OptionsBottomSheet? = instance
    }
}
