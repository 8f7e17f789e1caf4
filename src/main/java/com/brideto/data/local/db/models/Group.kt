/*
 * Holds a named group with its sort order, device count, selection flag and power state. It is
 * Java-serializable and prints as indented JSON of id and name only. Equality and hashing both use
 * id, name and count, so equal groups hash alike.
 */
package com.brideto.data.local.db.models

import androidx.annotation.Keep

import com.brideto.ui.customviews.TriStateSwitch

import app.ui.Clock

import java.io.Serializable

import org.json.JSONObject

@Keep
class Group : Serializable {
    var id = 0
    var order = Int.MAX_VALUE
    var name: String? = ""
    var count = 0
    var isSelected = false
    var powerState = TriStateSwitch.SwitchState.UNK
    var createdTs: Long = 0L

    constructor()

    constructor(name: String) {
        this.name = name
        this.createdTs = Clock.now()
    }

    /**
     * The copy carries id, order, name, count and createdTs, while isSelected and powerState start
     * again at their defaults.
     */
    fun clone(): Group {
        val group = Group()
        group.id = id
        group.order = order
        group.name = name
        group.count = count
        group.createdTs = createdTs
        return group
    }

    /**
     * Two groups count as equal when id, name and count all match.
     */
    override fun equals(other: Any?): Boolean {
        return other is Group && id == other.id && name == other.name && count == other.count
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + count
        return result
    }

    override fun toString() = JSONObject().run {
        put("id", id)
        put("name", name)
        toString(4)
    }
}
