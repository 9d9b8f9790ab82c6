/*
 * Converts PlaybackSessionMonitoringThreshold to and from a JSON object with optional "vod" and
 * "live" numbers. Both properties are nullable and neither is required, so fromJson never fails
 * for a missing key: input {} yields an object with both thresholds null.
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class PlaybackSessionMonitoringThresholdJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PlaybackSessionMonitoringThreshold>() {
    private val options: JsonReader.Options = JsonReader.Options.of("vod", "live")

    /**
     * javaObjectType requests the boxed Long, so JSON null can be represented. One adapter serves
     * both keys.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
    emptySet(), "vodThresholdSec")

    public override fun fromJson(reader: JsonReader): PlaybackSessionMonitoringThreshold {
        var vodThresholdSec: Long? = null
        var liveThresholdSec: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // Input {"vod": 3} sets vodThresholdSec to 3 and leaves liveThresholdSec null.
                    // If a key is repeated, the last value is kept.
                    vodThresholdSec = nullableLongAdapter.fromJson(reader)
                }
                1 -> {
                    liveThresholdSec = nullableLongAdapter.fromJson(reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PlaybackSessionMonitoringThreshold(
				vodThresholdSec = vodThresholdSec,
				liveThresholdSec = liveThresholdSec
        )
    }

    public override fun toJson(writer: JsonWriter,
            value_: PlaybackSessionMonitoringThreshold?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Output order is "vod" then "live". fromJson matches by key, so input order does not
        // matter.
        writer.name("vod")
        nullableLongAdapter.toJson(writer, value_.vodThresholdSec)
        writer.name("live")
        nullableLongAdapter.toJson(writer, value_.liveThresholdSec)
        writer.endObject()
    }

    /**
     * The capacity 56 is the exact length of the built string.
     */
    public override fun toString(): String = buildString(56) {
        append("GeneratedJsonAdapter(").append("PlaybackSessionMonitoringThreshold")
				.append(')')
    }
}
