/*
 * Reads and writes APSRegulation as a JSON object with keys ext and customExtensions, and a nested
 * adapter handles each value. fromJson collects both values and records in a bit mask whether
 * customExtensions appeared. It then calls the constructor directly or, if that key was absent,
 * calls the defaults constructor by reflection so the class's own default applies. That
 * constructor is cached in a volatile field shared by all reads on this adapter.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * [JsonAdapter] for [APSRegulation].
 */
class APSRegulationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<APSRegulation>() {
    /**
     * selectName returns an index into this list: 0 for ext, 1 for customExtensions, and -1 for
     * any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ext", "customExtensions")
    private val aPSRegulationExtensionAdapter: JsonAdapter<APSRegulationExtension> =
        moshi.adapter(APSRegulationExtension::class.java, emptySet(), "extension")
    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
        moshi.adapter(
            Types.newParameterizedType(
                Map::class.java,
                String::class.java, Any::class.java
            ), emptySet(), "customExtensions"
        )

    /**
     * Filled on the first read that lacks customExtensions; threads racing here may each look it
     * up, but they all store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<APSRegulation>? = null

    @kotlin.Suppress("DEPRECATION")
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("APSRegulation")
        append(')')
    }

    @kotlin.Suppress("DEPRECATION")
    override fun fromJson(reader: JsonReader): APSRegulation {
        var extension: APSRegulationExtension? = null
        var customExtensions: Map<String, Any>? = null

        reader.beginObject()
        // Bit 1 is cleared once customExtensions has been read
        var maskResultExt: Int = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // ext
                    extension = aPSRegulationExtensionAdapter.fromJson(reader)
                    // A JSON null under ext fails here, while an ext key that never appears fails
                    // after the loop instead.
                    if (extension == null) {
                        throw Util.unexpectedNull("extension", "ext", reader)
                    }
                }
                1 -> {
                    // customExtensions
                    customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
                    // 0xfffffffd is -3 as an Int, so reading customExtensions moves the mask from
                    // -1 to -3, even when its value is null.
                    maskResultExt = maskResultExt and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: ext together with customExtensions:null leaves -3 and builds directly with a
        // null map, while ext alone keeps -1 and takes the reflective path.
        if (maskResultExt == 0xfffffffd.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            if (extension == null) {
                throw Util.missingProperty("extension", "ext", reader)
            }
            return APSRegulation(
                extension = extension,
                customExtensions = customExtensions
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor (lazily cached)
            var constructor = this.constructorRef
            if (constructor == null) {
                // The parameter list mirrors the defaults constructor: both properties, then an
                // Int mask whose set bit 1 makes it ignore the passed null and use the declared
                // default, then the marker slot, which is filled with null.
                constructor = APSRegulation::class.java.getDeclaredConstructor(
                    APSRegulationExtension::class.java,
                    Map::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                this.constructorRef = constructor
                constructor
            }
            // Call the synthetic constructor with positional arguments
            return constructor.newInstance(
                /* p0 = */ extension ?: throw Util.missingProperty("extension", "ext", reader),
                /* p1 = */ customExtensions,
                /* p2 = */ maskResultExt,
                /* p3 = */ null
            )
        }
    }

    @kotlin.Suppress("DEPRECATION")
    override fun toJson(writer: JsonWriter, value: APSRegulation?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        // Both keys are always written, ext first, whatever order they were read in.
        writer.beginObject()
        writer.name("ext")
        aPSRegulationExtensionAdapter.toJson(writer, value.extension)
        writer.name("customExtensions")
        nullableMapOfStringAnyAdapter.toJson(writer, value.customExtensions)
        writer.endObject()
    }
}
