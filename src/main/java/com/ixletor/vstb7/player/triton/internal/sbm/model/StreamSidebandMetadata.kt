package com.ixletor.vstb7.player.triton.internal.sbm.model

import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Container for generic playback stream sideband data.
 *
 * @param type The type of sideband metadata event (eg. see [StreamSidebandMetadataEvent])
 * @param name The name of the sideband metadata event ("Event", "ID3 Range")
 * @param timestampMs The time of the event, in ms.
 * @param cuePointParameters metadata for a sideband type.
 */
@JsonClass(generateAdapter = true)
data class StreamSidebandMetadata(
        val type: String,
        val name: String,
        @Json(name = "timestamp") val timestampMs: Long,
        @Json(name = "parameters") val cuePointParameters: Map<String, Any>
) : StreamTimelineMetadata
