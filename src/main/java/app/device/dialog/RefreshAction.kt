/*
 * Finishes the fragment's add-device flow when the scan ends.
 */
package app.device.dialog

internal class RefreshAction(private val fragment: DevicesFragment) : () -> Unit {
    override fun invoke() {
        fragment.finishAddDevice()
    }
}
