/*
 * Carries one track cue point's details, usable wherever StreamTimelineMetadata is expected.
 */
package com.ixletor.vstb7.player.triton.model

import com.ixletor.vstb7.player.event.StreamTimelineMetadata

/**
 * buildTrackCuePointMetadata leaves a field null when its key is absent; a non-numeric duration
 * throws.
 */
data class TrackCuePointMetadata(
    val trackID: String?,
    val trackDisplayTitle: String?,
    val trackDisplayDurationMs: Long?,
    val trackAlbumName: String?,
    val trackAlbumYear: String?,
    val trackAlbumPublisher: String?,
    val trackArtistName: String?,
    val trackCoverURL: String?
) : StreamTimelineMetadata
