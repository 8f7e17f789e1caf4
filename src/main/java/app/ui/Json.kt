/*
 * Builds a JSONArray by joining array elements as JSON text and parsing that text.
 */
package app.ui

import org.json.JSONArray
import org.json.JSONObject

fun Array<*>.toJsonArray(): JSONArray {
    return this.map{ if (it is String) JSONObject.quote(it) else it.toString() }.toTypedArray().stringsToJsonArray()
}

fun Array<String>.stringsToJsonArray(): JSONArray =
    try {
        JSONObject("{\"data\":[${this.joinToString(",")}]}").getJSONArray("data")
    } catch (t: Throwable) {
        // Any parse failure yields an empty array instead of an exception.
        JSONArray()
    }
