/*
 * Converts between JSON objects and PartnerAuthorizationData values, mapping the JSON keys
 * contentId, deeplinkUrl and deeplinkToken to the differently cased Kotlin properties. The first
 * two must be present with non-null strings, while deeplinkToken may be null or absent. Reading
 * stores values in locals and builds the object after the closing brace; writing emits all three
 * keys in order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter that reads and writes [PartnerAuthorizationData] objects.
 */
class PartnerAuthorizationDataJsonAdapter(moshi: Moshi) : JsonAdapter<PartnerAuthorizationData>() {
    /**
     * The index of each name here is what selectName returns, so it must match the when branches
     * below.
     */
    private val options = JsonReader.Options.of("contentId","deeplinkUrl","deeplinkToken")

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "contentID")
    /**
     * A separate nullable adapter lets the token accept a JSON null instead of throwing.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "deeplinkToken")

    override fun fromJson(reader: JsonReader): PartnerAuthorizationData?
    {
        reader.beginObject()

        var contentID: String? = null
        var deeplinkURL: String? = null
        var deeplinkToken: String? = null
        while (reader.hasNext())
        {
            when (reader.selectName(options))
            {
                0 -> contentID = stringAdapter.fromJson(reader)?: throw Util.unexpectedNull("contentID", "contentId", reader)
                1 -> deeplinkURL = stringAdapter.fromJson(reader)?: throw Util.unexpectedNull("deeplinkURL", "deeplinkUrl", reader)
                // There is no null check here: {"deeplinkToken":null} and an object lacking the
                // key both leave null, and the result cannot tell them apart.
                2 -> deeplinkToken = nullableStringAdapter.fromJson(reader)

                -1 ->
                {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // Each error names both the Kotlin property and the JSON key; e.g. a missing deeplinkUrl
        // is reported as deeplinkURL and deeplinkUrl.
        return PartnerAuthorizationData(
                contentID?: throw Util.missingProperty("contentID", "contentId", reader),
                deeplinkURL?: throw Util.missingProperty("deeplinkURL", "deeplinkUrl", reader),
                deeplinkToken)
    }

    override fun toJson(writer: JsonWriter, value_: PartnerAuthorizationData?)
    {
        if (value_ == null)
        {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("contentId")
        stringAdapter.toJson(writer, value_.contentID)
        writer.name("deeplinkUrl")
        stringAdapter.toJson(writer, value_.deeplinkURL)
        writer.name("deeplinkToken")
        // A null token is written as a JSON null, unless the writer has serializeNulls turned off,
        // in which case Moshi leaves the pair out.
        nullableStringAdapter.toJson(writer, value_.deeplinkToken)
        writer.endObject()
    }

    override fun toString() = buildString(46) { append("GeneratedJsonAdapter(").append("PartnerAuthorizationData").append(')') }
}
