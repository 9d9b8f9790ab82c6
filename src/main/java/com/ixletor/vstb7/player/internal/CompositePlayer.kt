/*
 * Wraps another Player and forwards nearly every property and call to it unchanged, while adding
 * three ordered lists of suspend steps that run around playback. The first load(), or play() from
 * IDLE, launches the pre-load steps on a background coroutine scope and registers a private
 * listener on the wrapped player. That listener then runs the state-change steps on every state
 * callback and the heartbeat steps on every progress callback. When the wrapped player reports
 * IDLE, the listener removes itself and clears the started flag, so the next load or play repeats
 * the set-up. Every step receives this wrapper, not the wrapped player.
 */
package com.ixletor.vstb7.player.internal

import android.graphics.Bitmap
import android.widget.FrameLayout

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.Player.Listener
import com.ixletor.vstb7.player.Player.ThumbnailCallback
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import androidx.media3.common.MediaMetadata

/**
 * Implements Player by forwarding to the constructor argument, and ComposablePlayer, which
 * supplies the step registration methods and composedPlayer.
 */
internal class CompositePlayer(private val player: Player) : Player,
    ComposablePlayer {

    /**
     * Scope for all step coroutines. SupervisorJob keeps one failing launch from cancelling the
     * others, and Dispatchers.IO runs steps off the caller's thread. Read it through
     * coroutineScope rather than directly, so that a cancelled scope is replaced first.
     */
    private var internalCoroutineScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Created once and reused, so adding and removing it in each load cycle refers to the same
     * listener object.
     */
    private val stageWisePipelineHandler = StageWiseTriggerHandler(this)
    /**
     * Run in insertion order, all inside one new coroutine per state callback. They are internal
     * so the nested handler can read them.
     */
    internal val stateChangeTriggers = mutableListOf<suspend (Player) -> Unit>()
    /**
     * Run in insertion order once per progress update. Each update launches its own coroutine, so
     * runs from consecutive updates may overlap when the steps take longer than the gap between
     * updates.
     */
    internal val heartbeatTriggers = mutableListOf<suspend (Player) -> Unit>()

    /**
     * Specifies whether the playback has started or not. This is needed to prevent duplicate load
     * calls and to prevent duplicate event listeners from registering
     */
    private var isLoadStarted = false

    /**
     * Exposes the wrapped player directly, outside the step machinery.
     */
    override val composedPlayer: Player
        get() = player

    /**
     * Registering a step triggers nothing by itself. The step first runs on the next state
     * callback after a load or play has registered the listener.
     */
    override fun addStateChangeStep(step: suspend (Player) -> Unit) {
        stateChangeTriggers.add(step)
    }

    /**
     * Takes effect only while the listener is registered, that is, between the first load or play
     * and the next IDLE report.
     */
    override fun addHeartBeatStep(step: suspend (Player) -> Unit) {
        heartbeatTriggers.add(step)
    }

    /**
     * This suspend variant forwards to the wrapped player's suspend getThumbnail. The
     * ThumbnailCallback overload below forwards without suspending.
     */
    override suspend fun getThumbnail(
        positionMs: Long,
        callback: (bitmap: Bitmap?) -> Unit
    ): Unit {
        return player.getThumbnail(positionMs, callback)
    }

    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
        player.updateMediaMetadata(mediaMetadata)
    }

    override fun getThumbnail(positionMs: Long, callback: ThumbnailCallback) {
        player.getThumbnail(positionMs, callback)
    }

    /**
     * Detaches the step listener so that no further steps are launched. Steps already launched
     * keep running unless cancelTasks is true. In that case the whole scope is cancelled, and the
     * coroutineScope getter builds a fresh one on next use.
     */
    private fun dismantleListenersOnStop(cancelTasks: Boolean = false) {
        player.removeListener(stageWisePipelineHandler)
        if (cancelTasks) {
            coroutineScope.cancel()
        }
    }

    /**
     * Lazily replaces a cancelled scope, so a cancellation does not stop later load cycles from
     * launching steps.
     */
    private val coroutineScope: CoroutineScope
        get() {
            // After cancel() the scope's Job is no longer active, and coroutines launched in it
            // would be cancelled at once.
            if (!internalCoroutineScope.isActive) {
                internalCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            }
            return internalCoroutineScope
        }


    /**
     * Must run before the wrapped player is told to load or play, so that its earliest state
     * callbacks already reach the state-change steps. The pre-load steps are launched, not
     * awaited, so they may still be running when load() or play() is forwarded.
     */
    private fun setupListenersOnLoad() {
        coroutineScope.launch {
            preLoadTriggers.forEach {
                // Passes this wrapper, so a step that calls back into the player goes through the
                // wrapper and its guards.
                it.invoke(this@CompositePlayer)
            }
        }
        player.addListener(stageWisePipelineHandler)
    }


    /**
     * Run once per load cycle, in insertion order, by setupListenersOnLoad.
     */
    private val preLoadTriggers = mutableListOf<suspend (Player) -> Unit>()
    override fun addPreLoadStep(step: suspend (Player) -> Unit) {
        preLoadTriggers.add(step)
    }

    /**
     * Bridges the wrapped player's listener callbacks to the wrapper's step lists.
     */
    private class StageWiseTriggerHandler(compositePlayer: CompositePlayer) : Listener {
        /**
         * Weak, so that being registered on the wrapped player does not keep the wrapper alive.
         * Once the wrapper is collected, callbacks do nothing.
         */
        private val playerRef = WeakReference(compositePlayer)

        private val compositePlayer: CompositePlayer?
            get() = playerRef.get()

        /**
         * Launches the state-change steps for every callback whatever the new state is, then
         * handles IDLE synchronously on the calling thread.
         */
        override fun onStateChange(
            playbackState: PlaybackState,
            bufferingState: BufferingState,
            seekingState: SeekingState
        ) {
            compositePlayer?.apply {
                coroutineScope.launch {
                    stateChangeTriggers.forEach {
                        it.invoke(this@apply)
                    }
                }
                // IDLE ends the cycle. Clearing isLoadStarted lets a later load() or play()
                // register again, and the listener removes itself from within its own callback.
                // The scope is not cancelled, so the steps just launched for this IDLE still run.
                // For example, load() followed by an IDLE callback gives one run of the pre-load
                // steps, and a second load() gives another run.
                if (playbackState == PlaybackState.IDLE) {
                    isLoadStarted = false
                    dismantleListenersOnStop(cancelTasks = false)
                }
            }
        }

        /**
         * Both arguments are ignored. Steps read whatever they need from the player they receive.
         */
        override fun onProgressUpdate(currentTimeInWindowMs: Long, currentWindowDurationMs: Long) {
            compositePlayer?.apply {
                coroutineScope.launch {
                    heartbeatTriggers.forEach {
                        it.invoke(this@apply)
                    }
                }
            }
        }

    }


    override fun abort(error: Error) {
        player.abort(error)
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return player.activeTrackVariant(type)
    }

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        player.addAuxiliaryListener(listener)
    }

    /**
     * Listeners go straight to the wrapped player, so the IDLE tear-down, which removes only the
     * step listener, does not affect them.
     */
    override fun addListener(listener: Listener) {
        player.addListener(listener)
    }

    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        player.addMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        player.addMediaPlaylistItemAt(index, mediaPlaylistItem)
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        player.addMediaPlaylistItems(mediaPlaylistItems)
    }

    override fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {
        player.addMediaPlaylistItemsAt(index, mediaPlaylistItems)
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        return player.availableMimeType(type)
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        return player.availableTrackVariants(type)
    }


    override fun clearMediaPlaylist() {
        player.clearMediaPlaylist()
    }

    override fun getAllMediaPlaylistItems(): List<MediaPlaylistItem>? =
        player.getAllMediaPlaylistItems()
    /**
     * These properties forward both reads and writes to the wrapped player with no caching, so
     * each read reflects its current value.
     */
    override var audioVolume: Float
        get() = player.audioVolume
        set(value) {
            player.audioVolume = value
        }
    override var audioVolumeMuted: Boolean
        get() = player.audioVolumeMuted
        set(value) {
            player.audioVolumeMuted = value
        }
    override val availableAudioLanguages: List<AudioLanguageInfo>
        get() = player.availableAudioLanguages
    override val availableSubtitleLanguages: List<String>
        get() = player.availableSubtitleLanguages
    override val bufferingState: BufferingState
        get() = player.bufferingState
    override val captionSettingsSelector: CaptionSettingsSelector
        get() = player.captionSettingsSelector
    override val contentURL: String
        get() = player.contentURL
    override val currentEpochTimeMs: Long
        get() = player.currentEpochTimeMs
    override fun getCurrentMediaPlaylistItem(): MediaPlaylistItem? =
        player.getCurrentMediaPlaylistItem()
    override fun getCurrentMediaPlaylistItemIndex(): Int =
        player.getCurrentMediaPlaylistItemIndex()
    override val currentOffsetFromLiveEdgeMs: Long
        get() = player.currentOffsetFromLiveEdgeMs
    override val currentTimeInWindowMs: Long
        get() = player.currentTimeInWindowMs
    override val currentWindowDurationMs: Long
        get() = player.currentWindowDurationMs
    override val deviceAudioMaxVolume: Int
        @Throws(InterruptedException::class)
        get() = player.deviceAudioMaxVolume
    override var deviceAudioVolume: Int
        get() = player.deviceAudioVolume
        set(value) {
            player.deviceAudioVolume = value
        }


    /**
     * Declares the same checked exception as the wrapped call, which passes through unchanged.
     */
    @Throws(MediaCodecUtil.DecoderQueryException::class)
    override fun getMaxSupportedSecuredDecoderInstances(
        mimeType: String,
        tunnelingMode: Boolean
    ): Int {
        return player.getMaxSupportedSecuredDecoderInstances(mimeType, tunnelingMode)
    }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        return player.getMediaPlaylistItemAt(index)
    }

    override fun getMediaPlaylistItemCount(): Int =
        player.getMediaPlaylistItemCount()
    override fun getNextMediaPlaylistItemIndex(): Int =
        player.getNextMediaPlaylistItemIndex()
    override val playbackProperties: PlaybackProperties
        get() = player.playbackProperties
    override var playbackRateFactor: Float
        @Throws(InterruptedException::class)
        get() = player.playbackRateFactor
        set(value) {
            player.playbackRateFactor = value
        }
    /**
     * Read by play() to choose a branch, so play() acts on the wrapped player's current state.
     */
    override val playbackState: PlaybackState
        get() = player.playbackState
    override val playerAdapter: PlayerAdapter
        get() = player.playerAdapter
    override val playerView: FrameLayout?
        get() = player.playerView
    override var preferredAudioMimeTypes: Array<String>?
        get() = player.preferredAudioMimeTypes
        set(value) {
            player.preferredAudioMimeTypes = value
        }
    override var preferredVideoMimeTypes: Array<String>?
        get() = player.preferredVideoMimeTypes
        set(value) {
            player.preferredVideoMimeTypes = value
        }
    override fun getPreviousMediaPlaylistItemIndex(): Int =
        player.getPreviousMediaPlaylistItemIndex()
    override val rawPlayer: Any?
        get() = player.rawPlayer
    override var resizeMode: ResizeMode
        get() = player.resizeMode
        set(value) {
            player.resizeMode = value
        }
    override val seekingState: SeekingState
        get() = player.seekingState
    override val streamInformation: StreamInformation
        get() = player.streamInformation
    override var subtitleBottomMarginPosition: Int
        get() = player.subtitleBottomMarginPosition
        set(value) {
            player.subtitleBottomMarginPosition = value
        }
    override val subtitleView: FrameLayout?
        get() = player.subtitleView

    override fun getThumbnailUrl(positionMs: Long): String? {
        return player.getThumbnailUrl(positionMs)
    }

    override fun hasNextMediaPlaylistItem(): Boolean {
        return player.hasNextMediaPlaylistItem()
    }

    override fun hasPreviousMediaPlaylistItem(): Boolean {
        return player.hasPreviousMediaPlaylistItem()
    }

    override val isLive: Boolean
        get() = player.isLive
    override val isPlayingAd: Boolean
        get() = player.isPlayingAd
    override var drmDelegate: DRMDelegate?
        get() = player.drmDelegate
        set(value) {
            player.drmDelegate = value
        }

    /**
     * Guarded by isLoadStarted, so repeated calls before the next IDLE neither add the listener
     * twice nor rerun the pre-load steps. The flag is set only after player.load() returns.
     */
    override fun load() {
        if (!isLoadStarted) {
            setupListenersOnLoad()
            player.load()
            isLoadStarted = true
        }
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        player.moveMediaPlaylistItem(currentIndex, newIndex)
    }

    override fun pause() {
        player.pause()
    }

    /**
     * From IDLE, the first call also performs the load-cycle set-up and forwards play() rather
     * than load(). A second call from IDLE before the cycle ends does nothing. LOADED and PAUSED
     * only forward the call, and any other state makes it a no-op.
     */
    override fun play() {
        when (playbackState) {
            PlaybackState.IDLE -> {
                if (!isLoadStarted) {
                    setupListenersOnLoad()
                    player.play()
                    isLoadStarted = true
                }
            }
            PlaybackState.LOADED -> {
                player.play()
            }
            PlaybackState.PAUSED -> {
                player.play()
            }

            else ->
                Unit
        }
    }

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        player.removeAuxiliaryListener(listener)
    }

    override fun removeListener(listener: Listener) {
        player.removeListener(listener)
    }

    override fun removeMediaPlaylistItem(index: Int) {
        player.removeMediaPlaylistItem(index)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        player.removeMediaPlaylistItems(fromIndex, toIndex)
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        player.replaceMediaPlaylistItem(index, mediaPlaylistItem)
    }

    override fun seek(seekPoint: Long, seekPreference: SeekPreference?) {
        player.seek(seekPoint, seekPreference)
    }

    override fun seekBack() {
        player.seekBack()
    }

    override fun seekForward() {
        player.seekForward()
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        player.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToLiveEdge() {
        player.seekToLiveEdge()
    }

    override fun seekToNextMediaPlaylistItem() {
        player.seekToNextMediaPlaylistItem()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        player.seekToPreviousMediaPlaylistItem()
    }

    override fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        player.send(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
    }

    override fun setCurrentPlayingIndex(index: Int) {
        player.setCurrentPlayingIndex(index)
    }

    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        player.setMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
        player.setPreferredAudioLanguage(audioLanguageInfo)
    }

    override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
        player.setPreferredBitrateThresholds(maxBitrate, minBitrate)
    }

    override fun setPreferredMimeTypes(
        type: TrackVariantInfo.Type,
        preferredMimeTypes: Array<String>
    ) {
        player.setPreferredMimeTypes(type, preferredMimeTypes)
    }


    /**
     * Forwarded unchanged, and the deprecation carries over to callers of this wrapper.
     */
    @Deprecated("This feature is deprecated")
    override fun setPreferredPeakBitrateThreshold(
        type: TrackVariantInfo.Type,
        peakBitrate: Int
    ) {
        player.setPreferredPeakBitrateThreshold(type, peakBitrate)
    }


    override fun setPreferredSubtitleLanguage(languageCode: String) {
        player.setPreferredSubtitleLanguage(languageCode)
    }

    override fun setPreferredTrackVariant(
        type: TrackVariantInfo.Type,
        variantInfo: TrackVariantInfo
    ) {
        player.setPreferredTrackVariant(type, variantInfo)
    }

    override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) {
        player.setRepeatMode(enableRepeatMode, repeatTimeline)
    }

    override fun setShuffleMode(enableShuffleMode: Boolean, shuffledIndices: IntArray?, randomSeed: Long?) {
        player.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)
    }


    /**
     * Only forwards the call. The step listener is removed and isLoadStarted is cleared when the
     * wrapped player later reports IDLE through onStateChange, not here.
     */
    override fun stop() {
        player.stop()
    }


}
