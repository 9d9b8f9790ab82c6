/*
 * Bundles the media identity, stream URI with media and DRM types, timing strings, bookmark,
 * analytics and episode details of one cast request into read-only properties.
 */
package com.ixletor

import com.ixletor.vstb7.bookmarks.model.EpisodeBookmarkRecord
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlaybackMode

/**
 * Only initialPlaybackPositionMs (0), urlParameters, metadata and bookmarkData have defaults;
 * every other nullable parameter must still be passed, even as null.
 */
class CastAuthConfig(
    val mediaId: String,
    val title: String,
    val consumptionType: String,
    val catalogType: String,
    val uri: String,
    val mediaType: MediaType,
    val drmType: DrmType,
    val headers: HashMap<String, String>?,
    val playbackMode: PlaybackMode?,
    val eventId: String?,
    val startTime: String?,
    val endTime: String?,
    val initialPlaybackPositionMs: Long = 0L,
    val urlParameters: HashMap<String, String>? = null,
    val metadata: Map<String, Any>? = null,
    val bookmarkData: EpisodeBookmarkRecord? = null,
    val flAnalyticsData: HashMap<String, String>?,
    val videoAnalyticsData: HashMap<String, String>?,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val seriesTitle: String?,
    val subtitle: String?,
    val metadataMediaType: String?
)
