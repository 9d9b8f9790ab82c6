/*
 * Adapts an ExoPlayer to the MediaPlayer interface. Each property reads the player at the moment
 * it is asked, and several wrap the read in try/catch so they return a fixed fallback instead of
 * throwing. addListener wraps the given PlayerListener in a PlayerListenerAdapter and registers it
 * on the player. remove() detaches that same wrapper on the player's application thread. The
 * wrapper is the only state held, so addListener is expected to come before remove.
 */
package media3

import android.os.Handler
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import logging.Logger2
import pritenix.model.Media
import player.MediaPlayer
import player.PlayerListener
import playback.support.safeDivideInt

class Media3PlayerAdapter(private val exoPlayer: ExoPlayer) : MediaPlayer {
  private var playerListener: PlayerListenerAdapter? = null

  /**
   * Logs the player's identity hash, state name, position and playing flag; any exception from
   * these reads is caught and a plain message is logged instead.
   */
  init {
    try {
      Logger2.instance().log("ExoPlayer (" + Integer.toHexString(exoPlayer.hashCode()) + ") attached with state: " + exoPlayer.playbackState.getStateName() + ", Current position: " + exoPlayer.currentPosition + ", Playing: " + exoPlayer.isPlaying)
    } catch (ex: java.lang.Exception) {
      Logger2.instance().log("Unable to access exoplayer")
    }
  }

  override val contentDuration get() = try {
    exoPlayer.contentDuration
  } catch (_: Exception) {
    0L
  }

  override val name get() = "Media3 ExoPlayer";

  override val volume get() = (exoPlayer.volume * 100).toInt()

  override val isLive get() = exoPlayer.isCurrentMediaItemLive

  override val isPlaying get() = try {
    exoPlayer.isPlaying
  } catch (_: Exception) {
    false
  }

  /**
   * Null when the player has no current item; only the first subtitle configuration's language is
   * reported.
   */
  override val mediaInfo get() = exoPlayer.currentMediaItem?.let { mediaItem ->
    val localConfig = mediaItem.localConfiguration
    Media(
      mediaItem.mediaMetadata.title?.toString(),
      mediaItem.mediaMetadata.subtitle?.toString(),
      localConfig?.uri?.toString(),
      localConfig?.subtitleConfigurations?.firstOrNull()?.language,
      localConfig?.mimeType,
      mediaItem.mediaId
    )
  }

  override val currentMediaItemIndex get() = exoPlayer.currentMediaItemIndex

  override val isPlayWhenReady get() = exoPlayer.playWhenReady

  override val currentPosition get() = try {
    exoPlayer.currentPosition
  } catch (_: Exception) {
    0L
  }

  override fun addListener(listener: PlayerListener) {
    playerListener = PlayerListenerAdapter(listener).also { exoPlayer.addListener(it) }
  }

  override fun getVersion(): String {
    return "0.0.16"
  }
  /**
   * Video format bitrate scaled by 1024 through safeDivideInt; a missing format passes null in.
   */
  override val videoBitrate get() = safeDivideInt(exoPlayer.videoFormat?.bitrate, 1024)
  /**
   * Uses the current position for empty timelines or windows that are not live. For a live window
   * it adds the window start, e.g. position 5000 ms with windowStartTimeMs 60000 gives 65000.0.
   * Any exception yields -1.0.
   */
  override val playheadPosition get() = try {
    exoPlayer.currentTimeline.let { t ->
      if (t.isEmpty) {
        exoPlayer.currentPosition.toDouble()
      } else {
        val window = Timeline.Window()
        exoPlayer.currentTimeline.getWindow(exoPlayer.currentMediaItemIndex, window)
        if (window.isLive()) {
          (exoPlayer.currentPosition + window.windowStartTimeMs).toDouble()
        } else {
          exoPlayer.currentPosition.toDouble()
        }
      }
    }
  } catch (_: Exception) {
    -1.0
  }

  /**
   * Same scaling as videoBitrate, but taken from the audio format.
   */
  override val bitrate get() = safeDivideInt(exoPlayer.audioFormat?.bitrate, 1024)

  override val isMuted get() = exoPlayer.isDeviceMuted

  override val playbackRate get() = try {
    exoPlayer.playbackParameters.speed
  } catch (_: Exception) {
    1f
  }

  override val totalBufferedDuration get() = exoPlayer.totalBufferedDuration

  override fun remove() {
    // Further calls do nothing once the field is cleared. The player takes calls on its own thread
    // only, and the SDK may be cleared from another (the app session's end).
    playerListener?.let { listener ->
      if (exoPlayer.applicationLooper.isCurrentThread) exoPlayer.removeListener(listener)
      else Handler(exoPlayer.applicationLooper).post { exoPlayer.removeListener(listener) }
    }
    playerListener = null
  }


}
