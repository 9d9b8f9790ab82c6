/*
 * Converts between JSON objects and MultiDataResponse values for one element type, whose list
 * adapter is built from the type argument given to the constructor. Parsing collects header and
 * data into locals and tracks in a bitmask whether data was present. The header is required, while
 * a missing data key lets the class default take over through a reflective constructor that is
 * looked up once and cached. Writing always emits both keys.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

/**
 * Moshi adapter that reads and writes [MultiDataResponse] objects for the single type argument
 * given in [types].
 */
class MultiDataResponseJsonAdapter<Data>(moshi: Moshi, types: Array<Type>) : JsonAdapter<MultiDataResponse<out Data>>() {
    init
    {
        // The list adapter below reads types[0], so exactly one argument is needed; e.g.
        // [X::class.java] gives an adapter for List<X>.
        require(types.size == 1) {
            "TypeVariable mismatch: Expecting 1 type for generic type variables [Data], but received ${types.size}"
        }
    }

    private val options = JsonReader.Options.of("header","data")

    private val responseHeaderAdapter = moshi.adapter<ResponseHeader>(ResponseHeader::class.java, emptySet(), "header")
    /**
     * Each element is parsed by whatever adapter Moshi resolves for types[0].
     */
    private val listOfDataNullableAnyAdapter = moshi.adapter<List<Data>>(Types.newParameterizedType(List::class.java, *arrayOf(types[0])), emptySet(), "data")

    /**
     * Volatile, so a constructor stored by one thread is seen by others; concurrent first calls
     * may each look it up, which only repeats the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<MultiDataResponse<Data>>? = null

    override fun fromJson(reader: JsonReader): MultiDataResponse<Data>?
    {
        reader.beginObject()

        var header: ResponseHeader? = null
        var data: List<Data>? = null
        // Each bit marks a constructor parameter that still takes its default value.
        var mask: Int = -1
        while (reader.hasNext())
        {
            when (reader.selectName(options))
            {
                0 -> header = responseHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("header_", "header", reader)
                1 -> {
                    data = listOfDataNullableAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_", "data", reader)
                    // Clearing bit 1 (value 2) marks data as supplied: -1 and 2.inv() gives -3.
                    mask = mask and 2.inv()
                }
                -1 ->
                {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // -3 means the defaultable parameter was supplied, so the primary constructor is called
        // directly without reflection; the bit is cleared only after data holds a non-null list.
        if (mask == -3)
        {
            return MultiDataResponse<Data>(header?: throw Util.missingProperty("header_", "header", reader), data as List<Data>)
        }
        else
        {
            // Otherwise, e.g. for {"header":{...}} with no data key, mask stays -1 and the Kotlin
            // default-argument constructor (header, list, mask, marker) is used; the set bit makes
            // it substitute listOf() for the null passed in.
            val constructorRef = constructorRef?: (MultiDataResponse::class.java.getDeclaredConstructor(ResponseHeader::class.java, List::class.java, Int::class.javaPrimitiveType!!, Util.DEFAULT_CONSTRUCTOR_MARKER) as Constructor<MultiDataResponse<Data>>).also { this.constructorRef = it }

            // The header has no default, so it is still checked here.
            return constructorRef.newInstance(
                    header?: throw Util.missingProperty("header_", "header", reader),
                    data,
                    mask,
                    null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: MultiDataResponse<out Data>?)
    {
        if (value_ == null)
        {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("header")
        responseHeaderAdapter.toJson(writer, value_.header)
        writer.name("data")
        // An empty list is still written, as [].
        listOfDataNullableAnyAdapter.toJson(writer, value_.data)
        writer.endObject()
    }

    override fun toString() = buildString(39) { append("GeneratedJsonAdapter(").append("MultiDataResponse").append(')') }
}
