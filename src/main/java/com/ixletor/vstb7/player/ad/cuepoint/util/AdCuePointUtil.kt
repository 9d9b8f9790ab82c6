package com.ixletor.vstb7.player.ad.cuepoint.util

import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.cuepoint.AdCuePoint
import com.ixletor.vstb7.player.ad.cuepoint.toAdBreakInfo
import com.ixletor.vstb7.player.ad.cuepoint.toAdInfo

/**
 * Classifies each cue point by startTimeOffsetMs: 0 is preroll, -1 is postroll, positive is
 * midroll, and other negatives are inferred from the cue point before it. The output index matches
 * the input index.
 */
internal fun computeAdBreakContentTimePositions(adCuePoints: List<AdCuePoint>): MutableList<AdContentTimePosition> {
    val listOfContentTimePositions: MutableList<AdContentTimePosition> = mutableListOf()

    for ((i, adCuePoint) in adCuePoints.withIndex()) {

        // Compute the content time position.
        val contentTimePosition = if (adCuePoint.startTimeOffsetMs == 0.0) {
            AdContentTimePosition.PREROLL
        } else if (adCuePoint.startTimeOffsetMs == -1.0) {
            AdContentTimePosition.POSTROLL
        } else if (adCuePoint.startTimeOffsetMs > 0.0) {
            AdContentTimePosition.MIDROLL
        } else {
            // We don't have the playhead position info with us, so we need to guess
            // based on the previous ad break.
            val previousAdBreak = adCuePoints.getOrNull(i - 1)
            // This branch reads the cue point at i - 1; the first cue point has none and falls
            // through to MIDROLL. A cue point that starts where the previous one ends
            // counts as preroll. For example, a previous cue point at -45000 lasting 15000 ends at
            // -30000.
            if (previousAdBreak != null && (previousAdBreak.startTimeOffsetMs + previousAdBreak.durationMs) == adCuePoint.startTimeOffsetMs) {
                AdContentTimePosition.PREROLL
            } else {
                // In this case, it's better to set it as MIDROLL and have it ignored later on, since we can't
                // properly calculate ad details.
                AdContentTimePosition.MIDROLL
            }
        }

        // Index i always equals the current size, so this appends.
        listOfContentTimePositions.add(i, contentTimePosition)
    }
    return listOfContentTimePositions
}

// --------------------------------------------------------------------------------------
// AD-BREAK INFORMATION
// --------------------------------------------------------------------------------------
internal fun List<AdCuePoint>.toAdBreakInfoGroups(): Map<Double, AdBreakInfo> {
    // Cue points that share a start offset form one break. Insertion order keeps the breaks in
    // first-seen order.
    val adBreakSingleInfo = LinkedHashMap<Double, MutableList<AdBreakInfo>>()
    for (adCuePoint in this) {
        adBreakSingleInfo.getOrPut(adCuePoint.startTimeOffsetMs, { arrayListOf() })
            .add(adCuePoint.toAdBreakInfo())
    }

    // Group the ad-break into 1 ad-break entry, where the first entry is the starting point and the end the total duration
    val adBreakInfoGroup = LinkedHashMap<Double, AdBreakInfo>();
    for (entry in adBreakSingleInfo) {
        val adBreakInfos = entry.value
        val adBreakInfo = adBreakInfos[0];
        // The break duration is the sum of its ads, for example 15000 and 30000 give 45000. Other
        // fields come from the first ad.
        val adBreakTotalDuration = adBreakInfos.sumOf { it.durationMs }

        adBreakInfoGroup[entry.key] = adBreakInfo.copy(
            // Take ad break details from the first ad.
            durationMs = adBreakTotalDuration
        )
    }
    return adBreakInfoGroup
}

internal fun List<AdCuePoint>.toAdBreakInfos(): List<AdBreakInfo> {
    val contentTimePositions = computeAdBreakContentTimePositions(this);
    return this.mapIndexed { index, adCuePoint ->
        return@mapIndexed adCuePoint.toAdBreakInfo(contentTimePositions[index], index)
    }
}

// --------------------------------------------------------------------------------------
// AD INFORMATION
// --------------------------------------------------------------------------------------
// Compute the individual Ad details.
internal fun List<AdCuePoint>.toAdInfoGroups(adBreaksGroup: Map<Double, AdBreakInfo>): Map<Double, List<AdInfo>> { // TODO Return a list instead of Map<Double, List<AdInfo>
    val adCuePointGroup = LinkedHashMap<Double, MutableList<AdCuePoint>>();

    for (adCuePoint in this) {
        adCuePointGroup.getOrPut(adCuePoint.startTimeOffsetMs, { arrayListOf() }).add(adCuePoint)
    }

    val entriesGroup = LinkedHashMap<Double, List<AdInfo>>();
    for ((adBreakTimeOffsetMs, cuePoints) in adCuePointGroup) {
        val adCuePointList = ArrayList<AdInfo>()
        // This is null when adBreaksGroup lacks this offset, and each AdInfo then carries no
        // break.
        val currentAdBreakDetails = adBreaksGroup[adBreakTimeOffsetMs];

        // Each group was created with an add, so index 0 exists. Start times accumulate: a break
        // at 60000 with ads of 15000 and 20000 gives 60000, 75000 and 95000. The final entry, the
        // pod end, is not read below.
        var timeOffsetMs = cuePoints[0].startTimeOffsetMs

        val startTimesList = if (cuePoints.isNullOrEmpty()) {
            listOf(timeOffsetMs)
        } else {
            val result = ArrayList<Double>(cuePoints.size + 1)
            result.add(timeOffsetMs) // The first element is the start time

            for (adMetaData in cuePoints) {
                timeOffsetMs += adMetaData.durationMs

                result.add(timeOffsetMs)
            }

            result
        }

        for ((adPositionInPod, adCuePoint) in cuePoints.withIndex()) {
            // Missing ids become "UNDEFINED". Positions below are 1-based, and a null isSkippable
            // reads as false.
            val adCuePointId = adCuePoint.id ?: "UNDEFINED"

            adCuePointList.add(
                AdInfo(
                    adID = adCuePointId,
                    sequence = adPositionInPod + 1, // TODO Position is 1 indexed, should this be 0 indexed? And we need to be consistent on the `positionOfTheAdInAdPod` everywhere.
                    adStartTimeOffsetMs = startTimesList[adPositionInPod],
                    durationMs = adCuePoint.durationMs,
                    remainingTimeMs = -1.0, // TODO Implement
                    isSkippable = adCuePoint.isSkippable ?: false,
                    skipOffsetMs = adCuePoint.skipOffsetMs,
                    adBreakInfo = currentAdBreakDetails,
                )
            )
        }

        entriesGroup.put(adBreakTimeOffsetMs, adCuePointList)
    }

    return entriesGroup
}

internal fun List<AdCuePoint>.toAdInfos(): List<AdInfo> {
    val adBreakInfos = this.toAdBreakInfos()
    // Each cue point is paired with the ungrouped AdBreakInfo at its own index, not the merged
    // break.
    return this.mapIndexed { index, adCuePoint ->
        return@mapIndexed adCuePoint.toAdInfo(adBreakInfos[index])
    }
}

// --------------------------------------------------------------------------------------
// PREROLL: AD-BREAK INFORMATION
// --------------------------------------------------------------------------------------
internal fun List<AdCuePoint>.toPrerollAdBreakInfos(): List<AdBreakInfo> {
    // Also includes negative offsets judged preroll from the previous cue point.
    return this.toAdBreakInfos().filter { it.contentTimePosition == AdContentTimePosition.PREROLL }
}

// --------------------------------------------------------------------------------------
// PREROLL: AD INFORMATION
// --------------------------------------------------------------------------------------
internal fun List<AdCuePoint>.toPrerollAdInfos(): List<AdInfo> {
    return this.toAdInfos().filter { it.adBreakInfo?.contentTimePosition == AdContentTimePosition.PREROLL }
}
