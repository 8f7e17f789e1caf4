package changelog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brideto.App
import kotlin.math.max

/**
 * The "what's new" dialog: the releases of a changelog xml (ChangelogParser) in a list, with a
 * title and a close button. The listener runs when it closes, or at once when nothing is shown.
 */
object ChangelogDialog {

    private const val PREFS = "changelog"
    private const val KEY_VERSION = "latest_version"

    /** The version code whose releases were last shown in this process. */
    var latestVersion = 0L

    /**
     * @param stopVersion -1 shows the releases newer than [latestVersion] (or the stored one);
     *   else every release down to that version code.
     * @param rememberVersion stores [appVersion]'s code as shown, so a later start skips it.
     * @param maxRows the most releases listed.
     */
    fun show(
        activity: Activity,
        mode: ShowMode,
        stopVersion: Int,
        rememberVersion: Boolean = true,
        latestVersion: Long,
        title: StyledText,
        closeButton: StyledText,
        appVersion: Pair<String?, Long>,
        changelogRes: Int,
        maxRows: Int,
        listener: (() -> Any?)? = null
    ) {
        val prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
        val shown = max(latestVersion, prefs.getLong(KEY_VERSION, 0L))
        var releases = 0
        val items = ChangelogParser.loadChangelog(activity, changelogRes, shown, stopVersion)
            .takeWhile { it !is VersionItem || ++releases <= maxRows }
        if (rememberVersion) {
            this.latestVersion = appVersion.second
            prefs.edit().putLong(KEY_VERSION, appVersion.second).apply()
        }
        if (mode == ShowMode.NEVER || items.isEmpty()) {
            listener?.invoke()
            return
        }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = ChangelogAdapter(items, App.getTypeface(activity), null)
        }
        AlertDialog.Builder(activity)
            .setTitle(title.text)
            .setView(list)
            .setPositiveButton(closeButton.text, null)
            .setOnDismissListener { listener?.invoke() }
            .show()
    }
}
