/*
 * Builds the compact and expanded notification layouts for a sensor device. Temperature, humidity
 * and light are read from the JSON state of channel 0 and written as text. Both builders make
 * every power text view visible, clear the click on the parent view, and then fill the values; the
 * expanded layout also sets the first power button to the refresh intent.
 */
package app.batteryopt

import android.view.View
import android.widget.RemoteViews
import app.remote.ViewMode
import app.ui.getStringRes
import app.ui.roundToDecimals
import com.google.gson.Gson
import com.brideto.R
import com.brideto.data.remote.Response

class SensorNotification : PowerNotificationViews() {
    /**
     * The first three texts are set only when parsing succeeds and the section is ViewMode.State;
     * otherwise they keep their layout text. The fourth text always gets the update label.
     * powerTextIds needs at least four entries.
     */
    private fun bindSensorValues(views: RemoteViews) {
        var v: Response?=null
        try {
            val gson = Gson()
            v = gson.fromJson(device?.state?.get(0), Response::class.java)
            if (v != null && v.section == ViewMode.State) {
                // Temperature is rounded to one decimal before display; humidity and light are
                // shown as parsed.
                views.setTextViewText(powerTextIds[0], "${v.dataOf(0)?.let { roundToDecimals(it.temperature, 1) }}")
                views.setTextViewText(powerTextIds[1], "${v.dataOf(0)?.humidityPercent}")
                views.setTextViewText(powerTextIds[2], "${v.dataOf(0)?.lightPercent}")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        views.setTextViewText(powerTextIds[3], service?.getStringRes(R.string.update_state))
    }

    override fun buildCompactViews(): RemoteViews {
        val views = RemoteViews(service?.packageName, R.layout.ntfy_device_lanbezo_sensor)
        updateRemoteViews(views)
        for (id in powerTextIds) {
            views.setViewVisibility(id, View.VISIBLE)
        }
        views.setOnClickPendingIntent(R.id.parent, null)
        bindSensorValues(views)
        return views
    }

    override fun buildViews(index: Int): RemoteViews {
        val views = RemoteViews(service?.packageName, R.layout.ntfy_device_big_lanbezo_sensor)
        bindSubViews(views, index)
        for (id in powerTextIds) {
            views.setViewVisibility(id, View.VISIBLE)
        }
        views.setOnClickPendingIntent(R.id.parent, null)
        views.setOnClickPendingIntent(R.id.imgbNtfyPower0, getRefreshPendingIntent())
        bindSensorValues(views)
        return views
    }
}
