/*
 * Reads and writes APSBid as JSON, passing "ext" to the APSBidExtension adapter and "impid" to a
 * String adapter. fromJson gathers both values while scanning names in any order, skips unknown
 * keys, and builds the bid only after endObject; toJson always writes both keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class APSBidJsonAdapter(
  moshi: Moshi
) : JsonAdapter<APSBid>() {
  /**
   * Option order fixes the branch indices in fromJson: "ext" is 0 and "impid" is 1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ext", "impid")

  private val aPSBidExtensionAdapter: JsonAdapter<APSBidExtension> =
      moshi.adapter(APSBidExtension::class.java, emptySet(), "bidExtension")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "impID")

  override fun fromJson(reader: JsonReader): APSBid {
    var bidExtension: APSBidExtension? = null
    var impID: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> bidExtension = aPSBidExtensionAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("bidExtension", "ext", reader)
        // A JSON null for "impid" throws immediately rather than leaving impID unset.
        1 -> impID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("impID", "impid", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both fields are required: if either key never appeared, the matching missing-property error
    // is thrown.
    return APSBid(
        bidExtension = bidExtension ?: throw Util.missingProperty("bidExtension", "ext", reader),
        impID = impID ?: throw Util.missingProperty("impID", "impid", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: APSBid?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ext")
    aPSBidExtensionAdapter.toJson(writer, value.bidExtension)
    writer.name("impid")
    stringAdapter.toJson(writer, value.impID)
    writer.endObject()
  }

  /**
   * Capacity 28 is the exact length: 21 for "GeneratedJsonAdapter(", 6 for "APSBid" and 1 for ")".
   */
  override fun toString(): String = buildString(28) {
    append("GeneratedJsonAdapter(").append("APSBid").append(')')
  }
}
