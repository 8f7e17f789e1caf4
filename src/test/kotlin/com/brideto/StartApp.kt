package com.brideto

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brideto.ui.MainAct
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import testing.MainScreen

/**
 * Starts the app as its users do, with Robolectric as its host: App from the manifest, then the
 * launcher activity through create, start and resume. It takes the first run's steps (the language
 * pick, the "what's new" dialog), waits for the splash to give way, saves the main window as
 * target/start-app.png and prints the texts on screen. Run: mvn -B test -Dtest=StartApp
 * (the name is outside surefire's test patterns, so a plain mvn test leaves it out).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val act = Robolectric.buildActivity(MainAct::class.java, launch).setup().get()
        settle(1)

        act.findViewById<View>(R.id.btnLangEn)?.let {
            println("language pick: " + texts(act.window.decorView))
            it.performClick()
            settle(1)
        }
        // The step after the language takes the app's background work, which runs in real time: waits for the changelog or the tabs.
        MainScreen.waitFor(5000) { ShadowDialog.getLatestDialog()?.isShowing == true || act.supportFragmentManager.fragments.isNotEmpty() }
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
            println("what's new: " + texts(it.window!!.decorView))
            it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle(3)

        val root = act.window.decorView
        val png = File("target/start-app.png")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("main window: ${png.absolutePath}")
        println("texts: " + texts(root))
    }

    private fun settle(seconds: Long) = ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
