/*
 * Turns org.json trees into plain Kotlin collections by recursion: toMap and toList pass each
 * value through plain, which nests further maps and lists and turns JSON null into null.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

/** JSON helpers. Objects become maps and arrays lists. */
object JsonUtils {
    @JvmStatic
    fun toHashMap(json: String): HashMap<String, Any?> = HashMap(parseMap(json))

    @JvmStatic
    fun parseMap(json: String): Map<String, Any?> = toMap(JSONObject(json))

    @JvmStatic
    fun toMap(obj: JSONObject): Map<String, Any?> {
        // LinkedHashMap keeps the keys in the order keys() yields them.
        val map = LinkedHashMap<String, Any?>()
        for (key in obj.keys()) {
            map[key] = plain(obj.get(key))
        }
        return map
    }

    @JvmStatic
    fun toList(array: JSONArray): List<Any?> = (0 until array.length()).map { plain(array.get(it)) }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> toList(value)
        // JSONObject.NULL is a sentinel, not null, so {"a":null} becomes a map holding a -> null.
        JSONObject.NULL -> null
        else -> value
    }

    @JvmStatic
    fun getObject(key: String, obj: JSONObject): JSONObject? = obj.optJSONObject(key)

    @JvmStatic
    fun getArray(key: String, obj: JSONObject): JSONArray? = obj.optJSONArray(key)
}

