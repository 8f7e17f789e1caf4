/*
 * Records the thread that runs a delayOnLifecycle block on a TextView and compares it with the
 * main looper's thread.
 */
package app.ui

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.MainScreen

@RunWith(RobolectricTestRunner::class)
class ViewHelperTest {
    // A delayed block given no dispatcher runs on the main thread, where it may touch the view.
    @Test
    fun aDelayedBlockRunsOnTheMainThreadByDefault() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The view becomes the content of a started activity before the delay is set.
        val view = TextView(activity).also { activity.setContentView(it) }
        var thread: Thread? = null
        view.delayOnLifecycle(100) { thread = Thread.currentThread() }
        // waitFor lets the 100 ms delay elapse before the thread is compared.
        assertTrue(MainScreen.waitFor { thread != null })
        assertEquals(Looper.getMainLooper().thread, thread)
    }
}
