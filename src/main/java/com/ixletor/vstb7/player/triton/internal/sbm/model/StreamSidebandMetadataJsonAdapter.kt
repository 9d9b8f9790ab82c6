/*
 * Converts StreamSidebandMetadata to and from a JSON object with the keys type, name, timestamp
 * and parameters, handing each value to a Moshi adapter fetched once at construction. fromJson
 * gathers values into nullable locals in whatever order the keys arrive, and builds the object
 * only after the whole JSON object has been read. toJson always writes the four keys in a fixed
 * order.
 */
package com.ixletor.vstb7.player.triton.internal.sbm.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Moshi JSON adapter for [StreamSidebandMetadata].
 */
internal class StreamSidebandMetadataJsonAdapter(moshi: Moshi) : JsonAdapter<StreamSidebandMetadata>() {
    /**
     * The position of each key here is the index that selectName returns, so it must match the
     * when branches 0 to 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "name", "timestamp", "parameters")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "type")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "timestampMs")
    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, @JvmSuppressWildcards Any>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "cuePointParameters")

    override fun fromJson(reader: JsonReader): StreamSidebandMetadata {
        var type: String? = null
        var name: String? = null
        var timestampMs: Long? = null
        var cuePointParameters: Map<String, @JvmSuppressWildcards Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1.
            when (reader.selectName(options)) {
                // An explicit JSON null for a key fails at once, naming both the Kotlin property
                // and the JSON key.
                0 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                // For example, "timestamp": 1500 becomes timestampMs = 1500.
                2 -> timestampMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestampMs", "timestamp", reader)
                // If a key appears twice, the later value overwrites the earlier one.
                3 -> cuePointParameters = mapOfStringAnyAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("cuePointParameters", "parameters", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing key throws, but an empty "parameters" object is accepted as an empty map.
        return StreamSidebandMetadata(
                type = type ?: throw Util.missingProperty("type", "type", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                timestampMs = timestampMs ?: throw Util.missingProperty("timestampMs", "timestamp", reader),
                cuePointParameters = cuePointParameters ?: throw Util.missingProperty("cuePointParameters", "parameters",
                        reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: StreamSidebandMetadata?) {
        if (value_ == null) {
            // Nullable values need the nullSafe wrapper.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("timestamp")
        longAdapter.toJson(writer, value_.timestampMs)
        writer.name("parameters")
        mapOfStringAnyAdapter.toJson(writer, value_.cuePointParameters)
        writer.endObject()
    }

    /**
     * Produces "GeneratedJsonAdapter(StreamSidebandMetadata)".
     */
    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("StreamSidebandMetadata").append(')')
    }
}
