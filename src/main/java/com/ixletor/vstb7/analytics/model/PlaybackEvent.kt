/*
 * Names each playback analytics event along with the string sent for it. The companion check sorts
 * an event name by its prefix alone.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Playback events reported to analytics.
 */
enum class PlaybackEvent(val event: String) {

    /**
     * Each constant's string is its own name in lower case, so every string here passes
     * isPlaybackEvent.
     */
    PLAYBACK_REQUEST("playback_request"),
    PLAYBACK_START("playback_start"),
    PLAYBACK_PREPARED("playback_prepared"),
    PLAYBACK_STARTED("playback_started"),
    PLAYBACK_INPROGRESS("playback_inprogress"),
    PLAYBACK_BUFFERING_START("playback_buffering_start"),
    PLAYBACK_BUFFERING_END("playback_buffering_end"),
    PLAYBACK_SEEK_START("playback_seek_start"),
    PLAYBACK_SEEK_COMPLETE("playback_seek_complete"),
    PLAYBACK_PAUSED("playback_paused"),
    PLAYBACK_RESUMED("playback_resumed"),
    PLAYBACK_STOPPED("playback_stopped"),
    PLAYBACK_COMPLETE("playback_complete"),
    PLAYBACK_VARIANT_CHANGE("playback_variant_change"),
    PLAYBACK_AUDIO_LANGUAGE_CHANGE("playback_audio_language_change"),
    PLAYBACK_SUBTITLE_LANGUAGE_CHANGE("playback_subtitle_language_change"),
    PLAYBACK_ERROR("playback_error"),
    PLAYBACK_RECOVERY_STATUS("playback_recovery_status");

    companion object {
        /**
         * Returns true for any name starting with "playback_", listed here or not. "playback_foo"
         * passes, while "Playback_error" fails because the match is case-sensitive.
         */
        fun isPlaybackEvent(eventName: String): Boolean {
            return eventName.startsWith(prefix = "playback_")
        }
    }
}
