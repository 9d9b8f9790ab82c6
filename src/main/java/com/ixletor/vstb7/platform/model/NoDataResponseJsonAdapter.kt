/*
 * Converts between JSON objects and NoDataResponse values, which hold only a header. The reader
 * ignores every key other than "header" and requires that key to be present and non-null. The
 * writer emits an object holding the header alone, handing its body to the ResponseHeader adapter
 * taken from the same Moshi instance.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter that reads and writes [NoDataResponse] objects.
 */
class NoDataResponseJsonAdapter(moshi: Moshi) : JsonAdapter<NoDataResponse>() {
    private val options = JsonReader.Options.of("header")

    /**
     * The nested header object follows whatever rules this ResponseHeader adapter applies.
     */
    private val responseHeaderAdapter = moshi.adapter<ResponseHeader>(ResponseHeader::class.java, emptySet(), "header")

    override fun fromJson(reader: JsonReader): NoDataResponse?
    {
        reader.beginObject()

        var header: ResponseHeader? = null
        while (reader.hasNext())
        {
            when (reader.selectName(options))
            {
                // {"header":null} throws here, because the header is non-null in the model.
                0 -> header = responseHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("header_", "header", reader)

                -1 ->
                {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value also drops any nested object or array as a whole.
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // An empty object {} leaves header null after the loop, so the missing-property error is
        // raised here, after endObject.
        return NoDataResponse(header?: throw Util.missingProperty("header_", "header", reader))
    }

    override fun toJson(writer: JsonWriter, value_: NoDataResponse?)
    {
        if (value_ == null)
        {
            // Null is rejected rather than written; wrapping the adapter in nullSafe() handles it
            // before this call.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("header")
        responseHeaderAdapter.toJson(writer, value_.header)
        writer.endObject()
    }

    override fun toString() = buildString(36) { append("GeneratedJsonAdapter(").append("NoDataResponse").append(')') }
}
