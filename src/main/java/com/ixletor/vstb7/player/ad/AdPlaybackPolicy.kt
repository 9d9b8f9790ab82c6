package com.ixletor.vstb7.player.ad

import androidx.annotation.IntDef

/**
 * Allows to set Ad playback behavior for particular scenarios.
 */
interface AdPlaybackPolicy {

    /**
     * Ad playback behavior for particular scenarios.
     *
     * @param fastForwardRule (Optional) Fast forward behavior during Ad playback. If missing, a default behavior is applied.
     * @param rewindRule (Optional) Rewind behavior during Ad playback. If missing, a default behavior is applied.
     * @param interruptRule (Optional) Interruption behavior during Ad playback. If missing, a default behavior is applied.
     * @param autoSeekRule (Optional) Auto seek behavior. If missing, a default behavior is applied.
     * @param repeatRule (Optional) Repeat behavior. If missing, a default behavior is applied.
     */
    fun setAdPlaybackRules(
            @PlaybackFastForwardRule fastForwardRule: Int = TRICK_FW_PLAY_ALL,
            @PlaybackRewindRule rewindRule: Int = TRICK_RW_PLAY_ALL,
            @PlaybackInterruptedRule interruptRule: Int = INTERRUPT_RESUME,
            @PlaybackAutoSeekRule autoSeekRule: Int = AUTO_SEEK_PLAY_ALL,
            @PlaybackRepeatedRule repeatRule: Int = REPEAT_PLAY_ONCE)

    /**
     * These are plain Ints with no IntDef annotation, so nothing here limits them to their rule
     * family's values.
     */
    val fastForwardRule: Int
    val rewindRule: Int
    val interruptRule: Int
    val autoSeekRule: Int
    val repeatRule: Int

    /**
     * Each rule family has its own annotation, so lint can flag a constant passed to the wrong
     * parameter.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(TRICK_FW_PLAY_ALL, TRICK_FW_PLAY_FIRST, TRICK_FW_PLAY_LAST, TRICK_FW_SKIP_ALL)
    annotation class PlaybackFastForwardRule

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(TRICK_RW_PLAY_ALL, TRICK_RW_PLAY_FIRST, TRICK_RW_PLAY_LAST, TRICK_RW_SKIP_ALL)
    annotation class PlaybackRewindRule

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(INTERRUPT_SKIP, INTERRUPT_RESTART, INTERRUPT_RESUME)
    annotation class PlaybackInterruptedRule

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(AUTO_SEEK_SKIP_ALL, AUTO_SEEK_PLAY_PREROLL, AUTO_SEEK_PLAY_MIDROLL, AUTO_SEEK_PLAY_ALL)
    annotation class PlaybackAutoSeekRule

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(REPEAT_ALWAYS_PLAY, REPEAT_PLAY_ONCE)
    annotation class PlaybackRepeatedRule

    /**
     * Each family occupies its own hundred: fast forward 100s, rewind 200s, interrupt 300s, auto
     * seek 400s, repeat 500s. A value therefore names its family, and the sets never overlap. New
     * values should stay inside their family's range.
     */
    companion object {
        /**
         * The values marked default here must match the default arguments of setAdPlaybackRules.
         */
        const val TRICK_FW_PLAY_ALL = 100 // default
        const val TRICK_FW_PLAY_FIRST = 101
        const val TRICK_FW_PLAY_LAST = 102
        const val TRICK_FW_SKIP_ALL = 103

        const val TRICK_RW_PLAY_ALL = 200 // default
        const val TRICK_RW_PLAY_FIRST = 201
        const val TRICK_RW_PLAY_LAST = 202
        const val TRICK_RW_SKIP_ALL = 203

        const val INTERRUPT_SKIP = 300
        const val INTERRUPT_RESTART = 301
        const val INTERRUPT_RESUME = 302 // default

        const val AUTO_SEEK_SKIP_ALL = 400
        const val AUTO_SEEK_PLAY_PREROLL = 401
        const val AUTO_SEEK_PLAY_MIDROLL = 402
        const val AUTO_SEEK_PLAY_ALL = 403

        const val REPEAT_ALWAYS_PLAY = 500
        const val REPEAT_PLAY_ONCE = 501 // default
    }
}
