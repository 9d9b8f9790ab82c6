/*
 * Read-only set of eleven FluxData types grouped as numeric. Every other type, including duration
 * keys such as STALL_DURATION_MS, is outside it, so a membership check returns false for them.
 */
package pritenix.model

val numericTypes = setOf(
    FluxData.FluxDataType.BITRATE,
    FluxData.FluxDataType.PLAYBACK_DURATION,
    FluxData.FluxDataType.ENGAGEMENT_DURATION,
    FluxData.FluxDataType.BUFFER_LENGTH_MS,
    FluxData.FluxDataType.PLAYBACK_DURATION_CONTENT_MS,
    FluxData.FluxDataType.BUFFER_DURATION_CONTENT_MS,
    FluxData.FluxDataType.TOTAL_BUFFER_TIME,
    FluxData.FluxDataType.RENDITION_AUDIO_BITRATE,
    FluxData.FluxDataType.RENDITION_AUDIO_BITRATE_KBPS,
    FluxData.FluxDataType.RENDITION_VIDEO_BITRATE_KBPS,
    FluxData.FluxDataType.RENDITION_VIDEO_BITRATE
)
