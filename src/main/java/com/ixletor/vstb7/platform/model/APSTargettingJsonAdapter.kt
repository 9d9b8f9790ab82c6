/*
 * Converts APSTargetting to and from a JSON object whose amznslots key holds an array of strings.
 * fromJson ignores any other key and rejects amznslots when it is null or absent, and toJson emits
 * only that one key.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * [JsonAdapter] for [APSTargetting].
 */
class APSTargettingJsonAdapter(
    moshi: Moshi
) : JsonAdapter<APSTargetting>() {
    private val options: JsonReader.Options = JsonReader.Options.of("amznslots")
    /**
     * The slots label only names the property; the adapter itself decodes any JSON array of
     * strings.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "slots")

    @kotlin.Suppress("DEPRECATION")
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("APSTargetting")
        append(')')
    }

    @kotlin.Suppress("DEPRECATION")
    override fun fromJson(reader: JsonReader): APSTargetting {
        var slots: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // amznslots
                    slots = listOfStringAdapter.fromJson(reader)
                    // Example: {"amznslots":null} throws here, {} throws at missingProperty below,
                    // and {"amznslots":[]} yields an empty slots list.
                    if (slots == null) {
                        throw Util.unexpectedNull("slots", "amznslots", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With a repeated amznslots key, the last occurrence is the one kept.
        return APSTargetting(
            slots = slots ?: throw Util.missingProperty("slots", "amznslots", reader)
        )
    }

    @kotlin.Suppress("DEPRECATION")
    override fun toJson(writer: JsonWriter, value: APSTargetting?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("amznslots")
        listOfStringAdapter.toJson(writer, value.slots)
        writer.endObject()
    }
}
