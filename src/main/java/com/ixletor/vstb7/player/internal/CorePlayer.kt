/*
 * Wraps a PlayerAdapter behind the Player API. User calls and adapter callbacks become PlayerEvent
 * values, and send() runs each one, in its own main-dispatcher coroutine, through a state machine
 * whose result is kept in currentState. The playbackState, bufferingState and seekingState getters
 * read that state back. Listeners are held as weak references and skipped once collected. Ad and
 * auxiliary events are relayed on the main scope, most playlist, track and volume calls forward
 * straight to the adapter, and progress events update the timing fields used for the live offset,
 * thumbnail previews and VFPO bitrate capping.
 */
package com.ixletor.vstb7.player.internal

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.view.Surface
import android.view.View
import android.widget.FrameLayout

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.ixletor.vstb7.FoundationFactory

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.PlaylistPreloadConfiguration
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.audio.browser.internal.AudioContentMediaControllerAdapter
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.internal.exo.util.maxSupportedSecuredDecoders
import com.ixletor.vstb7.player.internal.preview.ThumbnailPreview
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerAction
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.security.checkSecurityPolicies
import com.ixletor.vstb7.util.AppLifecycleEventCallback
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import com.ixletor.vstb7.util.State

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

import androidx.media3.common.MediaMetadata

/**
 * Log tag used by defaultCorePlayerLogger.
 */
const val CORE_PLAYER_TAG = "CORE_PLAYER"

/**
 * Built on first access and shared by all players. CorePlayer compares playerLogger against this
 * instance by identity when creating the adapter, and logs recovery status, DRM errors and VFPO
 * messages through it instead of playerLogger.
 */
val defaultCorePlayerLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(CORE_PLAYER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

/**
 * Most constructor arguments are handed once to the adapter factory. Those kept as properties
 * serve security checks, thumbnail preview setup and audio adapter activation, and listener, when
 * given, is registered during init.
 */
open class CorePlayer(
    looper: Looper? = null,
    override val contentURL: String,
    mediaType: MediaType,
    licenseUrl: String? = null,
    drmScheme: DRMScheme,
    downloadID: String = contentURL,
    private val mediaPlaylistItems: List<MediaPlaylistItem>? = null,
    private val appContext: Context,
    internal val playerLogger: Logger,
    userAgent: String? = null,
    override val playbackProperties: PlaybackProperties = PlaybackProperties(),
    private val thumbnailPreviewURL: String? = null,
    private val maxConcurrentThumbnailDownloads: Int? = null,
    private val thumbnailPreviewConfig: ThumbnailPreviewConfig? = null,
    private val allowPlaybackOnInsecureDevice: Boolean,
    private val additionalSecurityPolicy: List<Int>,
    private val repeatPlaybackOnStreamEnd: Boolean,
    networkStack: NetworkStack,
    mediaMetadata: MediaMetadata? = null,
    preferredAudioMimeTypes: Array<String>? = null,
    preferredVideoMimeTypes: Array<String>? = null,
    preferredSubtitleLanguage: String? = null,
    preferredAudioLanguage: String? = null,
    seekPreference: SeekPreference? = null,
    renderingView: View? = null,
    renderingSurface: Surface? = null,
    customHeaders: Map<String, String>? = null,
    listener: Player.Listener? = null,
    decoderConfiguration: DecoderConfiguration,
    audioOnly: Boolean = false,
    properties: PlayerNotificationProperties? = null,
    excludeMediaSession: Boolean,
    playlistPreloadConfiguration: PlaylistPreloadConfiguration? = null,
) : AdComposedPlayer, PlayerAdapter.Listener {

    // Registration does not keep a listener alive, and the concurrent queue tolerates adds and
    // removes during dispatch. Cleared references are skipped when dispatching and pruned only by
    // removeListener.
    private val listeners = ConcurrentLinkedQueue<WeakReference<Player.Listener>>()
    // Same weak-reference scheme as listeners, for the network, stream and metadata updates sent
    // by dispatchAuxiliaryEvent.
    private val auxiliaryListeners: ConcurrentLinkedQueue<WeakReference<Player.AuxiliaryListener>> =
        ConcurrentLinkedQueue()
    // Event processing, ad and auxiliary dispatch, and progress notification all run here on the
    // main dispatcher. SupervisorJob keeps one failed child coroutine from cancelling the others.
    private val corePlayerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Held around each transition in send, so reading currentState, transitioning and writing it
    // back happen as one step.
    private val mutex: kotlinx.coroutines.sync.Mutex = kotlinx.coroutines.sync.Mutex()

    // Written by auxiliary event 209. The setter drops empty lists, so after [1000, 5000] is set,
    // assigning emptyList() keeps [1000, 5000].
    override var cuePoints: List<Long> = emptyList()
        set(cuePoints) {
            if (cuePoints.isNotEmpty()) {
                field = cuePoints
            }
        }

    // Lazy, but the stateMachine initializer reads it during construction, so the adapter is
    // created while CorePlayer is being built. audioOnly picks the audio adapter and ignores every
    // other argument; otherwise this player is passed as the adapter's listener.
    override val playerAdapter: PlayerAdapter by lazy {
        if (audioOnly) PlayerAdapterFactory().createAudioAdapter() else
            PlayerAdapterFactory().createAdapter(
                looper,
                contentURL,
                mediaType,
                licenseUrl,
                drmScheme,
                downloadID,
                mediaPlaylistItems,
                appContext,
                userAgent,
                playbackProperties,
                repeatPlaybackOnStreamEnd,
                this,
                networkStack,
                mediaMetadata,
                preferredAudioMimeTypes,
                preferredVideoMimeTypes,
                preferredSubtitleLanguage,
                preferredAudioLanguage,
                seekPreference,
                renderingView,
                renderingSurface,
                // the default logger is not handed to the adapter
                if (playerLogger === defaultCorePlayerLogger) null else playerLogger,
                customHeaders,
                decoderConfiguration,
                excludeMediaSession,
                playlistPreloadConfiguration
            )
    }

    // The state machine's context shares this player's adapter and listeners queue.
    private val stateMachine =
        playerStateMachine(PlayerContext(playerAdapter, listeners, playerLogger))

    // Set in init from the empty state before any event can be sent; send and the state getters
    // depend on it being initialised.
    private lateinit var currentState: State<PlayerState>

    /*
    * Event Dispatcher
    * */
    internal fun send(event: Any) {
        playerLogger.trace { "Event: $event" }
        // Each event runs in its own coroutine on the main dispatcher. The state seen before the
        // lock is compared with the state after the transition. Only a real change updates the
        // thumbnail preview and calls onStateChange, so a transition that keeps the same State
        // notifies nobody.
        corePlayerScope.launch {
            val previousState = currentState
            val newState = mutex.withLock {
                currentState = stateMachine.transition(currentState, event)
                currentState
            }

            if (newState != previousState) {
                val previousPlayerState = PlayerStateInfo.from(previousState)
                val currentPlayerState = PlayerStateInfo.from(newState)

                playerLogger.trace {
                    "State changed from: $previousPlayerState to $currentPlayerState"
                }

                // Keeps the preview's playback state in step; skipped while no preview exists.
                thumbnailPreview?.playbackState = currentPlayerState.playbackState

                forEachPlayerListener {
                    it.onStateChange(
                        currentPlayerState.playbackState,
                        currentPlayerState.bufferingState,
                        currentPlayerState.seekingState
                    )
                }

            }
        }
    }

    /*
    * Events emitted by the player adapter, turned into state machine events
    * and passed on to the listeners
    * */
    override fun onEvent(
        eventType: Int,
        currentTimeInMS: Long,
        windowDurationInMS: Long,
        epochTimeInMS: Long,
        sArg1: String,
        sArg2: String
    ) {
        playerLogger.trace { "Event Type: $eventType" }
        // Codes 101, 102 and 105 to 109 evaluate to a PlayerEvent that the trailing also hands to
        // send. Codes 103, 104 and 110 send for themselves and return early, so also never runs
        // for them, and any other code is dropped.
        when (eventType) {
            101 -> PlayerEvent.PlaybackEvent.PlaybackIdle
            102 -> {
                // Variants are sorted before PlaybackReady is sent, so the VFPO monitor has a
                // bitrate-ordered list when later stream info events arrive.
                videoFrameProcessingOffsetMonitor?.orderAvailableVideoVariants()
                PlayerEvent.PlaybackEvent.PlaybackReady
            }

            103 -> {
                send(PlayerEvent.PlaybackEvent.PlaybackRenderStart)
                // Session stats exist only for live streams and are created once, on the first
                // render start; later render starts keep the same instance.
                if (isLive && playbackSessionStats == null) {
                    playbackSessionStats = PlaybackSessionStats()
                }
                return
            }

            104 -> {
                send(
                    PlayerEvent.PlaybackEvent.PlaybackProgress(
                        currentTimeInMS,
                        windowDurationInMS
                    )
                )
                // Window time and duration must be stored before the live offset is computed,
                // because getPlayerLiveOffset reads both; non-live content gets an offset of 0.
                setCurrentTimeInWindowMs(currentTimeInMS)
                setCurrentWindowDurationMs(windowDurationInMS)
                setCurrentEpochTimeMs(epochTimeInMS)
                setCurrentOffsetFromLiveEdgeMs(
                    if (isLive) getPlayerLiveOffset() else 0
                )

                //Generate Thumbnail preview
                if (!isLive &&
                    currentTimeInWindowMs > 0 &&
                    playbackState == PlaybackState.STARTED &&
                    thumbnailPreview == null &&
                    !isPlayingAd
                ) {
                    playerLogger.trace { "Current window duration = $currentWindowDurationMs" }
                    // The guard above lets this run only while thumbnailPreview is null, so a
                    // preview is built at most once, and only when a preview URL was given. Its
                    // duration comes from currentWindowDurationMs, which was just updated.
                    thumbnailPreviewURL?.let {
                        thumbnailPreview = createThumbnailPreview(
                            appContext,
                            thumbnailPreviewURL,
                            maxConcurrentThumbnailDownloads,
                            thumbnailPreviewConfig,
                            playbackProperties.initialStartTimeMs
                        )
                    }
                }

                // onProgressUpdate runs in a separate coroutine, after this call returns, with the
                // values of this event.
                corePlayerScope.launch {
                    forEachPlayerListener {
                        it.onProgressUpdate(
                            currentTimeInMS, windowDurationInMS
                        )
                    }
                }

                return
            }

            105 -> PlayerEvent.PlaybackEvent.PlaybackEnded
            106 -> PlayerEvent.PlaybackEvent.PlaybackBufferingStart
            107 -> PlayerEvent.PlaybackEvent.PlaybackBufferingEnd
            108 -> PlayerEvent.PlaybackEvent.PlaybackSeekStart
            109 -> PlayerEvent.PlaybackEvent.PlaybackSeekEnd

            110 -> {
                send(PlayerEvent.PlaybackEvent.PlayerDisposed)
                // Removes the lifecycle callback registered in init; on the audio adapter path
                // none was registered and this is skipped.
                appLifecycleEventCallback?.let {
                    AppProcessLifecycleObserver.unregisterAppLifecycleEventCallback(
                        it
                    )
                }
                return
            }

            else -> return
        }.also { event -> send(event) }
    }

    override fun onPlaybackRecoveryStatus(recoveryStatus: PlaybackRecoveryStatus) {
        // Logged through the default logger, then forwarded to every live player listener without
        // touching the state machine.
        defaultCorePlayerLogger.info { "Playback Recovery Status: ${recoveryStatus.reportingEventPayload}" }
        forEachPlayerListener {
            it.onPlaybackRecoveryStatus(recoveryStatus)
        }
    }

    /*
    * PlayerView is available and can be accessed by client
    * */
    override fun onPlayerViewAvailable(playerView: FrameLayout) {
        forEachPlayerListener {
            it.onPlayerViewAvailable(playerView)
        }
    }

    override fun onRawPlayerReady() {
        forEachPlayerListener {
            it.onRawPlayerReady()
        }
    }

    /*
    * Ad events are dispatched on the main scope
    * */
    override fun onAdEvent(event: Int, params: Any?) {
        // Posted to the main dispatcher, so ad listeners run on the main thread whichever thread
        // the adapter calls from.
        corePlayerScope.launch {
            dispatchAdEvent(event, this@CorePlayer, params)
        }
    }

    /*
    * Auxiliary events are dispatched on the main scope
    * */
    override fun onAuxiliaryEvent(event: Int, params: Any?) {
        // Auxiliary dispatch likewise always runs in a main-dispatcher coroutine.
        corePlayerScope.launch {
            dispatchAuxiliaryEvent(event, this@CorePlayer, params)
        }
    }

    /*
   * Component: Exo Player Adapter Related
   * Event Type: Error Occurred in Exo Player
   * */
    override fun onError(error: Error) {
        // Adapter errors become a PlaybackError event for the state machine; no listener is called
        // directly here.
        send(PlayerEvent.PlaybackEvent.PlaybackError(error))
    }

    fun forEachAdEventListener(action: (AdEventListener) -> Unit) {
        // adListeners is a plain mutable list, so it is copied to an array first, and listeners
        // added or removed during dispatch do not disturb the loop.
        adListeners.toTypedArray().forEach { ref ->
            ref.get()?.let(action)
        }
    }

    fun forEachPlayerListener(action: (Player.Listener) -> Unit) {
        // Walks the concurrent queue directly; its iterator does not throw on concurrent changes,
        // so a callback may add or remove listeners.
        listeners.forEach { ref ->
            ref.get()?.let(action)
        }
    }

    fun forEachAuxiliaryListener(action: (Player.AuxiliaryListener) -> Unit) {
        auxiliaryListeners.forEach {
            it.get()?.let(action)
        }
    }

    // Filled through the AdComposedPlayer API; in this class only forEachAdEventListener reads it.
    override val adListeners = mutableListOf<WeakReference<AdEventListener>>()

    @Deprecated("Deprecated")
    override var adEventListener: AdEventListener? = null

    // The getter always returns null, so an assigned value is never read back.
    override var adSessionId: String? = null
        get() = null

    override var omEventObserver: OpenMeasurementEventObserver? = null

    override suspend fun getThumbnail(time: Long, callback: (Bitmap?) -> Unit) {
        // The adapter is asked when thumbnailPreview is null or when the preview's getThumbnail
        // call yields null.
        thumbnailPreview?.getThumbnail(time, callback) ?: playerAdapter.getThumbnail(time, callback)
    }

    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
        playerAdapter.updateMediaMetadata(mediaMetadata)
    }

    // The four timing fields keep this initial value until the first progress event (104) stores
    // real ones, and they change only through the public setters below.
    final override var currentTimeInWindowMs: Long = -9223372036854775807L
        private set
    final override var currentEpochTimeMs: Long = -9223372036854775807L
        private set
    final override var currentWindowDurationMs: Long = -9223372036854775807L
        private set
    final override var currentOffsetFromLiveEdgeMs: Long = -9223372036854775807L
        private set

    private var thumbnailPreview: ThumbnailPreview? = null
    // Created in init only when playbackProperties.monitorVFPO is set. It receives sorted variants
    // on event 102 and stream info on auxiliary event 206.
    internal var videoFrameProcessingOffsetMonitor: VideoFrameProcessingOffsetMonitor? = null

    // Created on the first render start of a live stream. When present, it adjusts stream info for
    // auxiliary listeners and records stream timeline transitions.
    internal var playbackSessionStats: PlaybackSessionStats? = null

    // Registered in init for non-audio adapters and unregistered on dispose event 110.
    private var appLifecycleEventCallback: AppLifecycleEventCallback? = null

    init {
        // Starts the device capability query without delaying construction.
        corePlayerScope.launch {
            checkDevicePerformance()
        }

        listener?.let {
            addListener(it)
        }

        // The state machine is entered from the empty state with an empty event, giving the
        // starting state that every later send transitions from.
        synchronized(this) {
            currentState =
                stateMachine.transition(State.STATE_EMPTY, "")
        }
        playerLogger.trace { "currentState = $currentState" }

        // The audio adapter is activated with the playlist and notification properties and gets no
        // lifecycle handling; every other adapter gets the lifecycle callback below.
        if (playerAdapter is AudioContentMediaControllerAdapter) {
            (playerAdapter as AudioContentMediaControllerAdapter).activateAdapter(
                this,
                mediaPlaylistItems,
                playbackProperties,
                properties
            )
        } else {
            appLifecycleEventCallback = object : AppLifecycleEventCallback {
                override fun onAppBackground() {
                    playerLogger.trace { "onAppBackground" }
                    // pause playback in background unless an audio stream is playing
                    if (!playerAdapter.isPlayingAudioStream) {
                        // Pauses only when the adapter reports it is playing. It goes through
                        // pause(), so listeners see PlayerAction.PAUSE and the state machine
                        // receives Pause.
                        playerAdapter.takeIf { it.isPlaying }?.let { pause() }
                    }
                    // Only ExoPlayerAdapter tracks foreground state: background and pause clear
                    // it, while foreground and resume set it.
                    if (playerAdapter is ExoPlayerAdapter) {
                        (playerAdapter as ExoPlayerAdapter).isAppInForeground = false
                    }
                }

                override fun onAppForeground() {
                    playerLogger.trace { "onAppForeground" }
                    if (playerAdapter is ExoPlayerAdapter) {
                        (playerAdapter as ExoPlayerAdapter).isAppInForeground = true
                    }
                }

                override fun onAppPaused() {
                    playerLogger.trace { "onAppPaused" }
                    if (playerAdapter is ExoPlayerAdapter) {
                        (playerAdapter as ExoPlayerAdapter).isAppInForeground = false
                    }
                }

                override fun onAppResumed() {
                    playerLogger.trace { "onAppResumed" }
                    if (playerAdapter is ExoPlayerAdapter) {
                        (playerAdapter as ExoPlayerAdapter).isAppInForeground = true
                    }
                }

            }
            AppProcessLifecycleObserver.registerAppLifecycleEventCallback(appLifecycleEventCallback!!)
        }

        if (playbackProperties.monitorVFPO) {
            videoFrameProcessingOffsetMonitor = VideoFrameProcessingOffsetMonitor(this)
        }

    }

    override fun load() {
        // The security check runs before every load. On failure, listeners get the error, and
        // neither onPlayerAction nor the Load event happens.
        checkForJailbreak()?.run {
            forEachPlayerListener {
                it.onError(this)
            }
        } ?: run {
            forEachPlayerListener {
                it.onPlayerAction(PlayerAction.LOAD)
            }
            send(PlayerEvent.UserEvent.Load)
        }
    }

    override fun play() {
        // Same gate as load: a failed check reports the error and suppresses PLAY.
        checkForJailbreak()?.run {
            forEachPlayerListener {
                it.onError(this)
            }
        } ?: run {
            forEachPlayerListener {
                it.onPlayerAction(PlayerAction.PLAY)
            }
            send(PlayerEvent.UserEvent.Play)
        }
    }

    // Pause and stop skip the security check, so they still work on a device that fails it.
    override fun pause() {
        forEachPlayerListener {
            it.onPlayerAction(PlayerAction.PAUSE)
        }
        send(PlayerEvent.UserEvent.Pause)
    }

    override fun stop() {
        forEachPlayerListener {
            it.onPlayerAction(PlayerAction.STOP)
        }
        send(PlayerEvent.UserEvent.Stop)
    }

    // Seek forward, seek back, seek to live edge and abort go straight to the state machine, with
    // no listener action and no security check.
    override fun seekForward() {
        send(PlayerEvent.UserEvent.SeekForward)
    }

    override fun seekBack() {
        send(PlayerEvent.UserEvent.SeekBack)
    }

    override fun abort(error: Error) {
        send(PlayerEvent.UserEvent.Abort(error))
    }

    override fun seek(seekPoint: Long, seekPreference: SeekPreference?) {
        // Position seeks pass the security check first but, unlike load and play, report no
        // onPlayerAction.
        checkForJailbreak()?.run {
            forEachPlayerListener {
                it.onError(this)
            }
        } ?: run {
            send(PlayerEvent.UserEvent.Seek(seekPoint, seekPreference))
        }
    }

    override fun seekToLiveEdge() {
        send(PlayerEvent.UserEvent.SeekToLiveEdge)
    }

    override fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        // Session stats see the timeline transition before listeners do; without live stats only
        // listeners are told.
        playbackSessionStats?.onStreamTimelineTransition(streamTimelineEvent, streamTimelineMetadata)
        forEachPlayerListener {
            it.onEventReceived(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
        }
    }

    override fun addListener(listener: Player.Listener) {
        // Duplicates are not checked, so adding the same listener twice delivers each callback
        // twice.
        listeners.add(WeakReference(listener))
    }

    override fun removeListener(listener: Player.Listener) {
        // Removes every entry for this listener and also prunes references whose listener was
        // collected.
        listeners.removeIf { ref ->
            ref.get() == null || ref.get() == listener
        }
    }

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        auxiliaryListeners.add(WeakReference(listener))
    }

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        auxiliaryListeners.removeIf { ref ->
            ref.get() == null || ref.get() == listener
        }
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

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        playerAdapter.replaceMediaPlaylistItem(index, mediaPlaylistItem)
    }

    override fun clearMediaPlaylist() {
        playerAdapter.clearMediaPlaylist()
    }

    // onEvent calls all four of these setters on each progress event.
    fun setCurrentEpochTimeMs(currentEpochTimeMs: Long) {
        this.currentEpochTimeMs = currentEpochTimeMs
    }

    fun setCurrentOffsetFromLiveEdgeMs(currentOffsetFromLiveEdgeMs: Long) {
        this.currentOffsetFromLiveEdgeMs = currentOffsetFromLiveEdgeMs
    }

    fun setCurrentTimeInWindowMs(currentTimeInWindowMs: Long) {
        this.currentTimeInWindowMs = currentTimeInWindowMs
    }

    fun setCurrentWindowDurationMs(currentWindowDurationMs: Long) {
        this.currentWindowDurationMs = currentWindowDurationMs
    }

    override val playbackState: PlaybackState get() {
        // Takes the first active value of the PLAYBACK region; a missing region throws
        // IllegalArgumentException. The buffering and seeking getters below do the same for their
        // regions.
        val playbackState = requireNotNull(currentState.valueMap[PlayerState.PLAYBACK]) {
            "playbackState cannot be null"
        }
        return playbackState.activeValues()[0] as PlaybackState
    }

    override val bufferingState: BufferingState get() {
        val bufferingState = requireNotNull(currentState.valueMap[PlayerState.BUFFERING]) {
            "bufferingState cannot be null"
        }
        return bufferingState.activeValues()[0] as BufferingState

    }

    override val seekingState: SeekingState get() {
        val seekingState = requireNotNull(currentState.valueMap[PlayerState.SEEKING]) {
            "seekingState cannot be null"
        }
        return seekingState.activeValues()[0] as SeekingState
    }

    override val isPlayingAd: Boolean get() {
        return playerAdapter.isPlayingAd
    }

    override val isLive: Boolean get() {
        return playerAdapter.isLive
    }

    override val adInsertionType: AdInsertionType? = null

    /**
     * The delegate is given the assetURL argument of the key request. The
     * callback always receives a non-null byte array. On error it gets an empty array plus the
     * error. Without a delegate it gets an empty array and no error.
     */
    override fun onKeyResponseRequired(
        assetURL: String,
        request: DRMKeyRequest,
        callback: Callback<ByteArray, Error>
    ) {
        // Copied to a local so the null check holds for the whole call even if drmDelegate is
        // reassigned meanwhile.
        val drmDelegate = drmDelegate
        if (drmDelegate != null) {
            drmDelegate.onKeyResponseRequired(
                assetURL,
                request
            ) { response, error ->
                if (error != null) {

                    defaultCorePlayerLogger.error { "error occurred in getting key response $error" }

                    // Every error is logged and passed on; codes other than 517 and 518 also get a
                    // warning.
                    if (error.getComponentErrorCode().let { it != 517 && it != 518 }) {
                        defaultCorePlayerLogger.warn { "Unexpected DRM error code: ${error.getComponentErrorCode()} Error: $error" }
                    }
                    callback.complete(byteArrayOf(), error)
                } else {
                    // A null response without an error is turned into an empty array.
                    callback.complete(response ?: byteArrayOf(), null)
                }
            }
        } else {
            callback.complete(byteArrayOf(), null)
        }
    }

    override val playerContext: com.ixletor.vstb7.player.model.PlayerContext =
        com.ixletor.vstb7.player.model.PlayerContext.MAIN

    override var drmDelegate: DRMDelegate? = null

    override val availableAudioLanguages: List<AudioLanguageInfo> get() {
        return playerAdapter.availableAudioLanguages
    }

    override val availableSubtitleLanguages: List<String> get() {
        return playerAdapter.availableSubtitleLanguages
    }

    override fun getCurrentMediaPlaylistItem(): MediaPlaylistItem? {
        return playerAdapter.getCurrentMediaPlaylistItem()
    }

    override fun getCurrentMediaPlaylistItemIndex(): Int {
        return playerAdapter.getCurrentMediaPlaylistItemIndex()
    }

    override fun setCurrentPlayingIndex(index: Int) {
        playerAdapter.setCurrentPlayingIndex(index)
    }

    override fun getAllMediaPlaylistItems(): List<MediaPlaylistItem>? {
        return playerAdapter.getAllMediaPlaylistItems()
    }

    override fun getMediaPlaylistItemCount(): Int {
        return playerAdapter.getMediaPlaylistItemCount()
    }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        return playerAdapter.getMediaPlaylistItemAt(index)
    }

    override fun removeMediaPlaylistItem(index: Int) {
        playerAdapter.removeMediaPlaylistItem(index)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        playerAdapter.removeMediaPlaylistItems(fromIndex, toIndex)
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        playerAdapter.moveMediaPlaylistItem(currentIndex, newIndex)
    }

    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        playerAdapter.setMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun getNextMediaPlaylistItemIndex(): Int {
        return playerAdapter.getNextMediaPlaylistItemIndex()
    }

    override fun getPreviousMediaPlaylistItemIndex(): Int {
        return playerAdapter.getPreviousMediaPlaylistItemIndex()
    }

    override var audioVolume: Float
        get() = playerAdapter.audioVolume
        set(volume) {
            // Zero is routed through audioVolumeMuted, which writes 0 to the adapter; any other
            // value is written as is.
            if (volume == 0f) {
                audioVolumeMuted = true
            } else {
                playerAdapter.audioVolume = volume
            }
        }

    override var audioVolumeMuted: Boolean
        get() = playerAdapter.audioVolume == 0f
        set(value) {
            // Unmuting always writes 1, not the volume before muting: 0.4, then mute, then unmute
            // gives 1.0. The getter treats any volume of exactly 0 as muted.
            playerAdapter.audioVolume = if (value) 0f else 1f
        }

    override var deviceAudioVolume: Int
        get() = playerAdapter.getDeviceAudioVolume()
        set(value) {
            playerAdapter.setDeviceAudioVolume(value)
        }

    override val deviceAudioMaxVolume: Int
        @Throws(InterruptedException::class)
        get() = playerAdapter.getDeviceAudioMaxVolume()

    override var subtitleBottomMarginPosition: Int = 0
        set(value) {
            // Kept locally and pushed to the adapter on each set; the getter returns the stored
            // field, not the adapter's value.
            field = value
            playerAdapter.setSubtitleBottomMarginPosition(value)
        }

    override fun seekToNextMediaPlaylistItem() {
        playerAdapter.seekToNextMediaPlaylistItem()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        playerAdapter.seekToPreviousMediaPlaylistItem()
    }

    override val captionSettingsSelector: CaptionSettingsSelector
        get() = playerAdapter.getCaptionSettingSelector()

    override val playerView: FrameLayout?
        get() = playerAdapter.getPlayerView()

    override val subtitleView: FrameLayout?
        get() = playerAdapter.getSubtitleView()


    override val adPlayerViews: List<FrameLayout>?
        get() = playerAdapter.getAdPlayerViews()


    override val rawPlayer: Any? get() {
        return playerAdapter.rawPlayer
    }

    // Falls back to a default StreamInformation when the adapter has none, so callers never get
    // null.
    override val streamInformation: StreamInformation
        get() = playerAdapter.streamInfo ?: StreamInformation()

    override var playbackRateFactor: Float
        @Throws(InterruptedException::class)
        get() = playerAdapter.getPlaybackRate()
        set(rateFactor) {
            playerAdapter.setPlaybackRate(rateFactor)
        }

    override var resizeMode: ResizeMode
        get() = playerAdapter.getResizeMode()
        set(value) {
            playerAdapter.setResizeMode(value)
        }

    override var preferredAudioMimeTypes: Array<String>?
        get() = playerAdapter.getPreferredMimeTypes(TrackVariantInfo.Type.AUDIO)
        set(value) {
            // A null assignment is ignored and leaves the adapter's preferences unchanged; the
            // video setter below behaves the same way.
            value?.let {
                playerAdapter.setPreferredMimeTypes(TrackVariantInfo.Type.AUDIO, value)
            }
        }

    override var preferredVideoMimeTypes: Array<String>?
        get() = playerAdapter.getPreferredMimeTypes(TrackVariantInfo.Type.VIDEO)
        set(value) {
            value?.let {
                playerAdapter.setPreferredMimeTypes(TrackVariantInfo.Type.VIDEO, value)
            }
        }

    override fun setPreferredMimeTypes(type: TrackVariantInfo.Type, preferredMimeTypes: Array<String>) {
        // Runs the interface's default implementation first, then applies the types to the
        // adapter.
        super.setPreferredMimeTypes(type, preferredMimeTypes)
        playerAdapter.setPreferredMimeTypes(type, preferredMimeTypes)
    }

    override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        playerAdapter.setPreferredTrackVariant(type, variantInfo)
    }

    override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) {
        playerAdapter.setRepeatMode(enableRepeatMode, repeatTimeline)
    }

    override fun setShuffleMode(enableShuffleMode: Boolean, shuffledIndices: IntArray?, randomSeed: Long?) {
        playerAdapter.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        playerAdapter.seekTo(mediaItemIndex, positionMs)
    }

    override fun setPreferredSubtitleLanguage(languageCode: String) {
        playerAdapter.setPreferredSubtitleLanguage(languageCode)
    }

    override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
        playerAdapter.setPreferredAudioLanguage(audioLanguageInfo)
    }

    override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
        playerAdapter.setPreferredBitrateThresholds(maxBitrate, minBitrate)
    }

    @Deprecated("Deprecated")
    override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, peakBitrate: Int) {
        playerAdapter.setPreferredPeakBitrateThreshold(type, peakBitrate)
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        return playerAdapter.availableMimeType(type)
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        return playerAdapter.availableTrackVariants(type)
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return playerAdapter.activeTrackVariant(type)
    }

    override fun hasNextMediaPlaylistItem(): Boolean {
        return playerAdapter.hasNextMediaPlaylistItem()
    }

    override fun hasPreviousMediaPlaylistItem(): Boolean {
        return playerAdapter.hasPreviousMediaPlaylistItem()
    }

    @Throws(MediaCodecUtil.DecoderQueryException::class)
    override fun getMaxSupportedSecuredDecoderInstances(mimeType: String, tunnelingMode: Boolean): Int {
        // Answered by the decoder utility, not the adapter; the query may throw
        // DecoderQueryException.
        return maxSupportedSecuredDecoders(mimeType, tunnelingMode)
    }


    // Returns null when insecure devices are allowed or every policy passes. Otherwise it returns
    // an Error carrying the failure value from checkSecurityPolicies.
    private fun checkForJailbreak(): Error? = if (!allowPlaybackOnInsecureDevice) {
        when (val policyResult = checkSecurityPolicies(
            appContext, additionalSecurityPolicy
        )) {
            is Result.Failure -> Error.create(
                4194833, "Aborting Playback, Jailbreak device detected. Reason: ${policyResult.value}"
            )

            is Result.Success -> null
        }
    } else {
        null
    }

    // Caps the video bitrate once, when the average video frame processing offset drops to or
    // below the low end of playbackProperties.vfpoMonitoringRange. orderAvailableVideoVariants
    // must run before any adaptation can happen.
    class VideoFrameProcessingOffsetMonitor(
        private val player: Player,
    ) {

        /**
         * Null until orderAvailableVideoVariants runs, then sorted by ascending bitrate.
         */
        private var videoVariants: List<TrackVariantInfo>? = null
        /**
         * Set after the first cap and never cleared in this class, so each monitor applies the cap
         * at most once.
         */
        private var variantCapped: Boolean = false

        fun adaptMaxBitRateOnLowVideoFrameProcessingOffset(streamInfo: StreamInformation) {
            val vfpo: Long = streamInfo.videoFrameProcessingOffsetAverage

            // Negative values are logged. -1 then stops adaptation, while other negative values
            // can still reach the cap check.
            if(vfpo < 0){
                defaultCorePlayerLogger.info { "VFPO Monitor: VFPO value $vfpo" }
            }

            if (!proceedWithBitRateAdaptation(vfpo)) {
                return
            }
            val vfpoMonitoringRange = player.playbackProperties.vfpoMonitoringRange

            // Example: with variants 800000, 1500000 and 3000000, a range start of 10 and a vfpo
            // of 8, the max threshold becomes 1500000 and the min 800000. With exactly two
            // variants, the max becomes the lowest bitrate.
            if (!variantCapped && vfpo <= vfpoMonitoringRange.first.toLong()) {
                // cap to the variant just below the highest bitrate
                player.playerAdapter.setPreferredBitrateThresholds(
                    videoVariants!![videoVariants!!.lastIndex - 1].bitRate,
                    videoVariants!!.first().bitRate
                )
                variantCapped = true
                defaultCorePlayerLogger.info { "Video Variant Caped Due to Low VFPO, max bitrate: ${videoVariants!![videoVariants!!.lastIndex - 1].bitRate}" }
            }
        }

        private fun proceedWithBitRateAdaptation(vfpo: Long): Boolean {
            // Needs at least two variants, which also keeps lastIndex - 1 in range, and a vfpo
            // other than -1.
            return (videoVariants?.size ?: 0) >= 2 && vfpo != (-1).toLong()
        }

        fun orderAvailableVideoVariants() {
            // Ascending order makes first the lowest and last the highest bitrate.
            videoVariants = player.availableTrackVariants(TrackVariantInfo.Type.VIDEO)
                .sortedBy { it.bitRate }
        }
    }

    private fun createThumbnailPreview(
        appContext: Context,
        thumbnailPreviewURL: String,
        maxConcurrentThumbnailDownloads: Int?,
        thumbnailPreviewConfig: ThumbnailPreviewConfig?,
        initialStartTimeMs: Long?
    ): ThumbnailPreview {
        // Only config values that are non-null override the builder's defaults. The preview is
        // built with the window duration current at creation time.
        return ThumbnailPreview.Builder(thumbnailPreviewURL).apply {
            thumbnailPreviewConfig?.noOfColumns?.let { noOfColumns(it) }
            thumbnailPreviewConfig?.noOfRows?.let { noOfRows(it) }
            thumbnailPreviewConfig?.thumbnailHeight?.let { thumbnailHeight(it) }
            thumbnailPreviewConfig?.thumbnailWidth?.let { thumbnailWidth(it) }
            thumbnailPreviewConfig?.keyframeDurationMs?.let { keyframeDuration(it) }
            maxConcurrentThumbnailDownloads?.let { maxConcurrentThumbnailDownloads(it) }
            thumbnailPreviewConfig?.isPrefetchRequired?.let { prefetchRequired(it) }
            thumbnailPreviewConfig?.shouldDeleteFromDiskOnExit?.let {
                shouldDeleteFromDiskOnExit(it)
            }
            initialStartTimeMs?.let { playerInitialPositionMs(it) }
        }.build(appContext, currentWindowDurationMs)
    }

    /*
    * Returns player Live Offset
    * [ Seekable Window Duration - Current Position]
    * */
    private fun getPlayerLiveOffset(): Long {
        // Example: a live window end of 60000 ms and a position of 55000 ms give 5000 ms. The end
        // comes from the Exo adapter's latest window when available, otherwise from the last
        // stored window duration.
        val seekableWindowEndMS = (playerAdapter as? ExoPlayerAdapter)?.latestWindow?.durationMs
            ?: currentWindowDurationMs
        return seekableWindowEndMS - currentTimeInWindowMs
    }

    private fun deliverBitmap(callback: Player.ThumbnailCallback, bitmap: Bitmap?) {
        // Hops back to the main scope; deliverThumbnail then switches to Dispatchers.Main again
        // for the callback.
        corePlayerScope.launch {
            deliverThumbnail(callback, bitmap)
        }
    }

    override fun getThumbnail(seekPositionMsec: Long, callback: Player.ThumbnailCallback) {
        // The lookup starts on the IO dispatcher, and the bitmap, possibly null, reaches the
        // callback on the main thread.
        corePlayerScope.launch(Dispatchers.IO) {
            getThumbnail(seekPositionMsec) { bitmap -> deliverBitmap(callback, bitmap) }
        }
    }

    /**
     * Data class to store player state information.
     *
     * @property playbackState The current playback state of the player.
     * @property bufferingState The current buffering state of the player.
     * @property seekingState The current seeking state of the player.
     */
    data class PlayerStateInfo(
        val playbackState: PlaybackState,
        val bufferingState: BufferingState,
        val seekingState: SeekingState,
    ) {
        /**
         * The leading newline starts the state on its own line in log output.
         */
        override fun toString(): String =
            "\nplayback: $playbackState, buffering: $bufferingState, seeking: $seekingState"

        companion object {
            /**
             * Takes the first active value of each of the three regions. A missing region throws
             * IllegalArgumentException, and a value of the wrong type throws ClassCastException.
             */
            fun from(state: State<*>): PlayerStateInfo {

                val playbackValue = state.valueMap[PlayerState.PLAYBACK]
                    ?: throw IllegalArgumentException("Required value was null.")
                val bufferingValue = state.valueMap[PlayerState.BUFFERING]
                    ?: throw IllegalArgumentException("Required value was null.")
                val seekingValue = state.valueMap[PlayerState.SEEKING]
                    ?: throw IllegalArgumentException("Required value was null.")

                val playbackState = playbackValue.activeValues()[0] as PlaybackState
                val bufferingState = bufferingValue.activeValues()[0] as BufferingState
                val seekingState = seekingValue.activeValues()[0] as SeekingState

                return PlayerStateInfo(playbackState, bufferingState, seekingState)
            }
        }
    }

}
