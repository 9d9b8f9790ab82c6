package com.ixletor.vstb7.player.triton.model

import com.ixletor.vstb7.player.triton.internal.sbm.model.StreamSidebandMetadata

/**
 * Constructs an [AdCuePointMetadata] object from a [StreamSidebandMetadata] instance.
 */
internal fun buildAdCuePointMetadata(sbmData: StreamSidebandMetadata): AdCuePointMetadata {
  // cue_title and cue_time_duration are cast to non-null String, so a cue lacking either of
  // them throws. The other keys may be absent.
  return with(sbmData.cuePointParameters) {
    val adId = this["ad_id"] as String?
    val adTitle = this["cue_title"] as String
    val adType = this["ad_type"] as String?
    val adDurationMs = this["cue_time_duration"] as String
    // A non-numeric duration becomes 0L instead of failing. For example, "15000" gives 15000 ms
    // and "abc" gives 0.
    val timelineDuration = adDurationMs.toLongOrNull()
    val adVastContent = this["ad_vast"] as String?
    val adVastURL = this["ad_vast_url"] as String?
    AdCuePointMetadata(
      adId,
      adType,
      adTitle,
      timelineDuration ?: 0L,
      adVastContent,
      adVastURL
    )
  }
}

/**
 * Constructs a [SweeperCuePointMetadata] object from a [StreamSidebandMetadata] instance.
 */
internal fun buildSweeperCuePointMetadata(ssm: StreamSidebandMetadata): SweeperCuePointMetadata {
  return with(ssm.cuePointParameters) {
    // Here a missing or non-numeric cue_time_duration throws. An unrecognised or missing
    // sweeper_type yields null.
    SweeperCuePointMetadata(
      sweeperID = this["sweeper_id"] as String?,
      sweeperTitle = this["cue_title"] as String,
      sweeperDurationMs = (this["cue_time_duration"] as String).toLong(),
      sweeperType = when (this["sweeper_type"] as String?) {
        "stationid" -> SweeperType.STATION_ID
        "sweeper" -> SweeperType.SWEEPER
        "bumper" -> SweeperType.BUMPER
        "jingle" -> SweeperType.JINGLE
        "liner" -> SweeperType.LINER
        "promo" -> SweeperType.PROMO
        else -> null
      }
    )
  }
}

/**
 * Constructs a [TrackCuePointMetadata] object from a [StreamSidebandMetadata] instance.
 */
internal fun buildTrackCuePointMetadata(ssm: StreamSidebandMetadata): TrackCuePointMetadata {
  return with(ssm.cuePointParameters) {
    // Any key may be absent, but a cue_time_duration that is present and non-numeric still throws
    // in toLong().
    TrackCuePointMetadata(
      trackID = this["track_id"] as String?,
      trackDisplayTitle = this["cue_title"] as String?,
      trackDisplayDurationMs = (this["cue_time_duration"] as String?)?.toLong(),
      trackAlbumName = this["track_album_name"] as String?,
      trackAlbumYear = this["track_album_year"] as String?,
      trackAlbumPublisher = this["track_album_publisher"] as String?,
      trackArtistName = this["track_artist_name"] as String?,
      trackCoverURL = this["track_cover_url"] as String?
    )
  }
}
