/*
 * Asks the user to confirm deleting the fragment's device. On "yes" it removes the device through
 * the shared DevicesFragment instance. An unsaved device then closes the screen, while a saved one
 * keeps the screen open and refreshes it.
 */
package app.ui.base

import android.content.DialogInterface
import android.view.View
import app.device.dialog.DevicesFragment
import app.ui.getStringRes
import app.ui.postDelayed
import com.brideto.R
import com.brideto.utils.sweetalert.SweetAlertDialog

internal class DeleteDeviceDialogAction(
    private val fragment: DeviceFragment
) : () -> Unit {

    override fun invoke() {
        val dialog = SweetAlertDialog(fragment.context, true, 3)
        dialog.setTitleText(fragment.context?.getStringRes(R.string.delete_device))
        dialog.setContentText(fragment.context?.getString(R.string.want_to_delete_the, fragment.device?.name))
        dialog.setCancelText(fragment.context?.getStringRes(R.string.no)) { dialog.dismissWithAnimation() }
        dialog.setConfirmText(fragment.context?.getStringRes(R.string.yes)) { sDialog ->
            sDialog.dismissWithAnimation()
            // An unsaved device is removed and the screen is closed. A saved one is removed with
            // the extra argument 0, the fragment stays open, and refreshDevice runs after
            // postDelayed(100).
            if (!fragment.isDeviceSaved()) {
                DevicesFragment.getInstance()?.removeDevice(fragment.device)
                fragment.closeScreen()
            } else {
                DevicesFragment.getInstance()?.removeDevice(fragment.device, 0)
                postDelayed(100) {
                    fragment.refreshDevice()
                }
            }
        }
        dialog.show()
        // Runs after show(), so the negative button is hidden in the dialog already on screen even
        // though a cancel text and handler were set.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility = View.GONE
    }

}
