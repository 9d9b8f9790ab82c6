/*
 * Bridges player callbacks to JavaScript device events, each tagged with the player id so JS can
 * route it, and feeds Conviva reporting. Most callbacks convert their payload with a matching
 * to...JS helper and hand it to sendEvent, which drops the event when the weakly held React
 * context is gone. onStateChange is the only writer of the cached playerContext, and onError reads
 * it, so an ad error is recorded as such only after a state change has seen the AD context.
 * Several overrides just delegate to the default implementation.
 */
package com.ixletor.playback

import android.util.Log
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixletor.QPNxgConvivaReporter
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.MediaPlaylistItemTransitionInfo
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerAction
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.VideoSize
import java.lang.ref.WeakReference

/**
 * Event names passed to emit; JS listeners subscribe by these exact strings, so renaming one
 * breaks delivery.
 */
const val PLAYER_EVENT_STATE_CHANGE = "stateChange"
const val PLAYER_EVENT_PLAYBACK_RECOVERY_STATUS = "playbackRecoveryStatus"
const val PLAYER_EVENT_ERROR = "error"
const val PLAYER_EVENT_PROGRESS_UPDATE = "progressUpdate"
const val PLAYER_EVENT_DID_RECEIVE_STREAMLINE_EVENT = "playerDidReceiveStreamlineEvent"
const val PLAYER_EVENT_DID_FINISH_PLAYING = "playerDidFinishPlaying"
const val PLAYER_EVENT_TRACK_VARIANT_CHANGED = "trackVariantChanged"
const val PLAYER_EVENT_PLAYER_CONTEXT = "playerContext"
const val PLAYER_EVENT_TRACK_AVAILABILITY_CHANGED = "trackAvailabilityChanged"
const val PLAYER_QUEUE_CHANGE = "onPlayerQueueChanged"
const val PLAYER_EVENT_MEDIA_EVENT_TRANSITION = "onMediaItemTransition"
/**
 * Key that sendEvent adds to every emitted map so JS can tell which player an event belongs to.
 */
const val PLAYER_EVENT_UPDATE_PLAYER_ID = "playerID"

/**
 * Key strings from here down are not read by PlayerListener itself.
 */
const val ASYNC_CODEC_PROCESSING = "asyncCodecProcessing"
const val CURRENT_TIME_WINDOW_BUFFER_POSITION_THRESHOLD = "currentWindowBufferedPositionThreshold"
const val INT_RANGE_END_INCLUSIVE = "endInclusive"
const val INT_RANGE_START = "start"
const val LIVE_EDGE_POSITION_THRESHOLD = "liveEdgePositionThreshold"
const val LIVE_STREAM_MONITOR_CONFIG = "liveStreamMonitorConfiguration"
const val MONITOR_TIME_INTERVAL = "monitoringTimeIntervalMs"
const val PE_BACK_BUFFER_DURATION_MS = "preferredBackBufferDurationMs"
const val PE_BLACKOUT_ACTION = "blackoutAction"
const val PE_BLACKOUT_URL = "blackoutUrl"
const val PE_ERROR_PARAM_ERROR_INFO = "error"
const val PE_MAX_BITRATE = "preferredMaxBitrate"
const val PE_MIN_BITRATE = "preferredMinBitrate"
const val PE_PLAYBACK_AUTO_PLAY_ON_LOAD = "autoPlayOnLoad"
const val PE_PLAYBACK_INIT_START_TIME = "initialStartTimeMillis"
const val PE_PLAYBACK_MEDIA_SESSION_PLAYBACK_ACTIONS = "mediaSessionPlaybackActions"
const val PE_PLAYBACK_MONITOR_VFPO = "monitorVFPO"
const val PE_PLAYBACK_PREF_BAND_WIDTH_FRACTION = "preferredBandwidthFraction"
const val PE_PLAYBACK_PREF_BUFFERED_FRACTION_TO_LIVE_EDGE_FOR_QUALITY_INCREASE = "preferredBufferedFractionToLiveEdgeForQualityIncrease"
const val PE_PLAYBACK_PREF_BUFFER_DURATION_AFTER_REBUFFER = "preferredBufferDurationAfterRebufferMs"
const val PE_PLAYBACK_PREF_BUFFER_TIMEOUT = "preferredBufferTimeoutMs"
const val PE_PLAYBACK_PREF_CONNECT_TIMEOUT = "preferredConnectTimeoutMs"
const val PE_PLAYBACK_PREF_FALLBACK_MAX_PLAYBACK_SPEED = "preferredFallbackMaxPlaybackSpeed"
const val PE_PLAYBACK_PREF_FALLBACK_MIN_PLAYBACK_SPEED = "preferredFallbackMinPlaybackSpeed"
const val PE_PLAYBACK_PREF_INIT_BUFFER_DURATION = "preferredInitialBufferDurationMs"
const val PE_PLAYBACK_PREF_INIT_NETWORK_BANDWIDTH = "preferredInitialNetworkBandwidth"
const val PE_PLAYBACK_PREF_MAX_BUFFER_DURATION = "preferredMaxBufferDurationMs"
const val PE_PLAYBACK_PREF_MAX_DURATION_QUALITY_DEC = "preferredMaxDurationForQualityDecreaseMs"
const val PE_PLAYBACK_PREF_MAX_PLAYBACK_RECOVERY_RETRY_COUNT = "preferredMaxPlaybackRecoveryRetryCount"
const val PE_PLAYBACK_PREF_MAX_PLAYBACK_SPEED = "preferredMaxPlaybackSpeed"
const val PE_PLAYBACK_PREF_MIN_BUFFER_DURATION = "preferredMinBufferDurationMs"
const val PE_PLAYBACK_PREF_MIN_DURATION_QUALITY_INC = "preferredMinDurationForQualityIncreaseMs"
const val PE_PLAYBACK_PREF_MIN_DURATION_RETAIN_AFTER_DISCARDS = "preferredMinDurationToRetainAfterDiscardMs"
const val PE_PLAYBACK_PREF_MIN_LIVE_START_POSITION = "preferredMinLiveStartPosition"
const val PE_PLAYBACK_PREF_MIN_LOADABLE_RETRY_COUNT = "preferredMinLoadableRetryCountMs"
const val PE_PLAYBACK_PREF_MIN_PLAYBACK_SPEED = "preferredMinPlaybackSpeed"
const val PE_PLAYBACK_PREF_MONITOR_LIVE_STREAM = "monitorLiveStream"
const val PE_PLAYBACK_PREF_READ_TIMEOUT = "preferredReadTimeoutMs"
const val PE_PLAYBACK_PREF_RECOVERABLE_PLAYBACK_ERRORS = "recoverablePlayerErrors"
const val PE_PLAYBACK_PREF_SEEK_BACK_INC = "preferredSeekBackIncrementMs"
const val PE_PLAYBACK_PREF_SEEK_FORWARD_INC = "preferredSeekForwardIncrementMs"
const val PE_PLAYBACK_PREF_TARGET_LIVE_OFFSET_INCREMENT_ON_REBUFFER = "preferredTargetLiveOffsetIncrementOnRebufferMs"
const val PE_PLAYBACK_PREF_TARGET_LIVE_OFFSET_MS = "preferredTargetLiveOffsetMs"
const val PE_PLAYBACK_TUNNELING_MODE = "tunnelingMode"
const val PE_PLAYBACK_VFPO_MONITORING_RANGE = "vfpoMonitoringRange"
const val PE_PROGRESS_UPDATE_PARAM_CURRENT_POS = "currentPosition"
const val PE_PROGRESS_UPDATE_PARAM_DURATION = "duration"
const val PE_RETAINED_BACK_BUFFER_FROM_KEYFRAME = "preferredRetainBackBufferFromKeyframe"
const val PE_STATE_UPDATE_PARAM_BUFFERING_STATE = "bufferingState"
const val PE_STATE_UPDATE_PARAM_PB_STATE = "playbackState"
const val PE_STATE_UPDATE_PARAM_SEEKING_STATE = "seekingState"
const val PE_STREAM_SUGGESTED_ACTION = "suggestedAction"
const val PE_STREAM_TIMELINE_EVENT = "streamTimelineEvent"
const val PE_STREAM_TIMELINE_METADATA = "streamTimelineMetadata"
const val PE_TRACK_VARIANT_INFO_BIT_RATE = "bitRate"
const val PE_TRACK_VARIANT_INFO_CHANNEL_COUNT = "channelCount"
const val PE_TRACK_VARIANT_INFO_CODECS = "codecs"
const val PE_TRACK_VARIANT_INFO_HEIGHT = "height"
const val PE_TRACK_VARIANT_INFO_ID = "id"
const val PE_TRACK_VARIANT_INFO_ISO_LANGUAGE_CODE = "isoLanguageCode"
const val PE_TRACK_VARIANT_INFO_LANGUAGE_CODE = "languageCode"
const val PE_TRACK_VARIANT_INFO_MIME_TYPE = "mimeType"
const val PE_TRACK_VARIANT_INFO_ROLE = "role"
const val PE_TRACK_VARIANT_INFO_SAMPLE_RATE = "sampleRate"
const val PE_TRACK_VARIANT_INFO_WIDTH = "width"
const val PE_TRACK_VARIANT_INFO__DISPLAY_NAME = "displayName"
const val PE_TRACK_VARIANT_INFO__TYPE = "type"

class PlayerListener(
  reactContext: ReactContext,
  private val playerId: Int
) : Player.Listener {

  /**
   * Last player context seen in onStateChange; null until a state change finds one.
   */
  private var playerContext: PlayerContext? = null
  private val weakContext: WeakReference<ReactContext> = WeakReference(reactContext)
  private val currentContext: ReactContext? get() = weakContext.get()

  /**
   * Adds the player id to the caller's map in place, so every payload carries it.
   */
  private fun sendEvent(context: ReactContext?, eventName: String, params: WritableMap) {
    // A cleared context means the React side is gone; the event is dropped without error.
    context ?: return
    Log.d(NXG_TAG, "sendEvent: >>$eventName<<")
    // append the playerId to the event. Use for proper dispatching in JS.
    params.putInt(PLAYER_EVENT_UPDATE_PLAYER_ID, playerId)
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
  }

  override fun onRawPlayerReady() {
    super.onRawPlayerReady()
  }

  override fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {
    Log.v(NXG_TAG, "variantInfo: $variantInfo")
    sendEvent(currentContext, PLAYER_EVENT_TRACK_VARIANT_CHANGED, toTrackVariantInfoJS(variantInfo))
  }

  override fun onAudioVolumeChanged(volume: Float) {
    super.onAudioVolumeChanged(volume)
  }

  override fun onDeviceAudioVolumeChanged(volume: Int) {
    super.onDeviceAudioVolumeChanged(volume)
  }

  /**
   * The JS error event is sent first. Conviva reporting happens only when a reporter is registered
   * for this player id; without one, the error reaches JS only.
   */
  override fun onError(error: Error) {
    Log.v(NXG_TAG, "error: $error")
    sendEvent(currentContext, PLAYER_EVENT_ERROR, toPlayerErrorJS(error))

    // Conviva error report:
    val activePlayerConvivaReporter = QpNxgPlayerModule.convivaReporterList[playerId]

    if (activePlayerConvivaReporter != null) {
      // Uses the cached context from the last state change, not a fresh lookup, so an error before
      // any state change is never treated as an ad error.
      when (playerContext) {
        PlayerContext.AD -> {
          val activeAdsConvivaReporter = QpNxgPlayerModule.convivaReporterList[playerId]
          activeAdsConvivaReporter?.apply {
            recordAdError(error.getErrorMessage())
          }
        }
        else -> {}
      }

      // Runs for ad errors too, so an ad error is recorded both as an ad error and as a playback
      // error; skipped if getVideoAnalytics returns null.
      QPNxgConvivaReporter.getInstance().getVideoAnalytics()?.reportPlaybackError(error.getErrorMessage())
    }
  }

  override fun onEventReceived(
    streamTimelineEvent: StreamTimelineEvent,
    suggestedAction: Action,
    streamTimelineMetadata: StreamTimelineMetadata?
  ) {
    Log.i(NXG_TAG, streamTimelineEvent.toString())
    sendEvent(
      currentContext,
      PLAYER_EVENT_DID_RECEIVE_STREAMLINE_EVENT,
      toPlayerEventJS(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
    )
  }

  override fun onMediaPlaylistItemTransition(mediaPlaylistItemTransitionInfo: MediaPlaylistItemTransitionInfo) {
    Log.v(NXG_TAG, "media playlist item info $mediaPlaylistItemTransitionInfo")
    // Only the playlist item from the transition info is converted and sent; the rest of the
    // transition info is dropped.
    sendEvent(
      currentContext,
      PLAYER_EVENT_MEDIA_EVENT_TRANSITION,
      toMediaPlaylistItemInfoJS(mediaPlaylistItemTransitionInfo.mediaPlaylistItem)
    )
  }

  override fun onPlaybackRecoveryStatus(recoveryStatus: PlaybackRecoveryStatus) {
    // The default handler runs before the event is emitted.
    super.onPlaybackRecoveryStatus(recoveryStatus)
    Log.v(NXG_TAG, "Player recovery flow status " + recoveryStatus.reportingEventPayload)
    val recoveryStatusJs = toPlaybackRecoveryStatusJS(recoveryStatus)
    sendEvent(currentContext, PLAYER_EVENT_PLAYBACK_RECOVERY_STATUS, recoveryStatusJs)
  }

  override fun onPlayerAction(action: PlayerAction) {
    super.onPlayerAction(action)
  }

  override fun onPlayerQueueChanged() {
    Log.v(NXG_TAG, "queue was modified")
    // Empty payload, so JS receives only the player id key that sendEvent adds.
    sendEvent(currentContext, PLAYER_QUEUE_CHANGE, Arguments.createMap())
  }

  /**
   * Nothing is emitted for the view.
   */
  override fun onPlayerViewAvailable(playerView: FrameLayout) {
  }

  override fun onProgressUpdate(currentTimeInWindowMillis: Long, currentWindowDurationMillis: Long) {
    // This local shadows the cached field and is looked up fresh on every tick. Its name is
    // lowercased, for example AD becomes "ad"; with no context, null is passed.
    val playerContext = QpNxgPlayerModule.getPlayerContext(playerId)
    sendEvent(currentContext, PLAYER_EVENT_PROGRESS_UPDATE, toProgressUpdateJS(
      currentTimeInWindowMillis,
      currentWindowDurationMillis,
      playerContext?.name?.lowercase()
    ))
  }

  override fun onRateChanged(speed: Float, pitch: Float) {
    // Only speed is forwarded, widened to double under the literal "rate" key; pitch is not sent.
    // The event name is a literal rather than one of the constants above.
    val event = Arguments.createMap().also {
      it.putDouble("rate", speed.toDouble())
    }
    sendEvent(currentContext, "playerRateDidChange", event)
    super.onRateChanged(speed, pitch)
  }

  override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
    Log.i(NXG_TAG, "playbackState: " + playbackState.name)
    val stateUpdateJS = toPlaybackStateJS(playbackState, bufferingState, seekingState)

    // JS gets the state event before any Conviva or context handling below.
    sendEvent(currentContext, PLAYER_EVENT_STATE_CHANGE, stateUpdateJS)

    // Metrics are recorded each time a LOADED state arrives, and only when a reporter exists for
    // this id.
    if (playbackState == PlaybackState.LOADED) {
      QpNxgPlayerModule.convivaReporterList[playerId]?.apply {
        convivaRecordMetrics(playerId)
      }
    }

    val newPlayerContext = QpNxgPlayerModule.getPlayerContext(playerId)

    // A context event is sent only on a change. For example, null to CONTENT sends "CONTENT" and
    // CONTENT to AD sends "AD". Going to null clears the field without an event, so a later AD is
    // announced again.
    if (playerContext != newPlayerContext) {
      playerContext = QpNxgPlayerModule.getPlayerContext(playerId)

      playerContext?.let { context ->
        val event = Arguments.createMap().also { it.putString(PLAYER_EVENT_PLAYER_CONTEXT, context.name) }
        sendEvent(currentContext, PLAYER_EVENT_PLAYER_CONTEXT, event)
      }
    }

    // The reporter sees every state change, after the JS events above.
    QpNxgPlayerModule.convivaReporterList[playerId]?.apply {
      onStateChange(playbackState, bufferingState, playerId)
    }
  }

  override fun onStreamEnded() {
    // Payload reuses the event name as its key with the value true.
    val event = Arguments.createMap().also { it.putBoolean(PLAYER_EVENT_DID_FINISH_PLAYING, true) }
    sendEvent(currentContext, PLAYER_EVENT_DID_FINISH_PLAYING, event)
  }

  override fun onTrackAvailabilityChanged() {
    Log.v(NXG_TAG, "trackAvailabilityChanged")
    // Empty payload; JS must query the tracks itself after this signal.
    sendEvent(currentContext, PLAYER_EVENT_TRACK_AVAILABILITY_CHANGED, Arguments.createMap())
  }

  override fun onVideoSizeChanged(size: VideoSize) {
    super.onVideoSizeChanged(size)
  }

}
