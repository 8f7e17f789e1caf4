/*
 * Models one controllable device as a record that can be stored in the database, serialized by
 * Gson and passed through a Parcel, together with its connection status and its linked modem
 * records. Modem links are kept as ids in modemsId, and the modems property resolves them through
 * stateDao; every method that changes modemsId then assigns null to modems so the next read
 * reloads them. Connection status flows through updateConnType, errorInConnection and updateState,
 * which save the device and, for state changes, post an EventBus event. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them. The companion object picks a
 * device name that no stored or pending device already uses, adding a number at the end when
 * needed.
 */
package com.brideto.data.local.db.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.brideto.App
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DemoDevice
import com.brideto.data.local.models.DeviceType
import com.brideto.data.local.models.DeviceType2
import com.brideto.utils.connection.ConnMngr
import app.connection2.Protocol
import events.AppEvent
import extensions.cleanSsid
import extensions.decrypt
import extensions.demos
import extensions.encrypt
import extensions.prefix
import extensions.uniqueSsid
import app.ui.capitalize
import app.ui.extractHost
import helpers.mutableLazy
import app.ui.now
import helpers.readBool
import helpers.runAsync
import app.ui.runOnUi
import app.ui.toJsonArray
import helpers.writeBool
import helpers.writeEnum
import java.io.Serializable
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.greenrobot.eventbus.EventBus

/**
 * The no-arg primary constructor leaves every field at its default, and each secondary constructor
 * calls it first and then overwrites fields.
 */
@Keep
open class Device() : Parcelable, Serializable {
    /**
     * Holds the largest Int until assigned, so an ascending sort by order puts this device after
     * every device given a smaller value.
     */
    @Expose
    @SerializedName("order")
    var order: Int = Int.MAX_VALUE
    @Expose
    @SerializedName("name")
    var name: String? = ""
    @Expose
    @SerializedName("ssid")
    var ssid: String? = ""
    @Expose
    @SerializedName("mac")
    var mac: String? = ""
    @Expose
    @SerializedName("wifi_security")
    var wifiSecurity: String? = ""
    @Expose
    @SerializedName("password")
    var password: String? = ""
    @Expose
    @SerializedName("is_similar_type")
    var isSimilarType: Boolean? = false
    @Expose
    @SerializedName("ctrl_type")
    var ctrlType: Int? = 0
    @Expose
    @SerializedName("version")
    var version: Double? = 0.000000
    @Expose
    @SerializedName("ap_state")
    var apState: Int? = 0
    /**
     * Defaults to true, and the full constructor also falls back to true when passed null.
     */
    @Expose
    @SerializedName("captive")
    var captive: Boolean = true
    // MQTT
    @Expose
    @SerializedName("mqtt_username")
    var mqttUsername: String? = ""
    @Expose
    @SerializedName("mqtt_password")
    var mqttPassword: String? = ""
    @Expose
    @SerializedName("hash")
    var hash: String? = ""
    /**
     * Connection
     */
    @Expose
    @SerializedName("conn_name")
    var connName: String = ""
    /**
     * Starts as UNKNOWN here, but the full constructor sets UDP; errorInConnection and the
     * modem-removal methods set it back to UNKNOWN and clear connName at the same time.
     */
    @Expose
    @SerializedName("conn_type")
    var connType = Protocol.UNKNOWN
    @Expose
    @SerializedName("conn_ip")
    var connIp: String? = "192.168.2.1"
    /**
     * One state string per index, and entries may be null; updateState grows the array when asked
     * for an index past its end.
     */
    @Expose
    @SerializedName("state")
    var state: Array<String?> = arrayOf("")
    @Expose
    @SerializedName("id")
    var id: Int = 0
    @Expose
    @SerializedName("type")
    var type: DeviceType? = null

    @Expose
    @SerializedName("channels")
    var channels: Array<Channel>? = null


    @Expose
    @SerializedName("flags")
    var flags: Array<Int>? = null

    /**
     * Ids of rows in stateDao; addModem puts a new id at the front, so the newest link comes
     * first.
     */
    @Expose
    @SerializedName("modems_id")
    var modemsId: Array<Int>? = null

    @Expose
    @SerializedName("created_ts")
    var createdTs: Long = 0

    @Expose
    @SerializedName("bg_color")
    var backgroundColor: Int = 0


    /**
     * Counts consecutive connection failures for errorInConnection, which sets it back to 0 on
     * reaching 3 or on a success call.
     */
    @Expose
    @SerializedName("conn_error")
    var connError: Int = 0

    // Loaded from the modem table on first access, reset by assigning null
    var modems: Array<Modem>? by mutableLazy {
        // A null modemsId gives a null modems rather than an empty array, and so does a missing
        // database.
        if (modemsId != null) {
            App.database?.stateDao?.findAll(modemsId!!.asList())?.map {
                // The stored pass is decrypted when the Modem is built; a null pass stays null.
                Modem(
                    it.id,
                    it.ssid,
                    it.pass?.let { pass -> decrypt(pass) }
                )
            }?.toTypedArray()
        } else null
    }

    /**
     * Constructors block
     */

    constructor(name: String) : this() {
        this.name = name
    }

    /**
     * Only this constructor stamps createdTs with now() and sets connType to UDP; the other
     * constructors leave createdTs at 0 and connType at UNKNOWN. deviceHash defaults to an empty
     * string rather than null.
     */
    constructor(
        name: String? = null,
        ssid: String? = null,
        mac: String? = null,
        wifiSecurity: String? = null,
        password: String? = null,
        type: DeviceType? = null,
        isSimilarType: Boolean? = null,
        ctrlType: Int? = null,
        version: Double? = null,
        channels: Array<Channel>? = null,
        apState: Int? = null,
        captive: Boolean? = null,
        flags: Array<Int>? = null,
        modemsId: Array<Int>? = null,
        mqttUsername: String? = null,
        mqttPassword: String? = null,
        deviceHash: String? = "",
        backgroundColor: Int
    ) : this() {
        this.name = name
        this.ssid = ssid
        this.mac = mac
        this.wifiSecurity = wifiSecurity
        this.password = password
        this.type = type
        this.isSimilarType = isSimilarType
        this.ctrlType = ctrlType
        this.version = version
        this.channels = channels
        this.apState = apState
        this.captive = captive ?: true
        this.flags = flags
        this.modemsId = modemsId
        this.mqttUsername = mqttUsername
        this.mqttPassword = mqttPassword
        this.hash = deviceHash
        this.createdTs = now()
        this.backgroundColor = backgroundColor
        connType = Protocol.UDP
        connIp = "192.168.2.1"
    }

    /**
     * Reads values in the same order writeToParcel writes them, so adding or moving a field means
     * changing both methods together.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        order = parcel.readInt()
        name = parcel.readString()
        ssid = parcel.readString()
        mac = parcel.readString()
        wifiSecurity = parcel.readString()
        password = parcel.readString()
        // type is read back as an enum name through valueOf: a null string leaves type null, and a
        // name that is not a DeviceType constant throws.
        type = parcel.readString()?.run { DeviceType.valueOf(this) }
        isSimilarType = parcel.readBool()
        ctrlType = parcel.readInt()
        version = parcel.readDouble()
        channels = parcel.createTypedArray(Channel.CREATOR)
        apState = parcel.readInt()
        captive = parcel.readBool()
        // A null array written by writeIntArray comes back null, and any other array is boxed back
        // into Array<Int>.
        flags = parcel.createIntArray()?.toTypedArray()
        modemsId = parcel.createIntArray()?.toTypedArray()
        mqttUsername = parcel.readString()
        mqttPassword = parcel.readString()
        hash = parcel.readString()
        createdTs = parcel.readLong()
        backgroundColor = parcel.readInt()

        // A null connName or connIp read from the parcel becomes an empty string.
        connName = parcel.readString() ?: ""
        connType = parcel.readString()?.let { Protocol.valueOf(it) }!!
        connIp = parcel.readString() ?: ""
        connError = parcel.readInt()
        state = parcel.createStringArray()!!
    }

   /**
    * Override delegates block
    */

    override fun equals(other: Any?): Boolean {
        // Arrays are compared by content, so two devices with equal but separate channel arrays
        // are equal; hashCode combines the same fields and must change with this method.
        if (this === other) return true
        if (other !is Device) return false
        return id == other.id &&
                name == other.name &&
                ssid == other.ssid &&
                mac == other.mac &&
                password == other.password &&
                type == other.type &&
                isSimilarType == other.isSimilarType &&
                ctrlType == other.ctrlType &&
                version == other.version &&
                channels.contentEquals(other.channels) &&
                apState == other.apState &&
                captive == other.captive &&
                flags.contentEquals(other.flags) &&
                modemsId.contentEquals(other.modemsId) &&
                mqttUsername == other.mqttUsername &&
                mqttPassword == other.mqttPassword &&
                hash == other.hash &&
                connType == other.connType &&
                connIp == other.connIp &&
                state.contentEquals(other.state)
    }

    /**
     * Custom properties block
     */

    var isSelected = false

    /**
     * Example: with connError at 2, a failure call raises it to 3, which resets the counter,
     * clears connName and sets connType to UNKNOWN. It then stores null state, saves and posts
     * STATE_MESSAGE_RECEIVE_FAILED. A call with increase false only zeroes the counter and neither
     * saves nor posts anything. Demo devices are skipped entirely.
     */
    fun errorInConnection(
        increase: Boolean = true,
        stateIndex: Int = 0
    ) {
        if (isDemo) return
        if (increase) connError++
        else connError = 0
        if (connError >= 3) {
            connError = 0
            connName = ""
            connType = Protocol.UNKNOWN
        }
        // Success calls do not touch state, so only failures overwrite the state slot with null.
        if (increase) updateState(null, stateIndex = stateIndex)
    }

    /**
     * Gives the entry stored in demos() under this ssid, or null when there is none.
     */
    fun getDemo(): DemoDevice? = if (demos().containsKey(ssid!!)) demos()[ssid] else null

    val group: DeviceType2?
        get() = type?.group

    val uniqueId: String
        get() = ssid?.let { uniqueSsid(it) } ?: ""

    val isDemo: Boolean
        get() {
            // A device counts as a demo only when prefix(ssid) is six zeros followed by two digits
            // and the mac is all zeros.
            val demo = (ssid?.run { prefix(this)?.matches(Regex("000000\\d\\d")) } ?: false)
                    && mac == "00:00:00:00:00:00"
            // Reading isDemo also registers a DemoDevice in demos() the first time it is missing,
            // so this getter has a side effect.
            if (demo && !demos().containsKey(ssid)) {
                "Device > create Demo class for ${ssid?.run { uniqueSsid(this) }}"
                // A null type or channels makes the DemoDevice constructor call fail; runCatching
                // discards the error, so the getter still returns its result.
                runCatching {
                    demos()[ssid!!] = DemoDevice(ssid!!, type!!, channels!!.size)
                }
            }
            return demo
        }

    /**
     * Each field is folded in with the factor 31; null fields add 0 and arrays use contentHashCode
     * to match the contentEquals checks in equals.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (ssid?.hashCode() ?: 0)
        result = 31 * result + (mac?.hashCode() ?: 0)
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (isSimilarType?.hashCode() ?: 0)
        result = 31 * result + (ctrlType?.hashCode() ?: 0)
        result = 31 * result + (version?.hashCode() ?: 0)
        result = 31 * result + (channels?.contentHashCode() ?: 0)
        result = 31 * result + (apState?.hashCode() ?: 0)
        result = 31 * result + captive.hashCode()
        result = 31 * result + (flags?.contentHashCode() ?: 0)
        result = 31 * result + (modemsId?.contentHashCode() ?: 0)
        result = 31 * result + (mqttUsername?.hashCode() ?: 0)
        result = 31 * result + (mqttPassword?.hashCode() ?: 0)
        result = 31 * result + (hash?.hashCode() ?: 0)

        result = 31 * result + connType.hashCode()
        result = 31 * result + (connIp?.hashCode() ?: 0)
        result = 31 * result + state.contentHashCode()
        return result
    }

    /**
     * Builds JSON indented by 4 spaces with only seven keys. Android's JSONObject.put drops a key
     * whose value is null, so null fields do not appear.
     */
    override fun toString(): String = JSONObject().run {
        put("id", id)
        put("name", name)
        put("ssid", ssid?.let { uniqueSsid(it) })
        put("mac", mac)
        put("modems_id", modemsId?.toJsonArray())
        put("type", type?.name)
        put("version", version)
        toString(4)
    }

    /**
     * Picks connName from the protocol. UNKNOWN gives an empty string, UDP gives the cleaned
     * current Wi-Fi SSID, and MQTT gives the Wi-Fi SSID on Wi-Fi and the carrier name otherwise.
     * The when has no else branch, so a new Protocol value will not compile until it gets a branch
     * here.
     */
    fun updateConnType(
        context: Context?,
        type: Protocol = Protocol.UNKNOWN,
        ip: String? = null
    ) {
        if (isDemo) return
        connName = when (type) {
            Protocol.UNKNOWN -> ""
            Protocol.UDP -> {
                cleanSsid(ConnMngr.getWifiSsid(context))
            }
            Protocol.MQTT -> {
                if (App.networkType == App.NetworkType.WIFI) cleanSsid(ConnMngr.getWifiSsid(context))
                else ConnMngr.getCarrierName(context)
            }
        }
        connType = type
        // A null ip keeps the previous connIp; otherwise only the host part returned by
        // extractHost is stored.
        if (ip != null) connIp = extractHost(ip)
        // The save runs on a new thread, so the caller returns before the row is written.
        thread { App.database?.deviceDao?.update(this) }
    }

    /**
     * Example: with state holding 1 entry and stateIndex 2, the array is rebuilt as the old entry
     * followed by two empty strings, and then slot 2 is set. A null state is stored as null and
     * posts the failure event. Unlike updateConnType, the database write runs on the calling
     * thread.
     */
    fun updateState(
        state: String?,
        notifyEvent: Boolean = true,
        stateIndex: Int = 0
    ) {
        if (this.state.size <= stateIndex) {
            val oldState = this.state
            this.state = Array(stateIndex + 1) { i -> if (i < oldState.size) oldState[i] else "" }
        }
        this.state[stateIndex] = state
        App.database?.deviceDao?.update(this)
        if (notifyEvent) {
            EventBus.getDefault().post(if (state != null) AppEvent.STATE_MESSAGE_RECEIVED else AppEvent.STATE_MESSAGE_RECEIVE_FAILED)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Null ctrlType is written as 0, null version as 0.0 and null apState as 1. The Parcel
     * constructor reads these back as those numbers, not as null.
     */
    override fun writeToParcel(dest: Parcel, parcelFlags: Int) {
        dest.writeInt(id)
        dest.writeInt(order)
        dest.writeString(name)
        dest.writeString(ssid)
        dest.writeString(mac)
        dest.writeString(wifiSecurity)
        dest.writeString(password)
        dest.writeEnum(type)
        dest.writeBool(isSimilarType)
        dest.writeInt(ctrlType ?: 0)
        dest.writeDouble(version ?: 0.0)
        dest.writeTypedArray(channels, parcelFlags)
        dest.writeInt(apState ?: 1)
        dest.writeBool(captive)
        dest.writeIntArray(flags?.toIntArray())
        dest.writeIntArray(modemsId?.toIntArray())
        dest.writeString(mqttUsername)
        dest.writeString(mqttPassword)
        dest.writeString(hash)
        dest.writeLong(createdTs)
        dest.writeInt(backgroundColor)
        dest.writeString(connName)
        dest.writeEnum(connType)
        dest.writeString(connIp)
        dest.writeInt(connError)
        dest.writeStringArray(state)
    }

    /**
     * Makes a new Device field by field. The flags, modemsId and state arrays are cloned, so
     * changing an element in the copy leaves the original alone. modems and isSelected are not
     * copied: the copy reloads modems on first read and starts unselected.
     */
    @Throws(CloneNotSupportedException::class)
    fun clone(): Device {
        val clone = Device()
        clone.id = id
        clone.order = order
        clone.name = name
        clone.ssid = ssid
        clone.mac = mac
        clone.wifiSecurity = wifiSecurity
        clone.password = password
        clone.type = type
        clone.isSimilarType = isSimilarType
        clone.ctrlType = ctrlType
        clone.version = version
        // Deep-copies channels by turning each Channel into JSON text, joining them into one JSON
        // array and letting Gson parse new Channel instances from it.
        clone.channels = channels?.let { ch -> Gson().fromJson("[${ch.joinToString { it.toJson().toString() }}]", Array<Channel>::class.java) }
        clone.apState = apState
        clone.captive = captive
        clone.flags = flags?.clone()
        clone.modemsId = modemsId?.clone()
        clone.mqttUsername = mqttUsername
        clone.mqttPassword = mqttPassword
        clone.hash = hash
        clone.createdTs = createdTs
        clone.backgroundColor = backgroundColor
        clone.connName = connName
        clone.connType = connType
        clone.connIp = connIp
        clone.connError = connError
        clone.state = state.clone()
        return clone
    }

    fun addModem(modem: Modem?) {
        addModem(modem?.ssid, modem?.pass)
    }

    fun addModem(
        ssid: String?,
        password: String?
    ) {
        // HINT: Auto added ssid to modem lib if not exist...
        if (ssid.isNullOrEmpty()) return
        // An empty ssid or password returns at once without touching the modem table or the
        // device.
        if (password.isNullOrEmpty()) return
        val modem = App.database?.stateDao?.findByName(ssid)
        val id =
            if (modem == null || modem.id <= 0) {
                App.database?.stateDao?.insert(
                    Modem(
                        ssid,
                        encrypt(password)
                    )
                )?.toInt() ?: 0
            } else {
                modem.id.also {
                    modem.pass = encrypt(password)
                    App.database?.stateDao?.update(modem)
                }
            }
        // An id of 0 or less, from a failed insert or a missing database, leaves modemsId
        // unchanged.
        if (id <= 0) return
        // Add new modem...
        modemsId = (modemsId?.toMutableList() ?: mutableListOf()).also {
            // An id already in the list is not added a second time. This method does not save the
            // device itself.
            if (!it.contains(id)) it.add(0, id)
        }.toTypedArray()
        modems = null
    }

    /**
     * Removes every occurrence of the id found for modem.ssid. If no row has that name, the ids
     * stay as they are, but the connection fields are still cleared below.
     */
    fun deleteModem(modem: Modem?) {
        val mId = App.database?.stateDao?.findByName(modem?.ssid)
        mId?.let {
            modemsId = modemsId?.toMutableList()?.also { m ->
                m.removeAll { mIds ->
                    mIds == it.id
                }
            }?.toTypedArray()
        }
        modems = null
        connName = ""
        connType = Protocol.UNKNOWN
    }

    fun deleteModemAt(index: Int) {
        // An index at or past the end leaves the ids unchanged, yet the connection fields are
        // still cleared.
        if (index < (modemsId?.size ?: 0)) {
            modemsId = modemsId?.toMutableList()?.also { m ->
                m.removeAt(index)
            }?.toTypedArray()
        }
        modems = null
        connName = ""
        connType = Protocol.UNKNOWN
    }

    fun clearModems() {
        // Leaves an empty array rather than null, unlike a device that never had modems.
        modemsId = arrayOf()
        modems = null
        connName = ""
        connType = Protocol.UNKNOWN
    }

    /**
     * Each non-empty ssid maps to an existing row with a positive id, or else to a newly inserted
     * row holding only the ssid, so passwords in the given modems are not stored. Entries with an
     * empty ssid, and inserts that yield null, are dropped. A null list gives an empty array.
     */
    fun setModems(modemIds: List<Modem>?) {
        modemsId = modemIds?.mapNotNull { modem ->
            if (modem.ssid.isNullOrEmpty()) null
            else
                App.database?.stateDao?.findByName(modem.ssid)?.takeIf { it.id > 0 }?.id
                    ?: App.database?.stateDao?.insert(
                        Modem(modem.ssid)
                    )?.toInt()
        }?.toTypedArray() ?: arrayOf()
        modems = null
    }

    /**
     * Uses each element's toString as an ssid, skips empty ones and keeps the array's order;
     * duplicate entries give duplicate ids.
     */
    fun setModems(jsonArray: JSONArray) {
        val mIds = mutableListOf<Int>()
        for (i in 0 until jsonArray.length()) {
            val mSsid = jsonArray.get(i).toString()
            if (mSsid.isNotEmpty()) {
                val modem = App.database?.stateDao?.findByName(mSsid)
                if (modem == null || modem.id <= 0) {
                    App.database?.stateDao?.insert(
                        Modem(mSsid)
                    )?.run {
                        mIds.add(toInt())
                    }
                } else
                    mIds.add(modem.id)
            }
        }
        modemsId = mIds.toTypedArray()
        modems = null
    }

    companion object CREATOR : Parcelable.Creator<Device> {
        override fun createFromParcel(parcel: Parcel): Device {
            return Device(parcel)
        }

        override fun newArray(size: Int): Array<Device?> {
            return arrayOfNulls(size)
        }

        /**
         * Resolves the name on a background thread through runAsync and hands the result to
         * callback on the UI thread.
         */
        fun fetchNameAsync(
            context: Context?,
            transliterate: Boolean = true,
            currentName: String? = null,
            deviceType: DeviceType?,
            pendingDevices: List<Device> = emptyList(),
            callback: (String) -> Unit
        ) {
            runAsync {
                val name = resolveUniqueName(
                    context,
                    transliterate,
                    currentName,
                    deviceType,
                    pendingDevices
                )
                runOnUi { callback(name) }
            }
        }

        fun resolveUniqueName(
            context: Context?,
            transliterate: Boolean = true,
            currentName: String? = null,
            deviceType: DeviceType?,
            pendingDevices: List<Device> = emptyList()
        ): String {
            // VARIOUS returns its known name directly, with no check against existing names.
            return if (deviceType == DeviceType.VARIOUS) {
                DeviceType.VARIOUS.knownName(context, transliterate)
            } else {
                var newName = ""
                try {
                    val existDevices = pendingDevices + (App.database?.deviceDao?.devices ?: emptyList())
                    newName = (deviceType ?: DeviceType.VARIOUS).knownName(context, transliterate)
                    var suffix = 2
                    // Names match after capitalize on both sides. A device whose ssid equals
                    // currentName is ignored, so a device being renamed does not clash with its
                    // own name.
                    while (existDevices.any {
                            it.name?.let { name -> capitalize(name) } == capitalize(newName)
                                    && it.ssid != currentName
                        }
                    ) {
                        // Example: when the base name and the base name plus 2 are both taken, the
                        // loop tries base, then base plus 2, and returns base plus 3.
                        newName = "${
                        (deviceType ?: DeviceType.VARIOUS).knownName(
                            context,
                            transliterate
                        )
                        } $suffix"
                        // Past 10000 the loop stops and returns the last candidate even if it is
                        // taken.
                        suffix++
                        if (suffix > 10000) break
                    }
                } catch (e: Throwable) {
                    // Any failure is printed and the name built so far is returned, which is empty
                    // if the failure came before knownName.
                    e.printStackTrace()
                }
                newName
            }
        }
    }
}
