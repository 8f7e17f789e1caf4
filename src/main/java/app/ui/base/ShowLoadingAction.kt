/*
 * Callback that turns on the fragment's loading indicator when invoked.
 */
package app.ui.base

internal class ShowLoadingAction(
    private val fragment: DeviceFragment
) : () -> Unit {

    override fun invoke() {
        fragment.showLoading(true)
    }

}
