/*
 * Shows the fragment's options popup anchored to the options image button.
 */
package app.ui.base

import androidx.appcompat.widget.AppCompatImageButton
import app.attr.ViewIds
import app.ui.isRtl

internal class ShowOptionsPopupAction(
    private val fragment: DeviceFragment
) : () -> Unit {

    /**
     * requireView() throws if the view is gone; the last argument is 3 in right-to-left layouts
     * and 4 otherwise.
     */
    override fun invoke() {
        fragment.optionsPopup.showOnAnchor(
            fragment
                .requireView()
                .findViewById<AppCompatImageButton>(ViewIds.imgbOptions),
            3,
            if (fragment.resources.isRtl()) 3 else 4
        )
    }

}
