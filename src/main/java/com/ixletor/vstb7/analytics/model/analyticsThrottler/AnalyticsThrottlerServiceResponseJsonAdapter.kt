/*
 * Reads and writes AnalyticsThrottlerServiceResponse, whose only content is the required "qoe"
 * object. fromJson passes the nested object to the QualityOfExperienceTrackingData adapter, which
 * is fetched from Moshi at construction. It skips every other key and fails if "qoe" is null or
 * absent. toJson writes the single key back through the same nested adapter.
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class AnalyticsThrottlerServiceResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AnalyticsThrottlerServiceResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("qoe")

    private val qualityOfExperienceTrackingDataAdapter: JsonAdapter<QualityOfExperienceTrackingData>
            = moshi.adapter(QualityOfExperienceTrackingData::class.java, emptySet(),
            "qualityOfExperienceTrackingData")

    override fun fromJson(reader: JsonReader): AnalyticsThrottlerServiceResponse {
        var qualityOfExperienceTrackingData: QualityOfExperienceTrackingData? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    qualityOfExperienceTrackingData = qualityOfExperienceTrackingDataAdapter
                            .fromJson(reader)
                    if (qualityOfExperienceTrackingData == null) {
                        throw Util.unexpectedNull("qualityOfExperienceTrackingData", "qoe",
                                reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // A key that sits beside "qoe" is skipped with its whole value, so extra
                    // fields in the payload never fail the parse.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For input {} the loop reads nothing, so this throws missingProperty naming "qoe".
        if (qualityOfExperienceTrackingData == null) {
            throw Util.missingProperty("qualityOfExperienceTrackingData", "qoe", reader)
        }
        return AnalyticsThrottlerServiceResponse(qualityOfExperienceTrackingData)
    }

    override fun toJson(writer: JsonWriter,
            value_: AnalyticsThrottlerServiceResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("qoe")
        qualityOfExperienceTrackingDataAdapter.toJson(writer,
                value_.qualityOfExperienceTrackingData)
        writer.endObject()
    }

    /**
     * The capacity 55 is the exact length: 21 characters for the prefix, 33 for the class name and
     * 1 for the parenthesis.
     */
    override fun toString(): String = buildString(55) {
        append("GeneratedJsonAdapter(").append("AnalyticsThrottlerServiceResponse").append(')')
    }
}
