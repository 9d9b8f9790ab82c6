/*
 * Wraps an audio controller adapter behind the Player interface, driving playback through a state
 * machine and relaying adapter callbacks to weakly held listeners. User commands such as play,
 * pause, seek and stop, and adapter events such as ready, buffering and end, become PlayerEvent
 * objects passed to send. send transitions the shared current state under a mutex on a main-thread
 * coroutine scope and notifies listeners only when the state changes. Playlist, track, volume and
 * view calls go straight to the adapter, while load, play and seek first run a device security
 * check and report a failure as an error instead of sending the event. An optional monitor sorts
 * video variants when playback becomes ready and can cap bitrate when the frame processing offset
 * average is low.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.widget.FrameLayout
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.audio.PlayerNotificationProperties
import com.ixletor.vstb7.player.audio.browser.service.audioServiceLogger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.internal.PlayerAdapterFactory
import com.ixletor.vstb7.player.internal.PlayerContext
import com.ixletor.vstb7.player.internal.PlayerEvent
import com.ixletor.vstb7.player.internal.PlayerState
import com.ixletor.vstb7.player.internal.playerStateMachine
import com.ixletor.vstb7.player.internal.exo.util.maxSupportedSecuredDecoders
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.security.checkSecurityPolicies
import com.ixletor.vstb7.util.applicationContext
import com.ixletor.vstb7.util.State
import java.lang.ref.WeakReference
import java.util.ConcurrentModificationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.ixletor.vstb7.FoundationFactory


/**
 * Tag attached to every line written through coreAudioPlayerLogger.
 */
internal const val CORE_AUDIO_PLAYER_TAG = "AUDIO_MBS_CORE_PLAYER"
/**
 * Built lazily, so the platform factory is only asked for a logger on first use. It is the default
 * constructor logger, and the class and its monitor also log through it directly whatever logger
 * was passed in.
 */
internal val coreAudioPlayerLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(CORE_AUDIO_PLAYER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

/**
 * Acts both as the public Player and as the adapter's listener: init hands this instance to the
 * adapter, so adapter callbacks such as onEvent, onError and onKeyResponseRequired come back here.
 * Construction also performs the first state-machine transition, so the state-reading properties
 * work as soon as the object exists.
 */
@Suppress("UNCHECKED_CAST")
internal class CoreAudioPlayer(
    private val appContext: Context = applicationContext,
    mediaPlaylistItem: MediaPlaylistItem? = null,
    mediaPlaylistItems: List<MediaPlaylistItem>? = null,
    override val playbackProperties: PlaybackProperties = PlaybackProperties(),
    logger: Logger = coreAudioPlayerLogger,
    userAgent: String?,
    private val allowPlaybackOnInsecureDevice: Boolean,
    private val additionalSecurityPolicy: List<Int>,
    private val repeatPlaybackOnStreamEnd: Boolean,
    networkStack: NetworkStack?,
    seekPreference: SeekPreference?,
    playerNotificationProperties: PlayerNotificationProperties? = null,
    isPlayerForHeadUnit: Boolean? = false,
    override val contentURL: String = "",
) : Player, PlayerAdapter.Listener {
    /**
     * Consulted on each DRM key request; while it is null, requests complete with an empty key and
     * no error.
     */
    override var drmDelegate: DRMDelegate? = null

    // The stored value is never updated; the margin is forwarded to the adapter only.
    override var subtitleBottomMarginPosition: Int = 0
        set(value) {
            playerAdapter.setSubtitleBottomMarginPosition(value)
        }

    /**
     * Iterates over an array copy of the list, so a listener that adds or removes listeners during
     * its callback does not disturb this loop. Entries whose listener has been collected yield
     * null and are skipped.
     */
    private fun forEachAuxiliaryListener(action: (Player.AuxiliaryListener) -> Unit) {
        auxiliaryListeners.toTypedArray().forEach {
            it.get()
                ?.let(action)
        }
    }

    /**
     * Same snapshot-and-skip dispatch over the main listener list; callbacks run on whichever
     * thread calls this.
     */
    private fun forEachPlayerListener(action: (Player.Listener) -> Unit) {
        listeners.toTypedArray().forEach {
            it.get()
                ?.let(action)
        }
    }

    /**
     * Held weakly so registering does not keep a listener alive; cleared entries stay until a
     * remove call prunes them. The same list object goes into PlayerContext below, so the state
     * machine sees every listener added here.
     */
    private val listeners = mutableListOf<WeakReference<Player.Listener>>()
    private val auxiliaryListeners = mutableListOf<WeakReference<Player.AuxiliaryListener>>()

    /**
     * Main dispatcher plus SupervisorJob: transitions and callbacks launched here run on the main
     * thread, and one failing coroutine does not cancel the others.
     */
    private val corePlayerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Guards the transition and the write to currentState inside send, so queued events are
     * applied one at a time.
     */
    private val mutex = Mutex()

    /**
     * Declared before stateMachine because PlayerContext captures it during property
     * initialisation; it is initialised in init with this player as listener.
     */
    override val playerAdapter: AudioControllerAdapter = PlayerAdapterFactory().createAudioAdapter()

    private val stateMachine = playerStateMachine(PlayerContext(playerAdapter, listeners, logger))

    // Long.MIN_VALUE + 1 marks an unset time.
    override var currentTimeInWindowMs: Long = Long.MIN_VALUE + 1
    override var currentEpochTimeMs: Long = Long.MIN_VALUE + 1
    override var currentWindowDurationMs: Long = Long.MIN_VALUE + 1
    override var currentOffsetFromLiveEdgeMs: Long = Long.MIN_VALUE + 1

    /**
     * Current state-machine snapshot, first set in init and afterwards only in send;
     * playbackState, bufferingState and seekingState read its value map.
     */
    private var currentState: State<*>

    /**
     * Non-null only when playbackProperties.monitorVFPO is set at construction.
     */
    private var videoFrameProcessingOffsetMonitor: VideoFrameProcessingOffsetMonitor? = null

    init {
        // Registers this player as the adapter's listener and passes on the playlist items,
        // properties and network, seek, repeat and notification options given to the constructor.
        playerAdapter.initAdapter(
            this,
            mediaPlaylistItem,
            mediaPlaylistItems,
            playbackProperties,
            logger,
            userAgent = userAgent,
            networkStack = networkStack,
            seekPreference = seekPreference,
            repeatPlaybackOnStreamEnd = repeatPlaybackOnStreamEnd,
            notificationProperties = playerNotificationProperties,
            isPlayerForHeadUnit = isPlayerForHeadUnit
        )
        // Transitions from STATE_EMPTY with an empty event, so currentState holds the machine's
        // starting state before any property read or send.
        synchronized(this) {
            currentState = stateMachine.transition(State.STATE_EMPTY, "")
        }
        logger.trace { "currentState = $currentState" }
        if (playbackProperties.monitorVFPO) {
            videoFrameProcessingOffsetMonitor = VideoFrameProcessingOffsetMonitor(this)
        }
    }

    override suspend fun getThumbnail(positionMs: Long, thumbnailHandler: (bitmap: Bitmap) -> Unit) {}

    /**
     * Returns null when insecure devices are allowed or the security policies pass; otherwise it
     * builds an Error whose message carries the failure value as its reason. The policies are
     * checked anew on every call.
     */
    private fun checkForJailbreak(): Error? {
        return if (!allowPlaybackOnInsecureDevice) {
            when (val result = checkSecurityPolicies(appContext, additionalSecurityPolicy)) {
                is Result.Success -> null
                is Result.Failure -> Error.create(
                    4194833,
                    "Aborting Playback, Jailbreak device detected. Reason: ${result.value}"
                )
            }
        } else null
    }

    /**
     * Goes through the state machine like the other user commands, not straight to the adapter.
     */
    override fun abort(error: Error) {
        send(PlayerEvent.UserEvent.Abort(error))
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return playerAdapter.activeTrackVariant(type)
    }

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        auxiliaryListeners.add(WeakReference(listener))
    }

    override fun addListener(listener: Player.Listener) {
        listeners.add(WeakReference(listener))
    }

    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        playerAdapter.addMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        playerAdapter.addMediaPlaylistItemAt(index, mediaPlaylistItem)
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        playerAdapter.addMediaPlaylistItems(mediaPlaylistItems)
    }

    override fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {
        playerAdapter.addMediaPlaylistItemsAt(index, mediaPlaylistItems)
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        return playerAdapter.availableMimeType(type)
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        return playerAdapter.availableTrackVariants(type)
    }

    override fun clearMediaPlaylist() {
        playerAdapter.clearMediaPlaylist()
    }

    override fun getAllMediaPlaylistItemsAsync(callback: Callback<List<MediaPlaylistItem>, Error>) {
        playerAdapter.getAllMediaPlaylistItemsAsync(callback)
    }

    /**
     * Zero is routed through audioVolumeMuted, which sets the adapter to 0f; any other value goes
     * straight to the adapter.
     */
    override var audioVolume: Float
        get() = playerAdapter.audioVolume
        set(volume) {
            if (volume == 0f) {
                audioVolumeMuted = true
            } else {
                playerAdapter.setAudioVolume(volume)
            }
        }

    /**
     * Muted is derived from the adapter volume being exactly 0f. Unmuting always sets 1f, so
     * setting 0.4f, muting and then unmuting leaves the volume at 1f.
     */
    override var audioVolumeMuted: Boolean
        get() = playerAdapter.audioVolume == 0f
        set(value) {
            playerAdapter.setAudioVolume(if (value) 0f else 1f)
        }

    override val bufferingState: BufferingState
        get() {
            // Throws IllegalArgumentException if the state has no BUFFERING entry; the first
            // active value is taken as the current buffering state.
            val bufferingState = requireNotNull(currentState.valueMap[PlayerState.BUFFERING]) { "bufferingState cannot be null" }
            return bufferingState.activeValues()[0] as BufferingState
        }

    override val captionSettingsSelector: CaptionSettingsSelector
        get() = playerAdapter.captionSettingSelector

    override fun getCurrentMediaPlaylistItemAsync(callback: Callback<MediaPlaylistItem, Error>) {
        playerAdapter.getCurrentMediaPlaylistItemAsync(callback)
    }

    override fun getCurrentMediaPlaylistItemIndexAsync(callback: Callback<Int, Error>) {
        playerAdapter.getCurrentMediaPlaylistItemIndexAsync(callback)
    }

    /**
     * Answered by a device decoder query, not by the adapter.
     */
    override fun getMaxSupportedSecuredDecoderInstances(mimeType: String, tunnelingMode: Boolean): Int {
        return maxSupportedSecuredDecoders(mimeType, tunnelingMode)
    }

    override fun getMediaPlaylistItemAtAsync(index: Int, callback: Callback<MediaPlaylistItem, Error>) {
        playerAdapter.getMediaPlaylistItemAtAsync(index, callback)
    }

    override fun getMediaPlaylistItemCountAsync(callback: Callback<Int, Error>) {
        playerAdapter.getMediaPlaylistItemCountAsync(callback)
    }

    override val mediaSessionToken
        get() = playerAdapter.mediaSessionToken

    override fun getNextMediaPlaylistItemIndexAsync(callback: Callback<Int, Error>) {
        playerAdapter.getNextMediaPlaylistItemIndexAsync(callback)
    }

    override var playbackRateFactor: Float
        get() = playerAdapter.playbackRate
        set(rateFactor) {
            playerAdapter.setPlaybackRate(rateFactor)
        }

    override val playbackState: PlaybackState
        get() {
            // Same lookup as bufferingState, keyed on PLAYBACK.
            val playbackState = requireNotNull(currentState.valueMap[PlayerState.PLAYBACK]) { "playbackState cannot be null" }
            return playbackState.activeValues()[0] as PlaybackState
        }

    override val playerView: FrameLayout?
        get() = playerAdapter.playerView

    override var preferredAudioMimeTypes: Array<String>?
        get() = playerAdapter.getPreferredMimeTypes(TrackVariantInfo.Type.AUDIO)
        set(value) {
            // A null array is ignored, leaving the adapter's audio preference as it was.
            value?.let { playerAdapter.setPreferredMimeTypes(TrackVariantInfo.Type.AUDIO, it) }
        }

    override var preferredVideoMimeTypes: Array<String>?
        get() = playerAdapter.getPreferredMimeTypes(TrackVariantInfo.Type.VIDEO)
        set(value) {
            // A null array is ignored here too, for video.
            value?.let { playerAdapter.setPreferredMimeTypes(TrackVariantInfo.Type.VIDEO, it) }
        }

    override fun getPreviousMediaPlaylistItemIndexAsync(callback: Callback<Int, Error>) {
        playerAdapter.getPreviousMediaPlaylistItemIndexAsync(callback)
    }

    override val rawPlayer
        get() = playerAdapter.rawPlayer

    override var resizeMode: ResizeMode
        get() = playerAdapter.resizeMode
        set(value) {
            playerAdapter.setResizeMode(value)
        }

    override val seekingState: SeekingState
        get() {
            // Same lookup as bufferingState, keyed on SEEKING.
            val seekingState = requireNotNull(currentState.valueMap[PlayerState.SEEKING]) { "seekingState cannot be null" }
            return seekingState.activeValues()[0] as SeekingState
        }

    override val streamInformation: StreamInformation
        get() = playerAdapter.streamInfo

    override val subtitleView: FrameLayout?
        get() = playerAdapter.subtitleView

    override fun hasNextMediaPlaylistItemAsync(callback: Callback<Boolean, Error>) {
        playerAdapter.hasNextMediaPlaylistItemAsync(callback)
    }

    override fun hasPreviousMediaPlaylistItemAsync(callback: Callback<Boolean, Error>) {
        playerAdapter.hasPreviousMediaPlaylistItemAsync(callback)
    }

    override val isLive: Boolean
        get() = playerAdapter.isLive

    override val isPlayingAd: Boolean
        get() = playerAdapter.isPlayingAd

    override fun load() {
        // A failed security check reaches each listener's onError directly on the calling thread,
        // and no Load event reaches the state machine.
        checkForJailbreak()?.let { error ->
            forEachPlayerListener { it.onError(error) }
        } ?: run {
            send(PlayerEvent.UserEvent.Load)
        }
    }

    override fun moveMediaPlaylistItem(fromIndex: Int, toIndex: Int) {
        playerAdapter.moveMediaPlaylistItem(fromIndex, toIndex)
    }

    override fun onAuxiliaryEvent(eventCode: Int, eventData: Any?) {
        // Auxiliary events are relayed later on the main scope rather than on the adapter's
        // calling thread.
        corePlayerScope.launch {
            forEachAuxiliaryListener { it.onAuxiliaryEvent(eventCode, eventData) }
        }
    }

    override fun onError(error: Error) {
        // Adapter errors go through the state machine rather than straight to listeners.
        send(PlayerEvent.PlaybackEvent.PlaybackError(error))
    }

    override fun onEvent(
        eventType: Int,
        position: Long,
        duration: Long,
        epochTimeMs: Long,
        sArg1: String,
        sArg2: String
    ) {
        coreAudioPlayerLogger.trace { "onEvent: $eventType" }
        // Adapter event codes map one to one onto playback events, with 102 and 104 doing extra
        // work; codes outside 101 to 110 are ignored.
        when (eventType) {
            101 -> send(PlayerEvent.PlaybackEvent.PlaybackIdle)
            102 -> {
                // Sorting video variants before PlaybackReady is queued gives the monitor its
                // bitrate order once tracks are known.
                videoFrameProcessingOffsetMonitor?.orderAvailableVideoVariants()
                send(PlayerEvent.PlaybackEvent.PlaybackReady)
            }

            103 -> send(PlayerEvent.PlaybackEvent.PlaybackRenderStart)
            104 -> {
                // Queues the progress event, then records the timing values the public time
                // properties expose.
                send(PlayerEvent.PlaybackEvent.PlaybackProgress(position, duration))
                currentTimeInWindowMs = position
                currentWindowDurationMs = duration
                currentEpochTimeMs = epochTimeMs
                // Live offset is window duration minus position: duration 60000 and position 45000
                // give 15000; for non-live streams it is 0.
                currentOffsetFromLiveEdgeMs = if (isLive) currentWindowDurationMs - currentTimeInWindowMs else 0L

                // Progress callbacks go out on the main scope, after the fields above are already
                // set.
                corePlayerScope.launch {
                    forEachPlayerListener { it.onProgressUpdate(position, duration) }
                }
            }

            105 -> send(PlayerEvent.PlaybackEvent.PlaybackEnded)
            106 -> send(PlayerEvent.PlaybackEvent.PlaybackBufferingStart)
            107 -> send(PlayerEvent.PlaybackEvent.PlaybackBufferingEnd)
            108 -> send(PlayerEvent.PlaybackEvent.PlaybackSeekStart)
            109 -> send(PlayerEvent.PlaybackEvent.PlaybackSeekEnd)
            110 -> send(PlayerEvent.PlaybackEvent.PlayerDisposed)
        }
    }

    override fun onKeyResponseRequired(assetURL: String, request: DRMKeyRequest, callback: Callback<ByteArray, Error>) {
        // Without a delegate the request completes at once with an empty key and no error.
        drmDelegate?.let { delegate ->
            delegate.onKeyResponseRequired(this.contentURL, request) { response, error ->
                error?.let {
                    // Codes other than 517 or 518 make the check below throw
                    // IllegalStateException, so the key callback is not completed for them.
                    coreAudioPlayerLogger.error { "DRM key response failed: $it" }
                    // Only the DRM fetch failure (517) and timeout (518) codes are expected here.
                    check(it.componentErrorCode == 517 || it.componentErrorCode == 518) {
                        "One of LOAD_DRM_FETCH_FAILED (or) LOAD_DRM_FETCH_TIMEOUT is allowed"
                    }
                    // A failure completes with an empty key plus the error; on success a null
                    // response is also turned into an empty array.
                    callback.complete(ByteArray(0), it)
                } ?: run {
                    callback.complete(response ?: ByteArray(0), null)
                }
            }
        } ?: run {
            callback.complete(ByteArray(0), null)
        }
    }

    override fun onPlaybackRecoveryFlowEnded() {
        // Recovery and player-view notices are forwarded synchronously, on the thread the adapter
        // calls from.
        forEachPlayerListener { it.onPlaybackRecoveryFlowEnded() }
    }

    override fun onPlaybackRecoveryFlowStarted(recoveryContext: Error) {
        forEachPlayerListener { it.onPlaybackRecoveryFlowStarted(recoveryContext) }
    }

    override fun onPlayerViewAvailable(playerView: FrameLayout) {
        forEachPlayerListener { it.onPlayerViewAvailable(playerView) }
    }

    override fun pause() {
        send(PlayerEvent.UserEvent.Pause)
    }

    override fun play() {
        // Same security gate as load, guarding the Play event.
        checkForJailbreak()?.let { error ->
            forEachPlayerListener { it.onError(error) }
        } ?: run {
            send(PlayerEvent.UserEvent.Play)
        }
    }

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        try {
            // Also prunes entries whose listener was collected. A ConcurrentModificationException
            // is caught and only logged, through the audio service logger.
            auxiliaryListeners.removeAll { it.get() == null || it.get() == listener }
        } catch (ex: ConcurrentModificationException) {
            audioServiceLogger.trace { "Failed to remove auxiliary listener: $ex" }
        }
    }

    override fun removeListener(listener: Player.Listener) {
        try {
            // Same pruning and exception handling as removeAuxiliaryListener, for the main
            // listener list.
            listeners.removeAll { it.get() == null || it.get() == listener }
        } catch (ex: ConcurrentModificationException) {
            audioServiceLogger.trace { "Failed to remove listener: $ex" }
        }
    }

    override fun removeMediaPlaylistItem(index: Int) {
        playerAdapter.removeMediaPlaylistItem(index)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        playerAdapter.removeMediaPlaylistItems(fromIndex, toIndex)
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        playerAdapter.replaceMediaPlaylistItem(index, mediaPlaylistItem)
    }

    override fun seek(positionMs: Long, preference: SeekPreference) {
        // Same security gate as load, guarding the Seek event with its position and preference.
        checkForJailbreak()?.let { error ->
            forEachPlayerListener { it.onError(error) }
        } ?: run {
            send(PlayerEvent.UserEvent.Seek(positionMs, preference))
        }
    }

    override fun seekBack() {
        send(PlayerEvent.UserEvent.SeekBack)
    }

    override fun seekForward() {
        send(PlayerEvent.UserEvent.SeekForward)
    }

    /**
     * Goes straight to the adapter, with no state-machine event and no security check, unlike
     * seek.
     */
    override fun seekTo(index: Int, positionMs: Long) {
        playerAdapter.seekTo(index, positionMs)
    }

    override fun seekToLiveEdge() {
        send(PlayerEvent.UserEvent.SeekToLiveEdge)
    }

    override fun seekToNextMediaPlaylistItem() {
        playerAdapter.seekToNextMediaPlaylistItem()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        playerAdapter.seekToPreviousMediaPlaylistItem()
    }

    override fun send(streamTimelineEvent: StreamTimelineEvent, suggestedAction: Action, metadata: StreamTimelineMetadata?) {
        // Stream timeline events bypass the state machine and reach listeners synchronously.
        forEachPlayerListener { it.onEventReceived(streamTimelineEvent, suggestedAction, metadata) }
    }

    /**
     * The transition runs on the main scope, so this returns before the state changes. listeners
     * get onStateChanged only when the new state differs from the one read before the lock, and
     * all three dimensions are reported together.
     */
    internal fun send(event: Any) {
        coreAudioPlayerLogger.trace { "send event: $event" }
        corePlayerScope.launch {
            val oldState: State<*> = currentState
            val newState = mutex.withLock {
                currentState = stateMachine.transition(currentState, event)
                currentState
            }
            if (newState != oldState) {
                val oldStateInfo = PlayerStateInfo.from(oldState)
                val newStateInfo = PlayerStateInfo.from(newState)
                coreAudioPlayerLogger.trace { "state changed from $oldStateInfo to $newStateInfo" }
                forEachPlayerListener {
                    it.onStateChanged(newStateInfo.playbackState, newStateInfo.bufferingState, newStateInfo.seekingState)
                }
            }
        }
    }

    /**
     * Flattens a machine state into its three dimensions for the change log and the onStateChanged
     * arguments.
     */
    data class PlayerStateInfo(
        val playbackState: PlaybackState,
        val bufferingState: BufferingState,
        val seekingState: SeekingState
    ) {
        companion object {
            /**
             * Throws IllegalArgumentException if any of the three keys is missing; the first
             * active value of each is used.
             */
            fun from(state: State<*>): PlayerStateInfo {
                val playback = requireNotNull(state.valueMap[PlayerState.PLAYBACK])
                val buffering = requireNotNull(state.valueMap[PlayerState.BUFFERING])
                val seeking = requireNotNull(state.valueMap[PlayerState.SEEKING])
                return PlayerStateInfo(
                    playback.activeValues()[0] as PlaybackState,
                    buffering.activeValues()[0] as BufferingState,
                    seeking.activeValues()[0] as SeekingState
                )
            }
        }

        /**
         * The leading newline puts the state on its own line in the send log.
         */
        override fun toString(): String {
            return "\n" +
                    "playback: $playbackState, " +
                    "buffering: $bufferingState, " +
                    "seeking: $seekingState"
        }
    }

    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        playerAdapter.setMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun setPreferredBitrateThresholds(min: Int, max: Int) {
        playerAdapter.setPreferredBitrateThresholds(min, max)
    }

    override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, threshold: Int) {
        playerAdapter.setPreferredPeakBitrateThreshold(type, threshold)
    }

    override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        playerAdapter.setPreferredTrackVariant(type, variantInfo)
    }

    override fun setRepeatMode(repeatAll: Boolean, repeatOne: Boolean) {
        playerAdapter.setRepeatMode(repeatAll, repeatOne)
    }

    override fun setShuffleMode(enableShuffleMode: Boolean, shuffledIndices: IntArray?, randomSeed: Long?) {
        playerAdapter.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)
    }

    override fun stop() {
        send(PlayerEvent.UserEvent.Stop)
    }

    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
        playerAdapter.updateMediaMetadata(mediaMetadata)
    }

    /**
     * Holds the sorted video variants and a one-time bitrate cap for players built with
     * monitorVFPO. orderAvailableVideoVariants must run before adaptation can proceed.
     */
    class VideoFrameProcessingOffsetMonitor(
        private val player: Player
    ) {
        /**
         * Reassigned each time playback becomes ready, sorted by ascending bitrate.
         */
        private lateinit var videoVariants: List<TrackVariantInfo>
        /**
         * Once true, later low readings do not apply the cap again.
         */
        private var variantCapped: Boolean = false

        fun orderAvailableVideoVariants() {
            // Bitrates 2000, 500 and 1000 are stored as 500, 1000, 2000.
            videoVariants = player.availableTrackVariants(TrackVariantInfo.Type.VIDEO)
                .sortedBy { it.bitRate }
        }

        // Adaptation needs at least two variants and a known VFPO average (-1 means unknown).
        private fun proceedWithBitRateAdaptation(vfpo: Long): Boolean {
            return ((::videoVariants.isInitialized && videoVariants.size >= 2) &&
                    (vfpo != -1L))
        }

        fun adaptMaxBitRateOnLowVideoFrameProcessingOffset(streamInfo: StreamInformation) {
            val vfpo = streamInfo.videoFrameProcessingOffsetAverage

            // Any negative average is logged, but only -1 blocks adaptation below.
            if (vfpo < 0) {
                coreAudioPlayerLogger.info { "VFPO average: $vfpo" }
            }

            if (proceedWithBitRateAdaptation(vfpo)) {
                val lowVFPORange = player.playbackProperties.vfpoMonitoringRange
                // Caps only when no cap has been applied yet and vfpo is at or below the range's
                // b() bound.
                if (!variantCapped && vfpo <= lowVFPORange.b()) {
                    // With sorted bitrates 500, 1000 and 2000, lastIndex - 1 is 1, so 1000 and
                    // then 500 are passed.
                    player.playerAdapter.setPreferredBitrateThresholds(
                        videoVariants[videoVariants.lastIndex - 1].bitRate,
                        videoVariants.first().bitRate
                    )
                    variantCapped = true
                    coreAudioPlayerLogger.info { "Video Variant Caped Due to Low VFPO, max bitrate: ${videoVariants[videoVariants.lastIndex - 1].bitRate}" }
                }
            }
        }
    }
}
