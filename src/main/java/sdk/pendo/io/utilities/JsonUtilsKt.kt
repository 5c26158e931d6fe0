package sdk.pendo.io.utilities

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import sdk.pendo.io.logging.InsertLogger

/**
 * Add value to json array
 *
 * Extension function for JSONArray class.
 * Extension function add appropriate type if value, no matter type (Boolean, Integer, Double etc.) to JSONArray.
 *
 * @param value [T] to add to JSONArray
 * @return modified JSONArray
 */
fun <T : Any> JSONArray.add(value: T): JSONArray {
    try {
        // Each branch hands the value to the matching put overload, so Boolean, Double, Int and
        // Long are stored as JSON booleans and numbers; anything else goes through put(Object).
        when (value) {
            is Boolean -> this.put(value)
            is Double -> this.put(value)
            is Int -> this.put(value)
            is Long -> this.put(value)
            else -> this.put(value)
        }
    } catch (e: JSONException) {
        // A failed put, such as a NaN or infinite Double that org.json rejects, is only logged.
        // The array comes back without the value and chaining continues.
        InsertLogger.e(e)
    }
    return this
}

/**
 * Add value to json object
 *
 * Extension function for JSONObject class.
 * Extension function add appropriate type if value, no matter type (Boolean, Integer, Double etc.) to JSONObject.
 *
 * @param value [T] to add to JSONObject
 * @return modified JSONObject
 */
fun <T : Any> JSONObject.add(name: String, value: T): JSONObject {
    try {
        // The type dispatch and error handling match JSONArray.add. On failure the object is
        // returned without the name being set.
        when (value) {
            is Boolean -> this.put(name, value)
            is Double -> this.put(name, value)
            is Int -> this.put(name, value)
            is Long -> this.put(name, value)
            else -> this.put(name, value)
        }
    } catch (e: JSONException) {
        InsertLogger.e(e)
    }
    return this
}
