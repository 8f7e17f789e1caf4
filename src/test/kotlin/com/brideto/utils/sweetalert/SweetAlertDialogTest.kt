/*
 * Builds a SweetAlertDialog on a bare activity and checks that it registers itself as current
 * while shown. It then checks that the confirm handler runs and can turn the open dialog into its
 * progress state, and that close() hides the dialog and clears current.
 */
package com.brideto.utils.sweetalert

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.brideto.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SweetAlertDialogTest {

    // The confirm dialogs (delete a device, reset to factory settings) act only through their
    // buttons, and the app closes the one on screen through current when it goes away.
    @Test
    fun buttonsRunTheirActionsAndTheDialogLeavesCurrentWhenClosed() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        activity.setTheme(R.style.AppTheme)
        val dialog = SweetAlertDialog(activity, true, 3)
        var deleted = false
        dialog.setCancelButton("no") { it.dismissWithAnimation() }
        dialog.setConfirmButton("yes") {
            deleted = true
            // Inside the handler the dialog hides its own cancel button and switches its alert
            // type; the checks below see this as the progress view becoming visible.
            it.getButton(DialogInterface.BUTTON_NEGATIVE).visibility = View.GONE
            it.changeAlertType(5)
        }
        dialog.show()
        assertSame(dialog, SweetAlertDialog.current)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(true, deleted)
        assertEquals("a confirm action keeps the dialog open for its progress", true, dialog.isShowing)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.cancel_button)?.visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.alertProgress)?.visibility)

        dialog.close()
        // Runs the tasks queued on the main looper, so work that close() posts has finished before
        // the dialog is checked.
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
        assertNull(SweetAlertDialog.current)
    }
}
