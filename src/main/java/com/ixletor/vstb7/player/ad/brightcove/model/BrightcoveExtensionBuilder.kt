/*
 * Collects BrightcoveExtension values step by step, and each setter returns the same builder so
 * calls can be chained. Fields that are never set stay null in the result. Setters take only
 * non-null values, so once a field is set it cannot be cleared back to null.
 */
package com.ixletor.vstb7.player.ad.brightcove.model

class BrightcoveExtensionBuilder {
    private var contentURI: String? = null
    private var contentDurationMs: Double? = null
    private var contentTimelineDurationMs: Double? = null
    private var sessionID: String? = null
    private var thumbnail: Thumbnail? = null

    fun contentURI(contentURI: String): BrightcoveExtensionBuilder {
        this.contentURI = contentURI
        return this
    }

    fun contentDuration(contentDurationMs: Double): BrightcoveExtensionBuilder {
        this.contentDurationMs = contentDurationMs
        return this
    }

    fun contentTimelineDuration(contentTimelineDurationMs: Double): BrightcoveExtensionBuilder {
        this.contentTimelineDurationMs = contentTimelineDurationMs
        return this
    }

    fun sessionID(sessionID: String): BrightcoveExtensionBuilder {
        this.sessionID = sessionID
        return this
    }

    fun thumbnail(thumbnail: Thumbnail): BrightcoveExtensionBuilder {
        this.thumbnail = thumbnail
        return this
    }

    /**
     * Each call makes a new BrightcoveExtension from the current field values, so the builder can
     * be changed and built again without affecting earlier results.
     */
    fun build(): BrightcoveExtension {
        return BrightcoveExtension(
            contentURI = contentURI,
            contentDurationMs = contentDurationMs,
            contentTimelineDurationMs = contentTimelineDurationMs,
            sessionID = sessionID,
            thumbnail = thumbnail
        )
    }
}
