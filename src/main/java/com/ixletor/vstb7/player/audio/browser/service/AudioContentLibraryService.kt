/*
 * Runs a media3 library session around one ExoPlayer for audio and sends playback diagnostics to
 * every connected controller. onCreate builds the player with an analytics collector that feeds a
 * PlaybackStatsListener, attaches an EventLogger subclass and gets the session callback from the
 * subclass. It then registers an in-process ad broadcast receiver around that callback and builds
 * the session, and onDestroy releases the player and session and unregisters the receiver. Player
 * analytics events update two snapshots, streamInformation and networkInformation, by copying them
 * with changed fields, then send the whole snapshot as a custom command named after the matching
 * action constant. Subclasses supply the session callback and may supply a session activity.
 */
package com.ixletor.vstb7.player.audio.browser.service

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.Format
import androidx.media3.common.util.Clock
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.analytics.PlaybackStats
import androidx.media3.exoplayer.analytics.PlaybackStatsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand

import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.audio.browser.notification.PlayerAdEventObserver
import com.ixletor.vstb7.player.info.playback.BufferedRange
import com.ixletor.vstb7.player.info.playback.CodecType
import com.ixletor.vstb7.player.info.playback.DecoderInfo
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.VideoResolution
import com.ixletor.vstb7.player.internal.exo.util.getMediaSourceFactory
import com.ixletor.vstb7.player.internal.exo.util.droppedToKeyframeCount
import com.ixletor.vstb7.player.internal.exo.util.videoFrameProcessingOffsetAverage
import com.ixletor.vstb7.player.internal.exo.util.isSoftwareCodec
import com.ixletor.vstb7.player.internal.exo.util.isSoftwareCodecV29

import java.util.concurrent.TimeUnit

/**
 * Service for handling audio content for the application.
 *
 * ## Purpose
 * This class implements a media library service for audio content. It manages audio playback
 * sessions, listens to playback events, and forwards stream and network information to
 * connected controllers.
 *
 * ## Features
 * - Initializes and manages an ExoPlayer instance for audio playback.
 * - Allows setting a single-top activity as the session activity.
 * - Tracks playback statistics and exposes stream/network metadata.
 * - Ensures proper lifecycle management of the player and session.
 *
 * ## Architecture
 * - Extends `MediaLibraryService` to provide media session capabilities.
 * - Uses `AudioContentMediaSessionCallback` for handling player interactions.
 * - Uses `PlaybackStatsEventListener` and `AnalyticsStatsListener` to monitor playback.
 *
 * ## Lifecycle Management
 * - Initializes the `ExoPlayer` instance and adds listeners in `onCreate`.
 * - Releases player resources and session in `onDestroy`.
 * - Stops playback when the task is removed.
 * - Registers an ad-event observer together with the session and unregisters it in `onDestroy`.
 *
 */

abstract class AudioContentLibraryService : MediaLibraryService() {

    companion object {
        const val PLAYER_MEDIA_CONTENT_TYPE_ACTION = "PLAYER_MEDIA_CONTENT_TYPE_ACTION"
        const val PLAYER_NOTIFICATION_PROPERTIES_ACTION = "PLAYER_NOTIFICATION_PROPERTIES_ACTION"
        /**
         * Used both as the custom command action and as the Bundle key that holds the
         * StreamInformation parcelable, so controllers read the payload under the same string.
         */
        const val STREAM_INFO_CHANGED_ACTION = "STREAM_INFO_CHANGED"
        /**
         * Used as both the command action and the Bundle key for the NetworkInformation
         * parcelable, in onBandwidthEstimate and onLoadCompleted.
         */
        const val NETWORK_INFO_CHANGED_ACTION = "NETWORK_INFO_CHANGED"

        /**
         * Milliseconds in one hour; dividing a play time in ms by it gives hours, so 7,200,000 ms
         * becomes 2.0.
         */
        private const val HR_TO_MS_CONVERSION_FACTOR = 3600000
        /**
         * Turns byte counts into bits for the observed bitrate in onLoadCompleted.
         */
        private const val BITS_IN_BYTE = 8
    }

    /**
     * Assigned once in initializeSessionAndPlayer. onGetSession and every analytics handler read
     * it directly, so they need onCreate to have finished, while releaseSessionAndPlayer and
     * stopPlayer check isInitialized first.
     */
    private lateinit var mediaLibrarySession: MediaLibraryService.MediaLibrarySession
    /**
     * Created by the subclass through createLibrarySessionCallback; the same instance is handed to
     * both the session builder and the ad-event observer.
     */
    private lateinit var mediaSessionCallback: AudioContentMediaSessionCallback

    /**
     * Receiver that listens to ad event broadcasts. Registered in [initializeSessionAndPlayer]
     * and unregistered in [unregisterPlayerAdEventObserver].
     * Kept as a field so the listener can be removed from [LocalBroadcastManager].
     */
    private var adEventObserver: PlayerAdEventObserver? = null

    /**
     * Listens to playback stats updates and creates session level playback metrics.
     */
    private val exoPlayerPlaybackStatsListener = PlaybackStatsListener(
        false, PlaybackStatsEventListener()
    )

    /**
     * Holds information about the current active stream
     */
    private var streamInformation: StreamInformation = StreamInformation()

    /**
     * Holds information about the network
     */
    private var networkInformation: NetworkInformation = NetworkInformation()

    /**
     * Returns the currently active activity [PendingIntent].
     *
     * The activity should have "android:launchMode" defined as "singleTop".
     *
     * When not null, this [PendingIntent] is set as the session activity.
     */
    open fun getSingleTopActivity(): PendingIntent? {
        // With the default null, initializeSessionAndPlayer sets no session activity, because it
        // only calls setSessionActivity for a non-null intent.
        return null
    }

    /**
     * The [androidx.media3.session.MediaLibraryService.MediaLibrarySession.Callback] that integrates [AudioContentLibraryService] with the player (ExoPlayer) instance for an audio session.
     */
    abstract fun createLibrarySessionCallback(): AudioContentMediaSessionCallback

    /**
     * Returns the activity information [PendingIntent] for the last backstacked activity.
     * Applications can override this to handle a specific activity using the backstack.
     */
    open fun getBackStackedActivity(): PendingIntent? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Session and player exist before the service can answer onGetSession; the listener set
        // next is removed again by clearListener in releaseSessionAndPlayer.
        initializeSessionAndPlayer()
        setListener(NotificationPermissionListener())
    }

    override fun onDestroy() {
        // Runs before super.onDestroy. Both helpers tolerate a partly finished onCreate, since one
        // checks isInitialized and the other checks for a null observer.
        releaseSessionAndPlayer()
        unregisterPlayerAdEventObserver()
        super.onDestroy()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibraryService.MediaLibrarySession {
        // Every controller gets the same session; reading it before onCreate assigned it throws
        // UninitializedPropertyAccessException.
        return mediaLibrarySession
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        audioMediaLibraryServiceLogger.trace { "On Task Removed" }
        // Only stops playback; the player and session stay alive until onDestroy releases them.
        stopPlayer()
    }

    override fun onUpdateNotification(session: MediaSession, startInForegroundRequired: Boolean) {
        // Hands the notification update to the base service unchanged.
        super.onUpdateNotification(session, startInForegroundRequired)
    }

    private fun initializeSessionAndPlayer() {
        // Building the collector here lets the PlaybackStatsListener be added to it before the
        // player exists, so the stats listener sees the player's events from the start.
        val clock = Clock.DEFAULT
        val ownedStatsCollector = DefaultAnalyticsCollector(clock)
        ownedStatsCollector.addListener(exoPlayerPlaybackStatsListener)
        // Passing true to setAudioAttributes makes the player manage audio focus, and handling
        // audio becoming noisy pauses playback when output is about to move to the speaker, such
        // as when headphones are unplugged.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .setHandleAudioBecomingNoisy(true)
            .setAnalyticsCollector(ownedStatsCollector)
            .setMediaSourceFactory(getMediaSourceFactory(this))
            .build()
        // Added to the player directly, alongside the collector's stats listener; its handlers
        // read mediaLibrarySession, which is only assigned further down in this method.
        player.addAnalyticsListener(AnalyticsStatsListener())
        // The callback must exist before the ad observer and the session builder, since both
        // receive this same instance.
        mediaSessionCallback = createLibrarySessionCallback()

        // Register the ad-event observer with the session callback.
        registerPlayerAdEventObserver(mediaSessionCallback)

        val mediaLibrarySessionBuilder = MediaLibraryService.MediaLibrarySession.Builder(
            this, player, mediaSessionCallback
        )
        val singleTopPendingIntent: PendingIntent? = getSingleTopActivity()
        // A null intent leaves the builder's default session activity in place.
        singleTopPendingIntent?.let { mediaLibrarySessionBuilder.setSessionActivity(it) }
        mediaLibrarySession = mediaLibrarySessionBuilder.build()

        //Always reserve space in the controls for the previous button and next button
        mediaLibrarySession.setSessionExtras(
            bundleOf(
                "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS" to true,
                "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT" to true
            )
        )
    }

    /**
     * Subscribes the observer to four ad tracking event types through LocalBroadcastManager, so it
     * only receives broadcasts sent within this app's process. The instance is kept in
     * adEventObserver so unregisterPlayerAdEventObserver can remove that same receiver.
     */
    private fun registerPlayerAdEventObserver(mediaSessionCallback: AudioContentMediaSessionCallback) {
        val adEventObserver = PlayerAdEventObserver(mediaSessionCallback)
        this.adEventObserver = adEventObserver
        val intentFilter = IntentFilter()
        intentFilter.addAction(AdTrackingEvent.AD_BREAK_STARTED_EVENT.eventType)
        intentFilter.addAction(AdTrackingEvent.AD_BREAK_ENDED_EVENT.eventType)
        intentFilter.addAction(AdTrackingEvent.AD_STARTED_EVENT.eventType)
        intentFilter.addAction(AdTrackingEvent.AD_ENDED_EVENT.eventType)
        LocalBroadcastManager.getInstance(this).registerReceiver(adEventObserver, intentFilter)
    }

    private fun releaseSessionAndPlayer() {
        // The guard lets onDestroy run even when the session was never assigned.
        if (::mediaLibrarySession.isInitialized) {
            audioMediaLibraryServiceLogger.trace { "Release Player" }
            val player = mediaLibrarySession.player
            // The player is stopped and released here because releasing the session does not
            // release its player; the service listener is cleared before the session itself is
            // released.
            player.stop()
            player.release()
            clearListener()
            mediaLibrarySession.release()
        }
    }

    private fun stopPlayer() {
        // Same guard as releaseSessionAndPlayer, so a task removal before the session exists does
        // nothing.
        if (::mediaLibrarySession.isInitialized) {
            audioMediaLibraryServiceLogger.trace { "Stop Player" }
            val player = mediaLibrarySession.player
            player.stop()
        }
    }

    private fun unregisterPlayerAdEventObserver() {
        // Null when registration never ran, in which case nothing is removed; the field keeps its
        // value afterwards.
        adEventObserver?.let { observer ->
            LocalBroadcastManager.getInstance(this).unregisterReceiver(observer)
        }
    }

    /**
     * Called when media3 is not allowed to start the service in the foreground; on API 33 and
     * above it checks the POST_NOTIFICATIONS permission.
     */
    private inner class NotificationPermissionListener : MediaSessionService.Listener {
        override fun onForegroundServiceStartNotAllowedException() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this@AudioContentLibraryService.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
            }
        }
    }

    /**
     * Derives two rates from playbackStats, then broadcasts the updated stream information.
     * Example: totalDuration 1,800,000 ms is 0.5 h; with totalRebufferCount at 3, rebufferPerHour is
     * 6.0.
     */
    private fun handlePlaybackStatsReady(playbackStats: PlaybackStats) {
        // Hours come from the play time in the stats passed in, not from the combined stats used
        // for the totals below.
        val totalDuration: Double = playbackStats.totalPlayTimeMs.toDouble()
        val totalDurationInHours: Double = totalDuration / HR_TO_MS_CONVERSION_FACTOR
        var rebufferRatio = 0.0
        var rebufferPerHour = 0.0
        // When totalRebufferCount is 0, both rebufferRatio and rebufferPerHour stay at 0.0.
        if (playbackStats.totalRebufferCount > 0) {
            // Rebuffer time over play time: 9,000 ms of rebuffering in 1,800,000 ms of play gives
            // 0.005. A zero play time with rebuffers divides a Double by zero, which gives
            // Infinity or NaN rather than an exception.
            rebufferRatio = playbackStats.totalRebufferTimeMs / totalDuration
            rebufferPerHour =
                playbackStats.totalRebufferCount / totalDurationInHours
        }
        // Only the two rates come from the playbackStats argument. Every other field is read from
        // exoPlayerPlaybackStatsListener.combinedPlaybackStats.
        streamInformation = streamInformation.copy(
            numberOfStalls = exoPlayerPlaybackStatsListener.combinedPlaybackStats.totalRebufferCount,
            totalStallTimeMs = exoPlayerPlaybackStatsListener.combinedPlaybackStats.totalRebufferTimeMs,
            totalWaitTimeMs = exoPlayerPlaybackStatsListener.combinedPlaybackStats.totalWaitTimeMs,
            totalPlayTimeMs = exoPlayerPlaybackStatsListener.combinedPlaybackStats.totalPlayTimeMs,
            stallRate = rebufferPerHour,
            stallWaitRatio = rebufferRatio
        )
        val bundle = Bundle()
        bundle.putParcelable(STREAM_INFO_CHANGED_ACTION, streamInformation)
        val sessionCommand = SessionCommand(STREAM_INFO_CHANGED_ACTION, bundle)
        // The bundle is passed both as the command's extras and as its arguments. With no
        // connected controllers nothing is sent, but streamInformation still keeps the update for
        // later events.
        mediaLibrarySession.connectedControllers
            .forEach { mediaLibrarySession.sendCustomCommand(it, sessionCommand, bundle) }
    }

    /**
     * Receives the stats that PlaybackStatsListener reports for a finished playback session and
     * hands them to handlePlaybackStatsReady.
     */
    private inner class PlaybackStatsEventListener : PlaybackStatsListener.Callback {
        override fun onPlaybackStatsReady(
            eventTime: AnalyticsListener.EventTime,
            playbackStats: PlaybackStats
        ) {
            audioMediaLibraryServiceLogger.trace { "Playback Stats Ready: $playbackStats" }
            this@AudioContentLibraryService.handlePlaybackStatsReady(playbackStats)
        }
    }

    /**
     * Extends EventLogger with a fixed tag, so events not overridden here keep EventLogger's
     * logging; the overrides below do not call super, so EventLogger does not log those events.
     */
    private inner class AnalyticsStatsListener : EventLogger("AUDIO_MEDIA_LIBRARY_SERVICE") {
        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializationDurationMs: Long,
            initializedTimestampMs: Long
        ) {
            // Audio decoders are classified with isSoftwareCodec on every API level, unlike the
            // video path, which switches helper at API 29.
            val isSoftwareDecoder = if (isSoftwareCodec(decoderName)) {
                CodecType.SOFTWARE
            } else {
                CodecType.HARDWARE
            }
            // Only the audio decoder info changes; every other field carries over from earlier
            // events.
            streamInformation = streamInformation.copy(
                audioDecoderInfo = DecoderInfo(
                    codecType = isSoftwareDecoder, codecName = decoderName
                )
            )
            audioMediaLibraryServiceLogger.trace { "Audio Decoder Initialized - Stream Information: $streamInformation" }
            val bundle = Bundle()
            bundle.putParcelable(STREAM_INFO_CHANGED_ACTION, streamInformation)
            val sessionCommand = SessionCommand(STREAM_INFO_CHANGED_ACTION, bundle)
            // Each controller gets the full snapshot, not just the decoder change.
            mediaLibrarySession.connectedControllers
                .forEach { mediaLibrarySession.sendCustomCommand(it, sessionCommand, bundle) }
        }

        override fun onAudioInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?
        ) {
            val playerlObj = mediaLibrarySession.player
            // The cast holds because initializeSessionAndPlayer builds the session around an
            // ExoPlayer; a session holding another Player type would throw ClassCastException
            // here.
            val exoPlayer = playerlObj as ExoPlayer
            // The new format itself is not stored; only the player's dropped-to-keyframe count is
            // refreshed.
            val droppedToKeyframeCount = exoPlayer.droppedToKeyframeCount
            streamInformation = streamInformation.copy(
                droppedToKeyframeCount = droppedToKeyframeCount
            )
            audioMediaLibraryServiceLogger.trace { "Audio Input Format Changed - Stream Information: $streamInformation" }
            val bundle = Bundle()
            bundle.putParcelable(STREAM_INFO_CHANGED_ACTION, streamInformation)
            val sessionCommand = SessionCommand(STREAM_INFO_CHANGED_ACTION, bundle)
            mediaLibrarySession.connectedControllers
                .forEach { mediaLibrarySession.sendCustomCommand(it, sessionCommand, bundle) }
        }

        /**
         * bitrateEstimate is stored as the bandwidth estimate, and observedBandwidth is recomputed from
         * the bytes and time.
         */
        override fun onBandwidthEstimate(
            eventTime: AnalyticsListener.EventTime,
            totalLoadTimeMs: Int,
            totalBytesLoaded: Long,
            bitrateEstimate: Long
        ) {
            // Milliseconds are truncated to whole seconds, so any load under 1000 ms reports a
            // observedBandwidth of 0 instead of dividing by zero. Example: 750,000 bytes over 3,500 ms
            // gives 3 s, so 6,000,000 bits / 3 = 2,000,000.
            val totalLoadTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(totalLoadTimeMs.toLong())
            val calculatedBitRate =
                if (totalLoadTimeSeconds == 0L) 0 else (totalBytesLoaded * 8 / totalLoadTimeSeconds).toInt()
            // bandwidthEstimate is taken straight from the event and does not depend on the
            // truncated value computed above.
            networkInformation = networkInformation.copy(
                bandwidthEstimate = bitrateEstimate, observedBandwidth = calculatedBitRate
            )
            audioMediaLibraryServiceLogger.trace { "Bandwidth Estimate - Network Information: $networkInformation" }
            val bundle = Bundle()
            bundle.putParcelable(NETWORK_INFO_CHANGED_ACTION, networkInformation)
            val sessionCommand = SessionCommand(NETWORK_INFO_CHANGED_ACTION, bundle)
            mediaLibrarySession.connectedControllers
                .forEach { mediaLibrarySession.sendCustomCommand(it, sessionCommand, bundle) }
        }

        /**
         * droppedFrames is stored in both droppedDecodedFrameCount and droppedDisplayableFrameCount.
         */
        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime,
            droppedFrames: Int,
            elapsedMs: Long
        ) {
            val playerlObj = mediaLibrarySession.player
            val exoPlayer = playerlObj as ExoPlayer
            val videoFrameProcessingOffsetAverageUs = exoPlayer.videoFrameProcessingOffsetAverage
            val droppedToKeyframeCount = exoPlayer.droppedToKeyframeCount
            // droppedFrames counts frames dropped since the previous report, so each event
            // replaces both counts instead of adding to them.
            streamInformation = streamInformation.copy(
                droppedDecodedFrameCount = droppedFrames,
                droppedDisplayableFrameCount = droppedFrames,
                videoFrameProcessingOffsetAverage = videoFrameProcessingOffsetAverageUs,
                droppedToKeyframeCount = droppedToKeyframeCount
            )
            val bundle = Bundle()
            bundle.putParcelable(STREAM_INFO_CHANGED_ACTION, streamInformation)
            val sessionCommand = SessionCommand(STREAM_INFO_CHANGED_ACTION, bundle)
            mediaLibrarySession.connectedControllers
                .forEach { mediaLibrarySession.sendCustomCommand(it, sessionCommand, bundle) }
        }

        override fun onLoadCompleted(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData
        ) {
            val playerlObj = mediaLibrarySession.player
            val exoPlayer = playerlObj as ExoPlayer
            val videoFrameProcessingOffsetAverageUs = exoPlayer.videoFrameProcessingOffsetAverage
            val droppedToKeyframeCount = exoPlayer.droppedToKeyframeCount
            // bufferedRange reflects the player's current and buffered positions when the load
            // completes, not the range of the chunk just loaded.
            streamInformation = streamInformation.copy(
                bufferedRange = getBufferedRange(),
                videoFrameProcessingOffsetAverage = videoFrameProcessingOffsetAverageUs,
                droppedToKeyframeCount = droppedToKeyframeCount
            )
            audioMediaLibraryServiceLogger.trace { "Load Completed - Stream Information: $streamInformation" }
            var bundle = Bundle()
            bundle.putParcelable(STREAM_INFO_CHANGED_ACTION, streamInformation)
            var sessionCommand = SessionCommand(STREAM_INFO_CHANGED_ACTION, bundle)
            // Stream information goes out first; network information follows as a second command
            // with a fresh bundle and command, so each carries only its own payload.
            mediaLibrarySession.connectedControllers
                .forEach { mediaLibrarySession.sendCustomCommand(it, sessionCommand, bundle) }
            // Same whole-second truncation as onBandwidthEstimate: 1,000,000 bytes in 2,400 ms
            // counts as 2 s, giving 8,000,000 bits / 2 = 4,000,000; loads under 1,000 ms report 0.
            val loadTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(loadEventInfo.loadDurationMs)
            val calculatedBitRate =
                if (loadTimeSeconds == 0L) 0 else (loadEventInfo.bytesLoaded * BITS_IN_BYTE / loadTimeSeconds).toInt()
            // The estimate here is read from the process-wide DefaultBandwidthMeter singleton
            // instead of being passed in by the event.
            val networkAvailableBandwidthMeter =
                DefaultBandwidthMeter.getSingletonInstance(this@AudioContentLibraryService)
            // The copy below also records the request URI, bytes and durations from loadEventInfo;
            // trackType is kept as the text of its Int constant, so an audio load stores "1".
            val bandwidthEstimate = networkAvailableBandwidthMeter.bitrateEstimate
            // "UNKNOWN" and -1 are stored when mediaLoadData.trackFormat is null.
            networkInformation = networkInformation.copy(
                dataSpec = loadEventInfo.dataSpec.uri.toString(),
                formatId = mediaLoadData.trackFormat?.id ?: "UNKNOWN",
                observedBandwidth = calculatedBitRate,
                bandwidthEstimate = bandwidthEstimate,
                formatBitrate = mediaLoadData.trackFormat?.bitrate ?: -1,
                bytesLoaded = loadEventInfo.bytesLoaded,
                loadDurationMs = loadEventInfo.loadDurationMs,
                elapsedRealtimeMs = loadEventInfo.elapsedRealtimeMs,
                trackType = mediaLoadData.trackType.toString()
            )
            audioMediaLibraryServiceLogger.trace { "Load Completed - Network Information: $networkInformation" }
            // The network payload uses NETWORK_INFO_CHANGED_ACTION as both the command name and
            // the bundle key.
            bundle = Bundle()
            bundle.putParcelable(NETWORK_INFO_CHANGED_ACTION, networkInformation)
            sessionCommand = SessionCommand(NETWORK_INFO_CHANGED_ACTION, bundle)
            mediaLibrarySession.connectedControllers
                .forEach { mediaLibrarySession.sendCustomCommand(it, sessionCommand, bundle) }
        }

        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializationDurationMs: Long,
            initializedTimestampMs: Long
        ) {
            // Util.SDK_INT at or above Q (API 29) selects isSoftwareCodecV29; older releases fall
            // back to isSoftwareCodec, the same check the audio path uses.
            val isSoftwareDecoder = if (if (Util.SDK_INT >= Build.VERSION_CODES.Q) {
                    isSoftwareCodecV29(decoderName)
                } else {
                    isSoftwareCodec(decoderName)
                }) {
                CodecType.SOFTWARE
            } else {
                CodecType.HARDWARE
            }

            // Like the other video handlers, this refreshes the frame-processing offset average
            // and the dropped-to-keyframe count from the player along with its own field.
            val playerlObj = mediaLibrarySession.player
            val exoPlayer = playerlObj as ExoPlayer
            val videoFrameProcessingOffsetAverageUs = exoPlayer.videoFrameProcessingOffsetAverage
            val droppedToKeyframeCount = exoPlayer.droppedToKeyframeCount
            streamInformation = streamInformation.copy(
                videoDecoderInfo = DecoderInfo(
                    codecType = isSoftwareDecoder,
                    codecName = decoderName
                ),
                videoFrameProcessingOffsetAverage = videoFrameProcessingOffsetAverageUs,
                droppedToKeyframeCount = droppedToKeyframeCount
            )
            val bundle = Bundle()
            bundle.putParcelable(STREAM_INFO_CHANGED_ACTION, streamInformation)
            val sessionCommand = SessionCommand(STREAM_INFO_CHANGED_ACTION, bundle)
            mediaLibrarySession.connectedControllers
                .forEach { mediaLibrarySession.sendCustomCommand(it, sessionCommand, bundle) }
        }

        override fun onVideoInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?
        ) {
            val playerlObj = mediaLibrarySession.player
            val exoPlayer = playerlObj as ExoPlayer
            val videoFrameProcessingOffsetAverageUs = exoPlayer.videoFrameProcessingOffsetAverage
            val droppedToKeyframeCount = exoPlayer.droppedToKeyframeCount
            // Format width and height are Format.NO_VALUE (-1) when unknown, and that value is
            // stored as given.
            streamInformation = streamInformation.copy(
                videoResolution = VideoResolution(
                    width = format.width, height = format.height
                ),
                videoFrameProcessingOffsetAverage = videoFrameProcessingOffsetAverageUs,
                droppedToKeyframeCount = droppedToKeyframeCount
            )
            val bundle = Bundle()
            bundle.putParcelable(STREAM_INFO_CHANGED_ACTION, streamInformation)
            val sessionCommand = SessionCommand(STREAM_INFO_CHANGED_ACTION, bundle)
            mediaLibrarySession.connectedControllers
                .forEach { mediaLibrarySession.sendCustomCommand(it, sessionCommand, bundle) }
        }

        /**
         * Start is the playback position and length is how far the buffer reaches past it, in ms:
         * position 10,000 with buffered position 25,000 gives start 10,000 and length 15,000. A
         * buffered position behind the playback position clamps the length to 0.
         */
        private fun getBufferedRange(): BufferedRange {
            val startOffset = mediaLibrarySession.player.currentPosition
            val duration = mediaLibrarySession.player.bufferedPosition - startOffset
            return BufferedRange(startOffset, if (duration < 0) 0L else duration)
        }
    }
}
