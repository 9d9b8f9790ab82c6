/*
 * Reports where playback began, in the form of reporting data.
 */
package com.ixletor.vstb7.analytics.model

data class PlaybackSource(val type: PlaybackSourceType) : ReportingData {

    companion object PlaybackSourceDataKey {
        const val PLAYBACK_SOURCE = "playback_source"
    }

    /**
     * Holds one entry, "playback_source", set to the enum's string, so SEARCH gives "search".
     */
    override val data: MutableMap<String, Any?> = mutableMapOf<String, Any?>().apply {
        put(PLAYBACK_SOURCE, type.type)
    }
}
