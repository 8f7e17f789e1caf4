package app.net

import android.net.Uri
import android.util.Base64
import com.brideto.App
import com.brideto.data.local.db.models.Device
import com.google.gson.GsonBuilder
import events.AppEvent
import org.greenrobot.eventbus.EventBus

/**
 * Devices as backups: the settings screen's export file (JSON of the stored devices), and links
 * that carry one device (<app API>/import?data=…), which the app opens and adds.
 */
object BackupLinks {

    private val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

    fun exportData(): String = gson.toJson(App.database?.deviceDao?.devices ?: emptyList<Device>())

    /** Adds the devices of a backup; one stored already under the same SSID is updated instead. */
    fun importData(text: String) {
        val dao = App.database?.deviceDao ?: return
        gson.fromJson(text, Array<Device>::class.java).forEach { device ->
            val stored = dao.findByIp(device.ssid)
            device.id = stored?.id ?: 0
            if (stored == null) dao.insert(device) else dao.update(device)
        }
        EventBus.getDefault().post(AppEvent.DEVICES_CHANGED)
    }

    /** A link that carries the device; without withCredentials its passwords stay out. */
    fun createLink(device: Device, withCredentials: Boolean): String {
        val copy = gson.fromJson(gson.toJson(device), Device::class.java)
        if (!withCredentials) {
            copy.password = ""
            copy.mqttUsername = ""
            copy.mqttPassword = ""
        }
        val data = Base64.encodeToString(gson.toJson(arrayOf(copy)).toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return Hosts.appApiUrl + "/import?data=" + data
    }

    fun importLink(uri: Uri) {
        val data = uri.getQueryParameter("data") ?: return
        importData(String(Base64.decode(data, Base64.URL_SAFE or Base64.NO_WRAP)))
    }

    /** A shared backup: the text with the link in it, or a backup file's JSON. */
    fun importText(text: String) {
        val link = Regex("https?://\\S+/import\\?\\S+").find(text)?.value
        if (link != null) importLink(Uri.parse(link)) else importData(text)
    }
}
