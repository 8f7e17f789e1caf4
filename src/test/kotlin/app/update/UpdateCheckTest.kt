/*
 * Checks that the settings screen's update check lists a release taken from the shared vendor test
 * server. The test adds one release to SharedVendorApi.server, drives AppSettingAct to resumed and
 * clicks the update row. It then idles the main looper until UpdateAppDialog.current() has a view,
 * and reads the dialog's source list.
 */
package app.update

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.brideto.R
import com.brideto.ui.app_setting.AppSettingAct
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import server.SharedVendorApi
import server.VendorApiServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    @Test
    fun aNewerReleaseIsShownInTheUpdateDialog() {
        // Android starts the manifest's providers before the app; Robolectric 4.18 leaves them out.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.brideto.com.squareup.picasso")
        // The release is added before the activity is built, so the check already finds it on the
        // server; its text "Faster timers" is what the only row must show.
        SharedVendorApi.server.releases.add(
            VendorApiServer.Release(150, "1.5.0", "Faster timers", false, mapOf("direct" to "http://127.0.0.1/app.apk"))
        )
        val settings = Robolectric.buildActivity(AppSettingAct::class.java).create().start().postCreate(null).resume().get()
        settings.findViewById<View>(R.id.rlUpdateChecker).performClick()
        val deadline = System.currentTimeMillis() + 15_000
        // The deadline is wall-clock time, not looper time. The loop ends either when the dialog
        // has a view or after 15 seconds. On timeout, the `!!` below throws a NullPointerException
        // instead of failing an assertion.
        while (UpdateAppDialog.current()?.view == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
        val list = UpdateAppDialog.current()!!.requireView().findViewById<ListView>(R.id.lstSources)
        assertEquals(1, list.adapter.count)
        // getView with a null convertView makes a fresh row from the adapter, so its text comes
        // straight from the release's data.
        val row = list.adapter.getView(0, null, list)
        assertEquals("Faster timers", row.findViewById<TextView>(R.id.txt).text.toString())
    }
}
