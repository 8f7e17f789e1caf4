package helpers

import android.app.Activity
import app.batteryopt.NotifyHelper
import com.brideto.App

/** What closing the app from its menu leaves behind: no dialog open and no notification service running. */
object ExitHelper {
    fun cleanUp(activity: Activity) {
        App.dismissAllDialogs()
        NotifyHelper.hide2(activity)
    }
}
