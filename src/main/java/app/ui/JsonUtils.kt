/*
 * String checks and parsing with org.json that report failure as a value instead of an exception.
 */
package app.ui

import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts text that parses as an object or, failing that, as an array.
 */
fun String.isValidJson(): Boolean {
    try {
        JSONObject(this)
        return true
    } catch (ignored1: Throwable) {
        try {
            JSONArray(this)
            return true
        } catch (ignored2: Throwable) {
            return false
        }
    }
}


/**
 * An array or malformed text gives null.
 */
fun String.parseJsonObject(): JSONObject? {
    try {
        return JSONObject(this)
    } catch (ignored: Throwable) {
        return null
    }
}
