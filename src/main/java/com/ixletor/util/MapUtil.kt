/*
 * Converts React Native ReadableMaps into Kotlin maps or a JSON array, and Kotlin maps back into
 * bridge maps. toMap and ArrayUtil.toArray call each other for nested maps and arrays.
 * toReadableMap hands nested maps to ConversionUtils and lists and arrays to
 * ArrayUtil.toWritableArray. toJsonArray builds JSON text by concatenation, one single-key object
 * per entry, and parses it at the end.
 */
package com.ixletor.util

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableMapKeySetIterator
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableNativeMap
import com.ixletor.ConversionUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class MapUtil {

    internal companion object {

        fun ReadableMap.getSafeDouble(key: String, defaultValue: Double): Double {
            // Only a missing key gives the default; a present key is read with getDouble whatever
            // its stored type.
            return if (this.hasKey(key)) this.getDouble(key) else defaultValue
        }

        fun ReadableMap.getSafeInt(key: String, defaultValue: Int): Int {
            return if (this.hasKey(key)) this.getInt(key) else defaultValue
        }

        @Throws(JSONException::class)
        fun toJsonArray(readableMap: ReadableMap): JSONArray {
            // Each entry becomes its own object, so {a: true, n: 2} yields [{"a": "true"},{"n":
            // "2.0"}] in iterator order; booleans, numbers and null are all written as JSON
            // strings.
            var jsonString = "["
            val iterator: ReadableMapKeySetIterator = readableMap.keySetIterator()
            while (iterator.hasNextKey()) {
                val key = iterator.nextKey()
                val type: ReadableType = readableMap.getType(key)
                when (type) {
                    ReadableType.Null -> jsonString += "{${JSONObject.quote(key)}: \"null\"},"
                    ReadableType.Boolean -> jsonString += "{${JSONObject.quote(key)}: \"${readableMap.getBoolean(key)}\"},"
                    ReadableType.Number -> jsonString += "{${JSONObject.quote(key)}: \"${readableMap.getDouble(key)}\"},"
                    ReadableType.String -> {
                        val value = readableMap.getString(key)
                        // A string containing "{" is parsed as a JSONObject and embedded unquoted;
                        // if it is not valid JSON the constructor throws the declared
                        // JSONException.
                        val isJsonMapping = value?.contains("{") ?: false
                        val stringValue = readableMap.getString(key)

                        jsonString += if (isJsonMapping)
                            "{${JSONObject.quote(key)}: ${stringValue?.let { JSONObject(it) }}},"
                        else
                            "{${JSONObject.quote(key)}: ${JSONObject.quote(stringValue.toString())}},"
                    }

                    // Nested maps and arrays add nothing, so their keys are absent from the
                    // resulting array.
                    ReadableType.Map -> {
                    }

                    ReadableType.Array -> {
                    }
                }
            }
            // Strips the single trailing comma; an empty map gives "[]" and so an empty JSONArray.
            jsonString = jsonString.removeSuffix(",")
            jsonString += "]"
            println("[MapUtil] Json String:")
            println(jsonString)
            return JSONArray(jsonString)
        }

        fun toMap(readableMap: ReadableMap): Map<String, Any?> {
            val hashMap = hashMapOf<String, Any?>()
            val iterator: ReadableMapKeySetIterator = readableMap.keySetIterator()
            while (iterator.hasNextKey()) {
                val key = iterator.nextKey()
                val type: ReadableType = readableMap.getType(key)
                when (type) {
                    ReadableType.Null -> hashMap[key] = null
                    ReadableType.Boolean -> hashMap[key] = readableMap.getBoolean(key)
                    ReadableType.Number -> hashMap[key] = readableMap.getDouble(key)
                    ReadableType.String -> hashMap[key] = readableMap.getString(key)
                    ReadableType.Map -> {
                        // If getMap returns null the key is still stored, with a null value.
                        hashMap[key] = readableMap.getMap(key)?.let { toMap(it) }
                    }

                    ReadableType.Array -> hashMap[key] =
                        readableMap.getArray(key)?.let { ArrayUtil.toArray(it) }
                }
            }
            return hashMap
        }

        fun toReadableMap(hashmap: Map<String, Any?>): ReadableMap {

            val writableMap = WritableNativeMap()

            for ((k, v) in hashmap) {
                // Null values and unmatched types are skipped, so their keys are missing from the
                // result rather than set to null.
                when (v) {
                    is String -> {
                        writableMap.putString(k, v)
                    }

                    is Boolean -> {
                        writableMap.putBoolean(k, v)
                    }

                    is Number -> {
                        // Every Number, Int included, is stored as Double: 5 becomes 5.0.
                        writableMap.putDouble(k, v.toDouble())
                    }

                    is Map<*, *> -> {
                        writableMap.putMap(
                            k, ConversionUtils.convertNativeMapToWritableMap(v as Map<String, Any>
                            )
                        )
                    }

                    is List<*> -> {
                        // Lists are copied into arrays so ArrayUtil.toWritableArray can convert
                        // them the same way as arrays.
                        writableMap.putArray(k, ArrayUtil.toWritableArray(v.toTypedArray()))
                    }

                    is Array<*> -> {
                        writableMap.putArray(k, ArrayUtil.toWritableArray(v as Array<Any?>))
                    }

                    else -> {
                    }
                }
            }
            return writableMap
        }
    }
}
