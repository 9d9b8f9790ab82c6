/*
 * Converts between JSON objects and AnalyticsThrottlerServiceRequest with Moshi, mapping several
 * JSON keys onto properties with different names. fromJson walks the object once. It matches each
 * key against the options table by index, collects values in local variables, then checks the two
 * required fields and builds the request. toJson writes every key back in a fixed order. The
 * nested adapters are fetched from the Moshi instance once, at construction, and both directions
 * reuse them, so that instance must be able to supply String, DisplayResolution and Map adapters
 * when this class is created.
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import com.ixletor.vstb7.platform.DisplayResolution
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class AnalyticsThrottlerServiceRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AnalyticsThrottlerServiceRequest>() {
    /**
     * Order matters here. selectName returns the index of the matched key, and fromJson's when
     * branches are keyed by those indexes, so inserting or reordering a key means renumbering the
     * branches. JSON "deviceName" feeds deviceType, and "supportedResolution" feeds
     * deviceDisplayResolution.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("deviceId", "deviceName",
            "deviceManufacturer", "deviceModelName", "deviceModelNumber", "deviceYear", "deviceOs",
            "deviceOsVersion", "supportedResolution", "supportedMaxWVSecurityLevel", "custom")

    /**
     * Both this adapter and nullableStringAdapter come from the same String lookup and differ only
     * in their declared Kotlin type. This one is used for the two required fields.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "deviceID")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "deviceManufacturer")

    private val nullableDisplayResolutionAdapter: JsonAdapter<DisplayResolution?> =
            moshi.adapter(DisplayResolution::class.java, emptySet(), "deviceDisplayResolution")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> = moshi.adapter(
            Types.newParameterizedType(
                    Map::class.java,
                    String::class.java,
                    Any::class.java
            ),
            emptySet(),
            "customParameters"
    )

    public override fun fromJson(reader: JsonReader): AnalyticsThrottlerServiceRequest {
        // Every slot starts as null, so after the loop null means the key was absent or held JSON
        // null. A repeated key overwrites the earlier value, so the last occurrence wins.
        var deviceID: String? = null
        var deviceType: String? = null
        var deviceManufacturer: String? = null
        var deviceModelName: String? = null
        var deviceModelNumber: String? = null
        var deviceYear: String? = null
        var deviceOs: String? = null
        var deviceOsVersion: String? = null
        var deviceDisplayResolution: DisplayResolution? = null
        var supportedMaxWVSecurityLevel: String? = null
        var customParameters: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    deviceID = stringAdapter.fromJson(reader)
                    // A JSON null for a required field fails here, and the error names both the
                    // property and its JSON key. An absent key is caught after the loop instead.
                    if (deviceID == null) {
                        throw Util.unexpectedNull("deviceID", "deviceId", reader)
                    }
                }
                1 -> {
                    deviceType = stringAdapter.fromJson(reader)
                    if (deviceType == null) {
                        throw Util.unexpectedNull("deviceType", "deviceName", reader)
                    }
                }
                2 -> {
                    // For optional strings, an absent key and an explicit null both leave the
                    // property null.
                    deviceManufacturer = nullableStringAdapter.fromJson(reader)
                }

                3 -> {
                    deviceModelName = nullableStringAdapter.fromJson(reader)
                }

                4 -> {
                    deviceModelNumber = nullableStringAdapter.fromJson(reader)
                }

                5 -> {
                    deviceYear = nullableStringAdapter.fromJson(reader)
                }
                6 -> {
                    deviceOs = nullableStringAdapter.fromJson(reader)
                }

                7 -> {
                    deviceOsVersion = nullableStringAdapter.fromJson(reader)
                }
                8 -> {
                    deviceDisplayResolution = nullableDisplayResolutionAdapter.fromJson(reader)
                }
                9 -> {
                    supportedMaxWVSecurityLevel = nullableStringAdapter.fromJson(reader)
                }

                10 -> {
                    customParameters = nullableMapOfStringAnyAdapter.fromJson(reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Any key outside the options table, for example "extra": {"a": 1}, is skipped
                    // together with its whole value, so unknown fields never fail the parse.
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // With input {"deviceName": "tv"}, the loop ends with deviceID still null, so this throws
        // missingProperty naming "deviceId".
        if (deviceID == null) {
            throw Util.missingProperty("deviceID", "deviceId", reader)
        }

        if (deviceType == null) {
            throw Util.missingProperty("deviceType", "deviceName", reader)
        }

        // The local supportedMaxWVSecurityLevel is passed on as deviceWidevineDRMSecurityLevel;
        // the other local names match the constructor's parameter names.
        return AnalyticsThrottlerServiceRequest(
                deviceID = deviceID,
                deviceType = deviceType,
                deviceManufacturer = deviceManufacturer,
                deviceModelName = deviceModelName,
                deviceModelNumber = deviceModelNumber,
                deviceYear = deviceYear,
                deviceOs = deviceOs,
                deviceOsVersion = deviceOsVersion,
                deviceDisplayResolution = deviceDisplayResolution,
                deviceWidevineDRMSecurityLevel = supportedMaxWVSecurityLevel,
                customParameters = customParameters
        )
    }

    public override fun toJson(writer: JsonWriter,
            value_: AnalyticsThrottlerServiceRequest?) {
        // A null request cannot be written here; callers that may hold null must use the
        // nullSafe() wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the options table, each under its JSON key rather
        // than its property name, so reading the output back restores every field. Whether
        // null-valued keys appear depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_.deviceID)
        writer.name("deviceName")
        stringAdapter.toJson(writer, value_.deviceType)
        writer.name("deviceManufacturer")
        nullableStringAdapter.toJson(writer, value_.deviceManufacturer)
        writer.name("deviceModelName")
        nullableStringAdapter.toJson(writer, value_.deviceModelName)
        writer.name("deviceModelNumber")
        nullableStringAdapter.toJson(writer, value_.deviceModelNumber)
        writer.name("deviceYear")
        nullableStringAdapter.toJson(writer, value_.deviceYear)
        writer.name("deviceOs")
        nullableStringAdapter.toJson(writer, value_.deviceOs)
        writer.name("deviceOsVersion")
        nullableStringAdapter.toJson(writer, value_.deviceOsVersion)
        writer.name("supportedResolution")
        nullableDisplayResolutionAdapter.toJson(
			writer,
            value_.deviceDisplayResolution
		)
        writer.name("supportedMaxWVSecurityLevel")
        nullableStringAdapter.toJson(writer, value_.deviceWidevineDRMSecurityLevel)
        writer.name("custom")
        nullableMapOfStringAnyAdapter.toJson(writer, value_.customParameters)
        writer.endObject()
    }

    /**
     * The capacity 54 is the exact length of the result: 21 characters for
     * "GeneratedJsonAdapter(", 32 for the class name and 1 for the closing parenthesis.
     */
    public override fun toString(): String = buildString(54) {
        append("GeneratedJsonAdapter(").append("AnalyticsThrottlerServiceRequest")
                .append(')')
    }
}
