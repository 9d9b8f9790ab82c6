package com.ixletor.vstb7.bookmarks

import com.ixletor.vstb7.bookmarks.model.BookmarksPutRecord
import com.ixletor.vstb7.bookmarks.model.Mode
import com.ixletor.vstb7.player.ComposablePlayer

/**
 * Pairs one ComposablePlayer with one asset's bookmark settings. The factory builds it from the
 * player plus either an authorizer or a custom BookmarksService.
 */
interface BookmarksManager {
    val bookmarksConfiguration: BookmarksConfiguration
    val player: ComposablePlayer

    /**
     * Only assetID and bookmarksEndPointURL are required; every other field may stay null or use
     * its default. The sync interval defaults to 10_000 ms, which is 10 seconds. Because this is a
     * data class, copy() can change one field, such as assetID, and keep the rest.
     */
    data class BookmarksConfiguration(
        /**
         * The assetId. An identifier for the asset
         * for which the bookmark is added.
         */
        val assetID: String,
        /**
         * The bookmark endpoint URL to the bookmark servers.
         * Used with the PlatformAuthorizer to authenticate/authorize the user's access.
         */
        val bookmarksEndPointURL: String,
        /**
         * How often the bookmark is synced with the servers. Defaults
         * to 10 seconds.
         */
        val bookmarkSyncIntervalMs: Long = DEFAULT_BOOKMARK_SYNC_INTERVAL_MILLIS,
        /**
         * In a bookmark, are we deleting the asset which is in playback or not.
         */
        val bookmarkDeleteThreshold: Float? = null,
        /**
         * The delete threshold given as a playback position in milliseconds.
         */
        val bookmarkDeleteThresholdPositionMs: Long? = null,
        /**
         * The seasonId. An identifier for the season asset for which the bookmark is added.
         */
        val seasonId: String? = null,
        /**
         * The episodeId. An identifier for the episode asset for which the bookmark is being added.
         */
        val episodeId: String? = null,
        /**
         * The season number. The season number for which the bookmark is added (applicable if bookmark is
         * being added for a tv show).
         */
        val seasonNumber: Int? = null,
        /**
         * The episode number. The episode number for which the bookmark is being added.(applicable if this
         * asset is a variant asset of an episode)
         */
        val episodeNumber: Int? = null,
        /**
         * The music id. An identifier for the music asset for which the bookmark is being added.
         */
        val musicId: String? = null,
        /**
         * The operating mode of bookmark operation (normal/catchup/timeShift)
         */
        val mode: Mode? = null,
        /**
         * The metadata about the next episode to be played.
         */
        val nextEpisodeDetails: BookmarksPutRecord? = null,
        /**
         * The contentType (VOD/CATCHUP/TIMESHIFT).
         */
        val contentType: String? = null,
    )
}
