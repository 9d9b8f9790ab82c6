/*
 * Captures the state of one playback as a flat key-value map for analytics reporting. The init
 * block fills the data map once from the constructor values, so a copy() with changed values
 * yields a fresh instance with its map rebuilt. Non-null parameters are always written, while
 * nullable ones are written only when present, so those keys may be absent from the map. The
 * companion object holds the string keys under which values are reported.
 */
package com.ixletor.vstb7.analytics.model

data class Playback(
    val videoVariant: String,
    val audioVariant: String,
    val videoCodec: String,
    val audioCodec: String,
    val playbackSource: PlaybackSource? = null,
    val error: PlaybackError? = null,
    val contentPlayheadPositionMs: Long,
    val contentDurationMs: Long,
    val isFreePreview: Boolean = false,
    val isDownloadable: Boolean = false,
    val isCasting: Boolean = false,

    val contentLanguage: String? = null,

    val playbackMode: String? = null,

    val ccEnabled: Boolean = false
) : ReportingData {

    /**
     * Declared in the class body rather than the primary constructor, so it is left out of the
     * data class equals, hashCode and copy; only the init block below fills it.
     */
    override val data: MutableMap<String, Any> = mutableMapOf()

    init {
        data[VIDEO_VARIANT] = videoVariant
        data[AUDIO_VARIANT] = audioVariant
        data[VIDEO_CODEC] = videoCodec
        data[AUDIO_CODEC] = audioCodec
        // Only the source's type is reported, reached through playbackSource.type.type; with no
        // source the key is left out.
        if(playbackSource != null) {
            data[PLAYBACK_SOURCE] = playbackSource.type.type
        }
        // The error is flattened under playback_-prefixed keys; only its code, message,
        // description and internal error are copied, not its own data map.
        if(error != null) {
            data[PLAYBACK_ERROR_CODE] = error.code
            data[PLAYBACK_ERROR_MESSAGE] = error.message
            error.description?.let {
                data[PLAYBACK_ERROR_DESCRIPTION] = it
            }
            // Stored as its toString() text so the map holds a plain string.
            error.internalError?.let {
                data[PLAYBACK_ERROR_INTERNAL] = error.internalError.toString()
            }
        }
        data[CONTENT_PLAYHEAD_POSITION_MS] = contentPlayheadPositionMs
        data[CONTENT_DURATION_MS] = contentDurationMs
        data[IS_FREE_PREVIEW] = isFreePreview
        data[IS_DOWNLOADABLE] = isDownloadable
        data[IS_CASTING] = isCasting
        contentLanguage?.let {
            data[CONTENT_LANGUAGE] = contentLanguage
        }

        playbackMode?.let {
            data[PLAYBACK_MODE] = playbackMode
        }

        data[CC_ENABLED] = ccEnabled
    }

    companion object {
        const val VST_STREAMLOAD_MS = "vst_streamload_ms"
        const val VST_PLAYER_PREPARE_MS = "vst_start_ms"
        const val VST_PREROLL_MS = "vst_preroll_ms"
        const val VST_LICENSE_MS = "vst_license_ms"
        const val CONTENT_PLAYHEAD_POSITION_MS = "content_playhead_position_ms"
        const val VIDEO_VARIANT = "video_variant"
        const val AUDIO_VARIANT = "audio_variant"
        const val VIDEO_CODEC = "video_codec"
        const val AUDIO_CODEC = "audio_codec"
        const val VIDEO_RESOLUTION = "video_resolution"
        const val PLAYBACK_ERROR_CODE = "playback_error"
        const val PLAYBACK_ERROR_MESSAGE = "playback_error_message"
        const val CONTENT_DURATION_MS = "content_duration_ms"
        const val PLAYBACK_ERROR_DESCRIPTION = "playback_error_description"
        const val PLAYBACK_ERROR_INTERNAL = "playback_error_internal"
        const val IS_FREE_PREVIEW = "is_free_preview"
        const val IS_DOWNLOADABLE = "is_downloadable"
        const val IS_CASTING = "is_casting"
        const val CONTENT_LANGUAGE = "content_language"
        const val SUBTITLE_LANGUAGE = "subtitle_language"
        const val AUDIO_LANGUAGE = "audio_language"
        const val CONTENT_DURATION_SEC = "content_duration_sec"
        const val PLAYBACK_URL = "playback_url"

        const val PLAYBACK_SOURCE = "playback_source"

        const val PLAYBACK_MODE = "playback_mode"

        const val CC_ENABLED = "cc_enabled"

        const val CURRENT_BANDWIDTH_KB = "current_bandwidth_kb"
        const val CURRENT_POSITION = "current_position"

        const val PLAYBACK_DURATION_SEC ="playback_duration_sec"

        const val PROGRAM_PLAYBACK_DURATION_SEC ="program_playback_duration_sec"

        const val PLAYBACK_STARTED_TIME_SEC ="playback_started_time_sec"

        const val PLAYBACK_SESSION_ID ="playback_session_id"

    }

}
