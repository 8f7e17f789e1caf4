/*
 * Builds a backup link for the fragment's device off the main thread and turns it into a shareable
 * text. It saves that text as a file named after the device, shows a "copied" toast and opens a
 * share action. The coroutine is bound to the fragment's lifecycleScope, so it is cancelled when
 * that lifecycle ends.
 */
package app.ui.base

import androidx.lifecycle.lifecycleScope
import app.net.BackupLinks
import app.net.DeviceConnector
import app.ui.getFragmentString
import app.ui.saveAsFile
import app.ui.showToast
import com.brideto.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ShareBackupAction(
    private val fragment: DeviceFragment
) : () -> Unit {

    override fun invoke() {
        fragment.lifecycleScope.launch {
            // createLink runs on the IO dispatcher; the steps after it resume on the scope's own
            // dispatcher.
            val link = withContext(Dispatchers.IO) { BackupLinks.createLink(fragment.device!!, true) }
            val text = "${fragment.getFragmentString(R.string.brideto_backup_link_from)}: ${fragment.device!!.name}\n\n$link"
            fragment.context?.let {
                // The device name is the file name, falling back to the generic "device" string
                // when the name is null.
                it.saveAsFile(text, fragment.device!!.name ?: fragment.getFragmentString(R.string.device), false)
            }
            fragment.showToast(R.string.copied)
            DeviceConnector.share(fragment, text, "", fragment.getFragmentString(R.string.share_device))
        }
    }

}
