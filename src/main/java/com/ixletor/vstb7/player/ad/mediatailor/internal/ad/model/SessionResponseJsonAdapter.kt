/*
 * Reads and writes SessionResponse as a JSON object with two required string keys and skips any
 * other keys. fromJson fills local variables while scanning, then builds the object after
 * endObject, throwing if either value was absent.
 */
package com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SessionResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SessionResponse>() {

    /**
     * The index order drives the when in fromJson: 0 is manifestUrl and 1 is trackingUrl.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("manifestUrl", "trackingUrl")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "manifestUrl")

    /**
     * 37 = 21 chars of "GeneratedJsonAdapter(" + 15 of "SessionResponse" + 1 for ')'.
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(")
        append("SessionResponse")
        append(')')
    }

    override fun fromJson(reader: JsonReader): SessionResponse {
        var manifestUrl: String? = null
        var trackingUrl: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws unexpectedNull at once. An absent key is caught
                // later as missingProperty.
                0 -> manifestUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("manifestUrl", "manifestUrl", reader)
                1 -> trackingUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("trackingUrl", "trackingUrl", reader)
                -1 -> {
                    // Unknown name, skip it!
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // manifestUrl is checked first, so when both keys are missing the error names manifestUrl.
        return SessionResponse(
            manifestUrl = manifestUrl ?: throw Util.missingProperty("manifestUrl", "manifestUrl", reader),
            trackingUrl = trackingUrl ?: throw Util.missingProperty("trackingUrl", "trackingUrl", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: SessionResponse?) {
        // Writes both keys in the order they are declared, matching the names fromJson expects.
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("manifestUrl")
        stringAdapter.toJson(writer, value_.manifestUrl)
        writer.name("trackingUrl")
        stringAdapter.toJson(writer, value_.trackingUrl)
        writer.endObject()
    }
}
