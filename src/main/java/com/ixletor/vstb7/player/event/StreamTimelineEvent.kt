package com.ixletor.vstb7.player.event

/**
 * Enumerates the various streaming timeline events.
 *
 * @property eventString Property corresponding to string representation of the stream timeline event.
 */
enum class StreamTimelineEvent(val eventString: String) {
    BLACKOUT("blackout"),
    LIVE_EVENT_START("liveEventStart"),
    LIVE_EVENT_END("liveEventEnd"),
    LIVE_PROGRAM_START("liveProgramStart"),
    LIVE_PROGRAM_END("liveProgramEnd"),
    OVERFLOW_EVENT_END("overflowEventEnd"),
    GAME_EVENT("gameEvent"),
    GAME_INFO("gameInfo"),
    UNKNOWN("unknown"),
    LIVE_360_AVAILABLE("live360Available"),
    LIVE_360_UNAVAILABLE("live360Unavailable"),
    /**
     * eventString does not always follow the constant name: TRITON_AD maps to "tritonAdInfo" and
     * most Triton entries add "Info", so the string cannot be derived from the name.
     */
    TRITON_AD("tritonAdInfo"),
    TRITON_AUDIO_MEDIA_TRACK("tritonAudioMediaTrackInfo"),
    TRITON_AUDIO_MEDIA_SPEECH("tritonAudioMediaSpeechInfo"),
    TRITON_SWEEPER("tritonSweeperInfo"),
    TRITON_SBM_UNAVAILABLE("tritonSBMUnavailable")
}
