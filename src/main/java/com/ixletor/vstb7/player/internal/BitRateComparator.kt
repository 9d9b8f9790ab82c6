/*
 * Orders track variants by ascending bitRate through compareValues.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.player.model.TrackVariantInfo

internal class BitRateComparator : Comparator<TrackVariantInfo> {
    override fun compare(o1: TrackVariantInfo, o2: TrackVariantInfo): Int =
        compareValues(o1.bitRate, o2.bitRate)
}
