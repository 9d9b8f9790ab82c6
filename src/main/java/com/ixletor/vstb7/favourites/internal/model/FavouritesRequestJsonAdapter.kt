/*
 * Reads and writes FavouritesRequest as a JSON object with a single "itemId" string. fromJson
 * walks the object's names against options, keeps the last itemId it reads, and skips any other
 * key with its value. It builds the request only after the object closes. toJson always writes
 * exactly that one key.
 */
package com.ixletor.vstb7.favourites.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

internal class FavouritesRequestJsonAdapter(moshi: Moshi) : JsonAdapter<FavouritesRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("itemId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "itemId")

  /**
   * 39 is the exact result length: 21 for the prefix, 17 for the name, and 1 for the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("FavouritesRequest").append(')')
    }

  override fun fromJson(reader: JsonReader): FavouritesRequest {
    var itemId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null fails here, while an absent key fails only when the request is built below.
        0 -> itemId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("itemId", "itemId",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return FavouritesRequest(
        itemId = itemId ?: throw Util.missingProperty("itemId", "itemId", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: FavouritesRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("itemId")
    stringAdapter.toJson(writer, value_.itemId)
    writer.endObject()
  }
}
