/*
 * Moshi adapter between JSON objects and string-keyed maps, used to write header and payload
 * claims; reading gathers name and value pairs until the reader has no next item.
 */
package com.ixletor.vstb7.jwt

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

import okio.BufferedSource

class JWTMapJsonAdapter : JsonAdapter<Map<String, Any>>() {

    override fun fromJson(reader: JsonReader): Map<String, Any> {
        return mutableMapOf<String, Any>().also { map ->
            while (reader.hasNext()) {
                val key = reader.nextName()
                val value = reader.readJsonValue() as Any
                map[key] = value
            }
        }
    }

    override fun toJson(writer: JsonWriter, map: Map<String, Any>?) {
        writer.beginObject()
        // A null map still writes an empty object, {}.
        map?.forEach { entry ->
            writer.name(entry.key)
            // Numbers and booleans keep their JSON type, a BufferedSource is copied in as raw
            // JSON, and anything else becomes its toString string.
            when (val value = entry.value) {
                is Number -> writer.value(value)
                is Boolean -> writer.value(value)
                is BufferedSource -> writer.value(value)
                else -> writer.value(value.toString())
            }
        }
        writer.endObject()
    }

}
