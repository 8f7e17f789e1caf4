/*
 * Holds a device together with its upgrade data: state, target version, download link, change
 * notes and progress. It can be built from an existing Device by copying that device's fields. The
 * change notes can be rendered as HTML.
 */
package device.upgrade

import android.text.Spanned

import androidx.core.text.HtmlCompat

import com.brideto.data.local.db.models.Device

class DeviceUpgrade(
    var upgradeState: UpgradeState = UpgradeState.CHECK,
    var version2: Double = 0.0,
    var link: String = "",
    var changes: String = "",
    var progress: Int = 0
) : Device() {

    // Drops a leading "#<version>#" marker before rendering the changes as HTML
    val formattedChanges : Spanned
        get() = HtmlCompat.fromHtml(
            changes.replace(Regex("^#\\d*.?\\d*#"), ""),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

    /**
     * Copies each Device field. When device is null or a value is null, id and apState fall back
     * to 0, version to 3.4 and captive to true. The MQTT credentials are always set empty and
     * never copied.
     */
    constructor(device: Device?): this() {
        id = device?.id ?: 0
        ssid = device?.ssid
        name = device?.name
        password = device?.password
        type = device?.type
        ctrlType = device?.ctrlType ?: 0
        version = device?.version ?: 3.4
        channels = device?.channels
        apState = device?.apState ?: 0
        captive = device?.captive ?: true
        flags = device?.flags
        modemsId = device?.modemsId
        mqttUsername = ""
        mqttPassword = ""
    }

    /**
     * Equality looks only at the five upgrade fields, so two objects wrapping different devices
     * with the same upgrade data compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceUpgrade) return false

        if (upgradeState != other.upgradeState) return false
        // Unlike ==, compareTo treats NaN as equal to itself and 0.0 as distinct from -0.0, which
        // matches how Double.hashCode behaves.
        if (version2.compareTo(other.version2) != 0) return false
        if (link != other.link) return false
        if (changes != other.changes) return false
        if (progress != other.progress) return false

        return true
    }

    /**
     * Hashes the same fields that equals compares, so equal objects get equal hash codes.
     */
    override fun hashCode(): Int {
        var result = upgradeState.hashCode()
        result = 31 * result + version2.hashCode()
        result = 31 * result + link.hashCode()
        result = 31 * result + changes.hashCode()
        result = 31 * result + progress
        return result
    }

    override fun toString(): String {
        return super.toString()
    }
}
