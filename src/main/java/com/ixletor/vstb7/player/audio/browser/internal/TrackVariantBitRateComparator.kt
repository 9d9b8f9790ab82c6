package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.model.TrackVariantInfo

/**
 * A comparator to compare [TrackVariantInfo] based on their bitrate.
 */
internal class TrackVariantBitRateComparator : Comparator<TrackVariantInfo> {

    /**
     * Ascending by bitRate; equal bitrates compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(o1: TrackVariantInfo, o2: TrackVariantInfo): Int = compareValues(o1.bitRate, o2.bitRate)
}
