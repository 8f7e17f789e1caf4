package intro

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.connection.AppPrefs
import com.brideto.R
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class IntroFragmentTest {

    // The first run's language pick stores the language, marks the intro as shown (MainAct then
    // goes on to the changelog on later starts) and hands the locale to MainAct's handler.
    @Test
    fun pickingALanguageStoresItAndHandsItOn() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        val picks = mutableListOf<Pair<Locale, Boolean>>()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, IntroFragment.newInstance { locale, changed -> picks.add(locale to changed) }, "IntroFrg")
            .commitNow()
        ShadowLooper.idleMainLooper()

        activity.findViewById<View>(R.id.btnLangFa).performClick()

        assertEquals(listOf(Locale("fa") to true), picks)
        assertEquals("fa", AppPrefs.get(activity).appLang)
        assertTrue(AppPrefs.get(activity).frgLangShown)
    }
}
