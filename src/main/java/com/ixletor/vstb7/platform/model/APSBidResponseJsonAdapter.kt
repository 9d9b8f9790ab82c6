/*
 * Converts between JSON objects and APSBidResponse without reflection. The options table and three
 * delegate adapters are built once per Moshi instance and reused on every call. fromJson gathers
 * each known key into a local nullable variable, skips unknown keys, and builds the object only
 * after the whole JSON object is consumed, so any absent key fails at the end. toJson writes all
 * five keys back in a fixed order through the same delegates.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * {@code JsonAdapter} for {@link APSBidResponse}.
 */
class APSBidResponseJsonAdapter(moshi: Moshi) : JsonAdapter<APSBidResponse>() {

    /**
     * The position of each name here is the number selectName returns, so the when branches in
     * fromJson depend on this order. Adding or reordering a key means updating those branches too.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("ext", "cur", "instrPixelURL", "id", "seatbid")

    private val aPSResponseExtensionAdapter: JsonAdapter<APSResponseExtension> = moshi.adapter(
        APSResponseExtension::class.java, emptySet(), "extension"
    )

    /**
     * One String delegate serves cur, instrPixelURL and id. The "currency" label is only the name
     * Moshi reports for it.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "currency"
    )

    /**
     * The List<APSSeatBid> type is built at runtime with Types, because generic type arguments are
     * erased on the JVM.
     */
    private val listOfAPSSeatBidAdapter: JsonAdapter<List<APSSeatBid>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, APSSeatBid::class.java),
        emptySet(),
        "seatBids"
    )

    /**
     * Throws in two cases. An explicit JSON null for any key throws unexpectedNull at once, inside
     * the loop. A key that never appears throws missingProperty after endObject.
     */
    override fun fromJson(reader: JsonReader): APSBidResponse {
        reader.beginObject()

        var extension: APSResponseExtension? = null
        var currency: String? = null
        var instrPixelURL: String? = null
        var id: String? = null
        var seatBids: List<APSSeatBid>? = null

        // If a key appears twice, the later value replaces the earlier one, since each branch
        // simply reassigns its variable.
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    // The first name passed to Util is the Kotlin property and the second is the
                    // JSON key, so errors show both.
                    extension = aPSResponseExtensionAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "extension",
                            "ext",
                            reader
                        )
                }
                1 -> {
                    currency = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "currency",
                            "cur",
                            reader
                        )
                }
                2 -> {
                    instrPixelURL = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "instrPixelURL",
                            "instrPixelURL",
                            reader
                        )
                }
                3 -> {
                    id = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "id",
                            "id",
                            reader
                        )
                }
                4 -> {
                    seatBids = listOfAPSSeatBidAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "seatBids",
                            "seatbid",
                            reader
                        )
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName and skipValue remove the unknown pair together. This keeps the
                    // reader lined up on the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // The checks run in argument order, so when several keys are missing, only "extension" is
        // reported.
        return APSBidResponse(
            extension = extension
                ?: throw Util.missingProperty(
                    "extension",
                    "ext",
                    reader
                ),
            currency = currency
                ?: throw Util.missingProperty(
                    "currency",
                    "cur",
                    reader
                ),
            instrPixelURL = instrPixelURL
                ?: throw Util.missingProperty(
                    "instrPixelURL",
                    "instrPixelURL",
                    reader
                ),
            id = id
                ?: throw Util.missingProperty(
                    "id",
                    "id",
                    reader
                ),
            seatBids = seatBids
                ?: throw Util.missingProperty(
                    "seatBids",
                    "seatbid",
                    reader
                )
        )
    }

    /**
     * A null value is rejected outright. Writing a JSON null is left to a nullSafe() wrapper.
     */
    override fun toJson(writer: JsonWriter, value_: APSBidResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The key names must match the options table in fromJson, so that written output can be
        // read back.
        writer.beginObject()
        writer.name("ext")
        aPSResponseExtensionAdapter.toJson(writer, value_.extension)
        writer.name("cur")
        stringAdapter.toJson(writer, value_.currency)
        writer.name("instrPixelURL")
        stringAdapter.toJson(writer, value_.instrPixelURL)
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("seatbid")
        listOfAPSSeatBidAdapter.toJson(writer, value_.seatBids)
        writer.endObject()
    }

    /**
     * Produces "GeneratedJsonAdapter(APSBidResponse)". The 36 only sets the builder's starting
     * capacity.
     */
    override fun toString(): String {
        return StringBuilder(36)
            .append("GeneratedJsonAdapter(")
            .append("APSBidResponse")
            .append(')').toString()
    }
}
