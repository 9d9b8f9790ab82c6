/*
 * Fluent builder that collects cue point fields through chained setters, each returning the same
 * instance. build() passes all six values positionally to the BrightcoveAdCuePoint constructor.
 */
package com.ixletor.vstb7.player.ad.brightcove.model

internal class BrightcoveAdCuePointBuilder {
    /**
     * Duration and start offset start at -1.0, so build() still succeeds when their setters are
     * never called and leaves -1.0 in those fields.
     */
    private var durationMs = -1.0
    private var startTimeOffsetMs = -1.0
    private var id: String? = null
    private var isSkippable: Boolean? = null
    /**
     * An unset skip offset reaches the cue point as null, not as the data class default of -1.0,
     * because build() supplies every argument explicitly.
     */
    private var skipOffsetMs: Double? = null
    private var companionAd: WebCompanionAd? = null

    fun duration(durationMs: Double): BrightcoveAdCuePointBuilder {
        this.durationMs = durationMs
        return this
    }

    fun startTimeOffset(startTimeOffsetMs: Double): BrightcoveAdCuePointBuilder {
        this.startTimeOffsetMs = startTimeOffsetMs
        return this
    }

    fun id(id: String): BrightcoveAdCuePointBuilder {
        this.id = id
        return this
    }

    fun isSkippable(isSkippable: Boolean): BrightcoveAdCuePointBuilder {
        this.isSkippable = isSkippable
        return this
    }

    fun skipOffset(skipOffsetMs: Double): BrightcoveAdCuePointBuilder {
        this.skipOffsetMs = skipOffsetMs
        return this
    }

    fun companionAd(companionAd: WebCompanionAd): BrightcoveAdCuePointBuilder {
        this.companionAd = companionAd
        return this
    }

    fun build(): BrightcoveAdCuePoint {
        return BrightcoveAdCuePoint(id,  durationMs, startTimeOffsetMs, isSkippable, skipOffsetMs, companionAd)
    }
}
