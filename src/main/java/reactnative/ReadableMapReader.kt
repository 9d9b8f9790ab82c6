/*
 * Null-tolerant getters for React Native ReadableMap values. Each returns the value only when the
 * map is non-null, has the key and the entry is not null, and otherwise returns null or the given
 * default.
 */
package reactnative

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

object ReadableMapReader {
    /**
     * If map is null the safe call skips key!!, so a null key throws NullPointerException only
     * when the map exists.
     */
    @JvmStatic
    fun getArray(map: ReadableMap?, key: String?): ReadableArray? =
      if (map?.hasKey(key!!) == true && !map.isNull(key)) { map.getArray(key) } else { null }

    @JvmStatic
    fun getBoolean(map: ReadableMap?, key: String?, default: Boolean): Boolean =
      if (map?.hasKey(key!!) == true && !map.isNull(key)) { map.getBoolean(key) } else { default }

    @JvmStatic
    fun getDouble(map: ReadableMap?, key: String?, default: Double): Double =
      if (map?.hasKey(key!!) == true && !map.isNull(key)) { map.getDouble(key) } else { default }

    /**
     * Read as a double then narrowed, so precision beyond Float is lost.
     */
    @JvmStatic
    fun getFloat(map: ReadableMap?, key: String?, default: Float): Float =
      if (map?.hasKey(key!!) == true && !map.isNull(key)) { map.getDouble(key).toFloat() } else { default }

    @JvmStatic
    fun getInt(map: ReadableMap?, key: String?, default: Int): Int =
      if (map?.hasKey(key!!) == true && !map.isNull(key)) { map.getInt(key) } else { default }

    @JvmStatic
    fun getMap(map: ReadableMap?, key: String?): ReadableMap? =
      if (map?.hasKey(key!!) == true && !map.isNull(key)) { map.getMap(key) } else { null }

    /**
     * Delegates with a null default, so an absent or null entry gives null, as getMap does.
     */
    @JvmStatic
    fun getString(map: ReadableMap?, key: String?): String? = getStringOrDefault(map, key, null)
    @JvmStatic
    fun getStringOrDefault(map: ReadableMap?, key: String?, default: String?): String? =
      if (map?.hasKey(key!!) == true && !map.isNull(key)) { map.getString(key) } else { default }
}
