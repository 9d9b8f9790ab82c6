/*
 * Converts APSSeatBid to and from a JSON object whose single bid key holds an array, decoded
 * element by element through an APSBid adapter taken from the given Moshi. Unknown keys are
 * skipped on read, and the bid array must be present and not null.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * [JsonAdapter] for [APSSeatBid].
 */
class APSSeatBidJsonAdapter(
    moshi: Moshi
) : JsonAdapter<APSSeatBid>() {
    private val options: JsonReader.Options = JsonReader.Options.of("bid")
    /**
     * Building this adapter fails if the given Moshi cannot supply an adapter for List<APSBid>.
     */
    private val listOfAPSBidAdapter: JsonAdapter<List<APSBid>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, APSBid::class.java), emptySet(), "bids")

    @kotlin.Suppress("DEPRECATION")
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("APSSeatBid")
        append(')')
    }

    @kotlin.Suppress("DEPRECATION")
    override fun fromJson(reader: JsonReader): APSSeatBid {
        var bids: List<APSBid>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // bid
                    bids = listOfAPSBidAdapter.fromJson(reader)
                    if (bids == null) {
                        throw Util.unexpectedNull("bids", "bid", reader)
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
        // An empty array passes and yields an empty list; only a bid key that never appeared
        // reaches missingProperty.
        return APSSeatBid(
            bids = bids ?: throw Util.missingProperty("bids", "bid", reader)
        )
    }

    @kotlin.Suppress("DEPRECATION")
    override fun toJson(writer: JsonWriter, value: APSSeatBid?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("bid")
        listOfAPSBidAdapter.toJson(writer, value.bids)
        writer.endObject()
    }
}
