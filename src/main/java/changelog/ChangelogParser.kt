/*
 * Reads a changelog XML resource into the flat list the adapter shows: one VersionItem per release
 * element, followed by a ChangeItem for each text event inside its change-type child tags.
 * loadChangelog walks the document and reads each release's versioncode to decide where to stop.
 * It then hands the parser to parseReleases on that release start tag. parseReleases consumes
 * events up to the release end tag and leaves the parser there for the outer loop to step past.
 * Any exception ends loading with the items gathered so far.
 */
package changelog

import android.app.Activity
import android.content.Context
import android.content.res.XmlResourceParser
import android.os.Build

object ChangelogParser {

    /**
     * Requires the parser on a release start tag. It emits the header item, then one item per text
     * event, and returns at the first event that is neither text nor named after a change type,
     * normally the release end tag.
     */
    private fun parseReleases(context: Context?, parser: XmlResourceParser): List<ChangeItem> {
        require(parser.name == "release" && parser.eventType == XmlResourceParser.START_TAG)

        val list = mutableListOf<ChangeItem>()

        // A release without a version attribute is labelled "X.X"; date and summary stay null when
        // absent.
        val version = parser.getAttributeValue(null, "version") ?: "X.X"
        list.add(VersionItem(version, parser.getAttributeValue(null, "date"), parser.getAttributeValue(null, "summary")))

        parser.next()

        var changeType: ChangeType? = null
        var iconAttribute: String? = null
        // End tags of change elements also match by name, so they keep the loop going and reach
        // the END_TAG branch.
        while ((ChangeType.getLowerCaseNames().contains(parser.name) || parser.eventType == XmlResourceParser.TEXT)) {
            when {
                parser.eventType == XmlResourceParser.START_TAG -> {
                    // The name already matched a lower-case type name, so this lookup finds a
                    // constant.
                    changeType = ChangeType.fromName(parser.name.uppercase())
                    if (changeType == ChangeType.CUSTOM)
                        iconAttribute = parser.getAttributeValue(null, "icon")
                }
                parser.eventType == XmlResourceParser.TEXT -> {
                    val pair = changeType!! to parser.text
                    val iconFixedAttr = try {
                        // An icon such as "R.drawable.ic_star" is looked up by name as "ic_star";
                        // getIdentifier gives 0 when nothing matches, and any exception yields no
                        // icon.
                        if (!iconAttribute.isNullOrBlank()) context?.resources?.getIdentifier(
                            iconAttribute.replace("R.drawable.", ""),
                            "drawable",
                            context.packageName
                        ) else null
                    } catch (e: Throwable) { null }
                    list.add(ChangeItem(pair.first, pair.second, iconFixedAttr))
                }
                parser.eventType == XmlResourceParser.END_TAG -> {
                    // Clearing on each change end tag keeps a custom icon from carrying over to
                    // later entries.
                    iconAttribute = null
                }
            }
            parser.next()
        }

        return list
    }

    /** Return the app version name and version code */
    fun Activity.getAppVersion(): Pair<String?, Long> {
        // From Android P the long version code is read; older versions widen the int versionCode.
        return packageManager.getPackageInfo(packageName, 0).let {
            it.versionName to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                it.longVersionCode else it.versionCode.toLong()
        }
    }

    /**
     * Parse changelog xml to list of changes.
     * @param context The context
     * @param changelogRes Changelog xml resource
     * @param versionCode **Version Code** at which loading stops (that release excluded) when [stopVersion] is -1.
     * @param stopVersion **Version Code** at which loading stops (that release included) when it is not negative.
     */
    fun loadChangelog(context: Context?, changelogRes: Int?, versionCode: Long, stopVersion: Int): List<ChangeItem> {
        // Example with releases listed 5, 4, 3: with versionCode 3 and stopVersion -1, releases 5
        // and 4 are loaded and loading returns at 3. With stopVersion 4, release 5 is loaded, then
        // 4 is loaded and the list returned. Any other negative stopVersion disables both stops
        // and loads every release.
        val list = mutableListOf<ChangeItem>()
        var parser: XmlResourceParser? = null
        try {
            context ?: return list
            val resources = context.resources ?: return list
            // A null changelogRes throws here; the catch below then returns the empty list.
            parser = resources.getXml(changelogRes!!) ?: return list

            while (parser.eventType != XmlResourceParser.END_DOCUMENT) {
                if (parser.eventType == XmlResourceParser.START_TAG && parser.name == "release") {
                    // A missing or non-numeric versioncode throws, and the catch ends loading with
                    // what was gathered.
                    val changes = parser.getAttributeValue(null, "versioncode").toInt()
                    if (changes <= versionCode && stopVersion == -1) {
                        return list
                    }
                    list.addAll(parseReleases(context, parser))
                    if (changes <= stopVersion && stopVersion >= 0) return list
                } else {
                    parser.next()
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            // Runs on the early returns as well as after exceptions.
            parser?.close()
        }
        return list
    }

}
