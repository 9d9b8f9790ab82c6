/*
 * Converts a JSON object into a WebCompanionAd and back. Both keys are required and non-null, so
 * fromJson fails on a JSON null or a missing key, and toJson always writes both keys.
 */
package com.ixletor.vstb7.player.ad.brightcove.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

class WebCompanionAdJsonAdapter(moshi: Moshi) : JsonAdapter<WebCompanionAd>() {
    private val options: JsonReader.Options = JsonReader.Options.of("targetAPI", "companionAdURL")
    /**
     * One non-nullable string adapter serves both keys, because both are plain required strings.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "targetAPI")

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("WebCompanionAd").append(')')
    }

    override fun fromJson(reader: JsonReader): WebCompanionAd {
        reader.beginObject()
        var targetAPI: String? = null
        var companionAdURL: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped with their values instead of causing an error.
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null throws at once, naming the property and the JSON key; an absent key
                // is caught later, when the object is built.
                0 -> targetAPI = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "targetAPI",
                    "targetAPI",
                    reader
                )
                1 -> companionAdURL = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "companionAdURL",
                    "companionAdURL",
                    reader
                )
            }
        }
        reader.endObject()
        // Example: {"targetAPI":"x"} passes the loop, then throws a missing-property error for
        // companionAdURL here.
        return WebCompanionAd(
            targetAPI = targetAPI ?: throw Util.missingProperty("targetAPI", "targetAPI", reader),
            companionAdURL = companionAdURL ?: throw Util.missingProperty("companionAdURL", "companionAdURL", reader)
        )
    }

    /**
     * Throws on a null value instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: WebCompanionAd?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("targetAPI")
        stringAdapter.toJson(writer, value_.targetAPI)
        writer.name("companionAdURL")
        stringAdapter.toJson(writer, value_.companionAdURL)
        writer.endObject()
    }
}
