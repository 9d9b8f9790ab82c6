/*
 * Wraps one measurement as a key from a fixed catalogue plus a value of any non-null type. Each
 * enum constant carries an external string in value, so a constant's Kotlin name and its string
 * can differ in spelling and case. Nothing here checks that a value's type fits its key.
 * NumericFluxTypes.kt picks out the keys grouped as numeric.
 */
package pritenix.model

/**
 * Equality and hashCode come from both type and data, so two entries with the same key but
 * different values are unequal. Because data is non-null, a missing reading can't be stored as
 * null here.
 */
data class FluxData(val type: FluxDataType, val data: Any) {
    /**
     * The strings mix snake_case and camelCase and are compared case-sensitively. Enum valueOf
     * matches the constant name, not value, so turning a string back into a key means searching
     * the entries by value.
     */
    enum class FluxDataType(val value: String) {
        /**
         * UNKNOWN is one of the few constants whose value is spelled exactly like its name.
         */
        UNKNOWN("UNKNOWN"),
        Bandwidth("bandwidth"),
        /**
         * Bandwidth and Bandwidth_KBPS are separate keys. Only the string's kbps suffix marks the
         * unit; the type itself carries no unit.
         */
        Bandwidth_KBPS("bandwidth_kbps"),
        BITRATE("bitrate"),
        VOLUME_LEVEL("volume_level_percent"),
        PLAY_HEAD_POSITION("playhead_position_sec"),
        BUFFER_FILL("bufferFill"),
        PLAYBACK_RATE("playback_rate"),
        PLAYER_STATE("player_state"),
        NUMBER_OF_VIDEOS("numberOfVideos"),
        RENDITION_HEIGHT("rendition_height"),
        RENDITION_NAME("rendition_name"),
        RENDITION_AUDIO_BITRATE("renditionAudioBitrate"),
        RENDITION_AUDIO_BITRATE_KBPS("rendition_audio_bitrate_kbps"),
        CURRENT_AUDIO_TRACK("current_audio_track"),
        RENDITION_WIDTH("rendition_width"),
        CURRENT_CAPTIONS("currentCaptions"),
        TIME_SINCE_LAST_RENDITION_CHANGE("time_since_last_rendition_change_ms"),
        TIME_SINCE_PAUSED("time_since_last_pause_ms"),
        TIME_SINCE_REQUESTED("time_since_request_content_ms"),
        TIME_SINCE_STARTED("time_since_started_content_ms"),
        NUMBER_OF_ERRORS_CONTENT("num_errors_content"),
        NUMBER_OF_ERRORS("num_errors"),
        NUMBER_OF_VIDEOS_PLAYED("num_content_plays"),
        NUMBER_OF_ADS_REQUESTED("numberOfAdsRequested"),
        TOTAL_BUFFER_TIME("totalBufferTime"),
        TIME_SINCE_AD_REQUESTED("time_since_request_ad_ms"),
        TIME_SINCE_AD_STARTED("time_since_last_started_ad_ms"),
        TIME_SINCE_LAST_AD_REQUESTED("time_since_last_request_ad_ms"),
        TIME_SINCE_AD_PAUSED("timeSinceAdPaused"),
        TIME_SINCE_AD_BREAK_START("time_since_ad_break_start_ms"),
        TIME_SINCE_LAST_AD_BREAK_START("time_since_last_ad_break_start_ms"),
        TIME_SINCE_LAST_AD("timeSinceLastAd"),
        NUMBER_OF_ADS("numberOfAds"),
        NUMBER_OF_ADS_PLAYED("num_ad_plays"),
        NUMBER_OF_ADS_BREAK_PLAYED("num_ad_break_plays"),
        TIME_SINCE_LAST_MILESTONE("time_since_last_milestone_content_ms"),
        TIME_SINCE_LAST_AD_MILESTONE("time_since_last_milestone_ad_ms"),
        TIME_SINCE_LAST_HEARTBEAT("time_since_last_heartbeat_ms"),
        VIEW_START_TIMESTAMP("viewStartTimestamp"),
        /**
         * TIME_SINCE_BUFFER_START and TIME_SINCE_BUFFER_START_MS further down hold different
         * strings, so they are distinct keys despite their close names.
         */
        TIME_SINCE_BUFFER_START("timeSinceBufferStart"),
        TIME_SINCE_SEEK_START("time_since_last_seek_start_ms"),
        TIME_SINCE_STALL_START("time_since_last_stall_start_ms"),
        TIME_SINCE_LAST_STALL_START_CONTENT_MS("time_since_last_stall_start_content_ms"),
        PLAYBACK_DURATION("playback_duration_ms"),
        PLAYBACK_DURATION_ADS("playback_duration_ads_ms"),
        PAUSE_DURATION_CONTENT_MS("pause_duration_content_ms"),
        PAUSE_DURATION_ADS_MS("pause_duration_ads_ms"),
        STARTUP_DURATION_TOTAL_MS("startup_duration_total_ms"),
        ENGAGEMENT_DURATION("engagement_duration_ms"),
        RENDITION_VIDEO_BITRATE("renditionVideoBitrate"),
        PLAYER_VIEWABLE("player_viewable"),
        PLAYBACK_STALL_DURATION("playbackStallDuration"),
        /**
         * This constant's string is stall_count, which follows the snake_case STALL_* entries
         * below rather than the camelCase PLAYBACK_STALL_* strings around it.
         */
        PLAYBACK_STALL_COUNT("stall_count"),
        PLAYBACK_STALL_DURATION_ADS("playbackStallDurationAds"),
        PLAYBACK_STALL_DURATION_CONTENT("playbackStallDurationContent"),
        PLAYBACK_STALL_COUNT_ADS("playbackStallCountAds"),
        PLAYBACK_STALL_COUNT_CONTENT("playbackStallCountContent"),
        CONTENT_SESSION_START_TS_MS("content_session_start_ts_ms"),
        CURRENT_SUBTITLES("current_subtitles"),
        NUM_REQUESTS_CONTENT("num_requests_content"),
        PLAYBACK_DURATION_CONTENT_MS("playback_duration_content_ms"),
        RENDITION_VIDEO_BITRATE_KBPS("rendition_video_bitrate_kbps"),
        STALL_COUNT_ADS("stall_count_ads"),
        STALL_COUNT_CONTENT("stall_count_content"),
        STALL_DURATION_MS("stall_duration_ms"),
        STALL_DURATION_CONTENT_MS("stall_duration_content_ms"),
        STALL_DURATION_ADS_MS("stall_duration_ads_ms"),
        TIME_SINCE_BUFFER_START_MS("time_since_buffer_start_ms"),
        TIME_SINCE_LAST_AD_COMPLETED_MS("time_since_last_ad_completed_ms"),
        EVENT_COUNT("event_count"),
        NUMBER_OF_ERRORS_AD("num_errors_ads"),
        BUFFER_DURATION_CONTENT_MS("buffer_duration_content_ms"),
        BUFFER_DURATION_ADS_MS("buffer_duration_ads_ms"),
        BUFFER_LENGTH_MS("buffer_length_ms"),
        BUFFER_DURATION_MS("buffer_duration_ms"),
        PAUSE_DURATION_MS("pause_duration_ms"),
        TIME_SINCE_LAST_BUFFER_START_CONTENT_MS("time_since_last_buffer_start_content_ms"),
        PLAYER_VIEWABLE_PERCENT("player_viewable_percent")
    }
}
