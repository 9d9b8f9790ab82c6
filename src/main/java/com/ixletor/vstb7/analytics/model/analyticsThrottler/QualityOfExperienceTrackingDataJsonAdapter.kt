/*
 * Converts QualityOfExperienceTrackingData to and from JSON, reading "enable" as a required
 * boolean and "threshold" as an optional nested object. fromJson passes the nested object to the
 * PlaybackSessionMonitoringThreshold adapter, which is fetched from Moshi at construction. It
 * ignores other keys and builds the result only after confirming that "enable" was present with a
 * non-null value.
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class QualityOfExperienceTrackingDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<QualityOfExperienceTrackingData>() {

    private val options: JsonReader.Options = JsonReader.Options.of("enable", "threshold")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
    emptySet(), "enableQualityOfExperienceTracking")

    private val nullablePlaybackSessionMonitoringThresholdAdapter: JsonAdapter<PlaybackSessionMonitoringThreshold?>
            = moshi.adapter(PlaybackSessionMonitoringThreshold::class.java, emptySet(),
            "playbackSessionMonitoringThresholds")

    public override fun fromJson(reader: JsonReader): QualityOfExperienceTrackingData {
        // This is held as Boolean? rather than Boolean, so that after the loop null can mark a
        // missing "enable" key. There is no default of false.
        var enableQualityOfExperienceTracking: Boolean? = null
        var playbackSessionMonitoringThresholds: PlaybackSessionMonitoringThreshold? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    enableQualityOfExperienceTracking = booleanAdapter.fromJson(reader)
					// "enable": null fails here instead of being read as false.
					if (enableQualityOfExperienceTracking == null) {
						throw Util.unexpectedNull("enableQualityOfExperienceTracking", "enable", reader)
					}
                }
                1 -> {
                    // An absent or null "threshold" gives null thresholds. A present object is
                    // parsed by the nested adapter, where both fields are optional.
                    playbackSessionMonitoringThresholds =
							nullablePlaybackSessionMonitoringThresholdAdapter.fromJson(reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For input {"threshold": {"vod": 3}}, the loop leaves the flag null, so this throws
        // missingProperty naming "enable".
        if (enableQualityOfExperienceTracking == null) {
            throw Util.missingProperty("enableQualityOfExperienceTracking", "enable", reader)
        }
        return QualityOfExperienceTrackingData(
				enableQualityOfExperienceTracking = enableQualityOfExperienceTracking,
				playbackSessionMonitoringThresholds = playbackSessionMonitoringThresholds
        )
    }

    public override fun toJson(writer: JsonWriter,
            value_: QualityOfExperienceTrackingData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("enable")
        booleanAdapter.toJson(writer, value_.enableQualityOfExperienceTracking)
        writer.name("threshold")
        // A null thresholds value is still handed to the nullable adapter rather than skipped.
        // Whether the key is emitted then depends on the writer's serializeNulls setting.
        nullablePlaybackSessionMonitoringThresholdAdapter.toJson(writer,
                value_.playbackSessionMonitoringThresholds)
        writer.endObject()
    }

    /**
     * The capacity 53 is the exact length of the built string.
     */
    public override fun toString(): String = buildString(53) {
        append("GeneratedJsonAdapter(").append("QualityOfExperienceTrackingData").append(')')
    }
}
