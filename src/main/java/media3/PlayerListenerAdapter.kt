package media3

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import player.PlayerListener
import player.stateForCode
import player.TrackInfo

/**
 * Forwards Media3 callbacks to a PlayerListener, turning Media3 types into plain values. Each
 * override calls super before forwarding.
 */
class PlayerListenerAdapter(private val playerListener: PlayerListener) :
  Player.Listener {

  override fun onIsLoadingChanged(isLoading: Boolean) {
    super.onIsLoadingChanged(isLoading)
    playerListener.onIsLoadingChanged(isLoading)
  }

  /**
   * Called when a new media item is set in the player.
   *
   * @param mediaItem The new media item.
   * @param reason The reason for the media item change.
   */
  override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
    super.onMediaItemTransition(mediaItem, reason)
    // Every transition is reported as ready, whatever the reason, including repeats and playlist
    // advances.
    playerListener.onPlaybackReady()
  }


  /**
   * Called when the Play Pause state changed.
   *
   * @param playWhenReady The new PlayWhenReady state.
   * @param playWhenReadyChangeReason The reason for the PlayWhenReady change.
   */
  override fun onPlayWhenReadyChanged(
    playWhenReady: Boolean,
    playWhenReadyChangeReason: Int
  ) {
    super.onPlayWhenReadyChanged(playWhenReady, playWhenReadyChangeReason)
    // Both values are passed on unchanged as Media3 ints.
    playerListener.onPlayWhenReadyChanged(playWhenReady, playWhenReadyChangeReason)
  }


  /**
   * Called when the playback parameters have changed.
   *
   * @param playbackParameters The new playback parameters.
   */
  override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    super.onPlaybackParametersChanged(playbackParameters)
    // Only speed is forwarded, so a pitch-only change still sends the unchanged speed.
    playerListener.onPlaybackRateChanged(playbackParameters.speed)
  }

  /**
   * Called when the playback state has changed.
   *
   * @param state The new playback state.
   */
  override fun onPlaybackStateChanged(@Player.State state: Int) {
    super.onPlaybackStateChanged(state)
    // Media3 state ints are translated into the listener's own state type.
    playerListener.onStateChanged(
      stateForCode(state)
    )
  }

  /**
   * Called when a player error occurs.
   *
   * @param error The player error.
   */
  override fun onPlayerError(error: PlaybackException) {
    super.onPlayerError(error)
    // message may be null; errorCode is the Media3 PlaybackException code.
    playerListener.onError(error.errorCode, error.message)
  }

  override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
    super.onPositionDiscontinuity(oldPosition, newPosition, reason)
    // Only seeks are forwarded; automatic transitions and other discontinuities are dropped.
    if (reason == Player.DISCONTINUITY_REASON_SEEK) {
      playerListener.onSeek(oldPosition.positionMs, newPosition.positionMs)
    }
  }

  /**
   * Called when the repeat mode has changed.
   *
   * @param repeatMode The new repeat mode.
   */
  override fun onRepeatModeChanged(@Player.RepeatMode repeatMode: Int) {
    super.onRepeatModeChanged(repeatMode)
    // REPEAT_MODE_OFF is the only mode reported as not looping.
    playerListener.onLoopModeChanged(
      repeatMode == Player.REPEAT_MODE_ALL || repeatMode == Player.REPEAT_MODE_ONE
    )
  }

  /**
   * Called when the size of the surface associated with the player has changed.
   *
   * @param width The new width of the surface.
   * @param height The new height of the surface.
   */
  override fun onSurfaceSizeChanged(width: Int, height: Int) {
    super.onSurfaceSizeChanged(width, height)
    playerListener.onTrackSwitch(height, width)
  }

  /**
   * Called when the timeline or media item has changed.
   *
   * @param timeline The new timeline.
   * @param reason The reason for the timeline change.
   */
  override fun onTimelineChanged(
    timeline: Timeline,
    reason: Int
  ) {
    super.onTimelineChanged(timeline, reason)
    // True only for source updates such as a live manifest refresh; playlist changes send false.
    playerListener.onLiveStatusChanged(
      reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE
    )
  }

  /**
   * Called when the tracks have changed. It provides information about the available tracks.
   *
   * @param tracks The available tracks.
   */
  override fun onTracksChanged(tracks: Tracks) {
    super.onTracksChanged(tracks)
    // An index with no group sends no callback.
    tracks.groups.getOrNull(this.playerListener.currentMediaItemIndex)?.let { group ->
      val trackInfo = mutableListOf<TrackInfo>()
      for (i in 0 until group.length) {
        val format = group.getTrackFormat(i)
        // Tracks with unknown bitrate, which Media3 reports as -1, are skipped.
        if (format.bitrate > 0) {
          // Bitrate is divided by 1024, e.g. 2000000 bits per second becomes 1953.
          trackInfo.add(
            TrackInfo(
              bitrate = format.bitrate / 1024,
              height = format.height,
              width = format.width
            )
          )
        }
      }
      // An empty list is never sent, so listeners only receive groups that have bitrates.
      if (trackInfo.isNotEmpty()) {
        playerListener.onTracksChanged(trackInfo)
      }
    }

  }

  /**
   * Called when the video size has changed.
   *
   * @param videoSize The new video size.
   */
  override fun onVideoSizeChanged(videoSize: VideoSize) {
    super.onVideoSizeChanged(videoSize)
    playerListener.onVideoSizeChanged(videoSize.width, videoSize.height)
  }

  /**
   * Called when the volume of the player has changed.
   *
   * @param volume The new volume of the player.
   */
  override fun onVolumeChanged(volume: Float) {
    super.onVolumeChanged(volume)
    playerListener.onBufferingProgress((volume * 100).toInt(), volume == 0f)
  }
}
