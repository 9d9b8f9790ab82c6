package com.ixletor.vstb7.player.ad.cuepoint

/**
 * Implementations supply one ad break's data. The conversion helpers treat an offset of exactly 0
 * as preroll and exactly -1 as postroll.
 */
public interface AdCuePoint {
    /**
     * ID of the cue point
     */
    public val id: String?

    /**
     * Time offset of the cue point to the start position of the content in milliseconds.
     * Value of -1 is used to specify the position of this cue point at the end of the content (PostRoll).
     */
    public val startTimeOffsetMs: Double

    /**
     * Duration of ad break in milliseconds
     */
    public val durationMs: Double

    /**
     * Optional time offset before the current ad within the break can be skipped.
     */
    public val skipOffsetMs: Double?

    /**
     * Flag indicating whether or not the ad within the break is skippable.
     */
    public val isSkippable: Boolean?
}
