/*
 * Moshi JSON adapter for ResponseHeader. It reads source, code and message as required fields, and
 * system_time and errors as optional ones that map to systemTime and subErrors. A bit mask in
 * fromJson tracks which optional keys appeared. If both appeared, the normal constructor runs;
 * otherwise the Kotlin defaults constructor is found by reflection, cached in constructorRef, and
 * fills in -1 and an empty list for the absent ones. toJson writes all five properties under their
 * JSON names.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ResponseHeaderJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ResponseHeader>() {
    /**
     * These are the JSON names, not the property names, and their order sets the selectName index
     * for each branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("source", "code", "message",
            "system_time", "errors")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "source")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
            emptySet(), "code")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
            emptySet(), "systemTime")

    private val listOfResponseErrorAdapter: JsonAdapter<List<ResponseError>> =
            moshi.adapter<List<ResponseError>>(Types.newParameterizedType(List::class.java,
            ResponseError::class.java), emptySet(), "subErrors")

    /**
     * Caches the reflected defaults constructor after the first incomplete header; it is volatile
     * so the stored reference is visible across threads.
     */
    @Volatile
    private var constructorRef: Constructor<ResponseHeader>? = null

    /**
     * The capacity is exact: 21 characters for "GeneratedJsonAdapter(", 14 for "ResponseHeader"
     * and 1 for ")", which makes 36.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ResponseHeader").append(')')
    }

    override fun fromJson(reader: JsonReader): ResponseHeader {
        var source: String? = null
        var code: Int? = null
        var message: String? = null
        // 0L is only a placeholder for the primitive long parameter. When system_time is absent,
        // its bit stays set and the class default of -1 is used instead.
        var systemTime: Long? = 0L
        var subErrors: List<ResponseError>? = null
        // Bit 3 stands for systemTime and bit 4 for subErrors; reading a field clears its bit, and
        // a set bit tells the defaults constructor to use the default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> source = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("source", "source", reader)
                1 -> code = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("code", "code", reader)
                2 -> message = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("message", "message", reader)
                3 -> {
                    // The error names both the property systemTime and the JSON key system_time. A
                    // null is rejected, so it cannot replace the -1 default.
                    systemTime = longAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("systemTime", "system_time", reader)
                    mask0 = mask0 and 0x0008.inv()
                }
                4 -> {
                    subErrors = listOfResponseErrorAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("subErrors", "errors", reader)
                    mask0 = mask0 and 0x0010.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffe7 is every bit except 3 and 4, so it matches only when both optional keys were
        // read. That lets the !! on systemTime and subErrors pass.
        if (mask0 == 0xffffffe7.toInt()) {
            return ResponseHeader(source = source ?: throw
                        Util.missingProperty("source", "source", reader),
                    code = code ?: throw Util.missingProperty("code", "code", reader),
                    message = message ?: throw
                            Util.missingProperty("message", "message", reader),
                    systemTime = systemTime!!,
                    subErrors = subErrors!!)
        } else {
            // Example: a header without "errors" leaves mask0 at 0xfffffff7, with only bit 3
            // cleared. So this branch runs, and subErrors comes out as an empty list while
            // systemTime keeps the parsed value.
            @Suppress("DEPRECATION")
            val localConstructor: Constructor<ResponseHeader> = this.constructorRef ?:
                    ResponseHeader::class.java.getDeclaredConstructor(String::class.java,
                    Int::class.javaPrimitiveType, String::class.java, Long::class.javaPrimitiveType,
            List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // Arguments follow the constructor order, then mask0 and a null marker; the null
            // subErrors placeholder is ignored because its bit is set.
            return localConstructor.newInstance(
                    source ?: throw Util.missingProperty("source", "source", reader),
                    code ?: throw Util.missingProperty("code", "code", reader),
                    message ?: throw Util.missingProperty("message", "message", reader),
                    systemTime,
                    subErrors,
                    mask0,
                    null
            )
        }
    }

    /**
     * A null header throws instead of being written. Otherwise all properties are written, with
     * systemTime and subErrors under the JSON names system_time and errors.
     */
    override fun toJson(writer: JsonWriter, value_: ResponseHeader?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("source")
        stringAdapter.toJson(writer, value_.source)
        writer.name("code")
        intAdapter.toJson(writer, value_.code)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.name("system_time")
        longAdapter.toJson(writer, value_.systemTime)
        writer.name("errors")
        listOfResponseErrorAdapter.toJson(writer, value_.subErrors)
        writer.endObject()
    }
}
