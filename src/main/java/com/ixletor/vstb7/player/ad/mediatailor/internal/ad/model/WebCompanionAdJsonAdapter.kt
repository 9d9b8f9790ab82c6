/*
 * Converts WebCompanionAd to and from a JSON object with two string fields, targetAPI and
 * companionAdURL. fromJson loops over the object's names and collects both values before it builds
 * the result. toJson writes the same fields back in that order. A single String adapter serves
 * both fields.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class WebCompanionAdJsonAdapter(moshi: Moshi): JsonAdapter<WebCompanionAd>() {
    /**
     * selectName returns a field's index in this list: 0 for targetAPI, 1 for companionAdURL, and
     * -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("targetAPI", "companionAdURL")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "targetAPI")

    override fun fromJson(reader: JsonReader): WebCompanionAd {
        var targetAPI: String? = null
        var companionAdURL: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If the string adapter yields null for a field, it throws at once instead of
                // storing null.
                0 -> targetAPI = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("targetAPI",
                    "targetAPI", reader)
                1 -> companionAdURL = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("companionAdURL", "companionAdURL", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A field missing from the object throws missingProperty, and a repeated field keeps its
        // last value.
        return WebCompanionAd(
            targetAPI = targetAPI ?: throw Util.missingProperty("targetAPI", "targetAPI",
                reader),
            companionAdURL = companionAdURL ?: throw Util.missingProperty("companionAdURL",
                "companionAdURL", reader)
        )
    }

    /**
     * Null input throws, so callers that must write null have to wrap this adapter with nullSafe.
     */
    override fun toJson(writer: JsonWriter, webCompanionAd: WebCompanionAd?) {
        if (webCompanionAd == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("targetAPI")
        stringAdapter.toJson(writer, webCompanionAd.targetAPI)
        writer.name("companionAdURL")
        stringAdapter.toJson(writer, webCompanionAd.companionAdURL)
        writer.endObject()
    }

    override fun toString(): String {
        return (StringBuilder(36)).append("GeneratedJsonAdapter(").append("WebCompanionAd").append(')').toString()
    }
}
