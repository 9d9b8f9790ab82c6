/*
 * Implements the player adapter interface for audio by driving a media3 MediaBrowser connected to
 * the audio content library service, and turns that browser's player callbacks into numbered
 * events and auxiliary events for weakly held listeners. The shared instance comes from
 * getInstance(), and creating it starts the asynchronous connection. activateAdapter() queues
 * listeners, items and properties, and load() plays the first queued item either at once or as
 * soon as the connection completes. Every browser call goes through the nullable mediaBrowser, so
 * before a connection, or after a failed one, most calls do nothing and getters return defaults.
 * Reads made off the main thread hop onto it and wait up to five seconds, while writes are posted
 * there without waiting, and destroy() stops the one-second progress loop, cancels the coroutine
 * scope and releases the browser.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.util.Util
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.MediaPlaylistItemTransitionInfo
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.audio.browser.service.util.ServiceResolver
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.internal.PlaybackSessionStats
import com.ixletor.vstb7.player.internal.PlayerEvent
import com.ixletor.vstb7.player.internal.exo.error.toError
import com.ixletor.vstb7.player.internal.exo.playlist.toIncludeMetadataConfiguration
import com.ixletor.vstb7.player.internal.exo.playlist.toMediaItem
import com.ixletor.vstb7.player.internal.exo.playlist.toMediaPlaylistItem
import com.ixletor.vstb7.player.internal.exo.playlist.toMediaPlaylistItems
import com.ixletor.vstb7.player.internal.exo.playlist.getMediaPlaylistItemTransitionTrigger
import com.ixletor.vstb7.player.internal.exo.util.createDownloadMediaItem
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.util.getApplicationContext
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

private const val AUDIO_MEDIA_CONTROLLER_ADAPTER_TAG = "AUDIO_MEDIA_CONTROLLER_ADAPTER"

/**
 * Created on first use, after which every read returns the same logger, tagged and prefixing
 * call-site info.
 */
val audioMediaControllerAdapterLogger : Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(AUDIO_MEDIA_CONTROLLER_ADAPTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

private const val THREAD_SYNC_TIMEOUT = 5L

private const val MAX_PLAYBACK_RATE = 1f

private const val MIN_PLAYBACK_RATE = 0f



class AudioContentMediaControllerAdapter : PlayerAdapter {

    @Deprecated("Deprecated")
    override var streamId: String? = null
    /**
     * Main-thread scope for the connection wait, the cross-thread reads and writes and the custom
     * commands. destroy() cancels it, after which nothing launched here runs, so a destroyed
     * instance cannot be reused.
     */
    private val mainScope = MainScope()
    /**
     * Set by load() while the browser is not yet connected, and cleared only when loadMediaItems()
     * finds an item to load.
     */
    private var isPlayerLoadAwaiting = false
    /**
     * Set by each seek method that emits event 108. The next STATE_READY clears it and emits event
     * 109, so a seek that never happens leaves it set until then.
     */
    private var isPlayerSeekPending = false
    /**
     * Incremental seek requests, each cleared only when a seekable item consumes it. A flag left
     * over from a non-seekable item is therefore picked up by the next maybeSeek() and wins over
     * its position.
     */
    private var isIncrementalSeekForward = false

    private var isIncrementalSeekBack = false

    /**
     * Stored by setMediaSession() and returned by getMediaSession(); the adapter never creates a
     * session itself.
     */
    private var mediaSession: MediaSession? = null
    override var repeatPlaybackOnStreamEnd = false

    // Loads the pending items once the browser has connected.
    private var isMediaBrowserConnected by Delegates.observable(false) { _, _, isConnected ->
        if (isConnected && isPlayerLoadAwaiting) {
            loadMediaItems()
        }
    }

    /**
     * Null until the connection future completes successfully, and it stays null if the connection
     * fails.
     */
    private var mediaBrowser: MediaBrowser? = null

    private lateinit var mediaBrowserFuture: ListenableFuture<MediaBrowser>
    private val mediaBrowserListener = MediaBrowserListener()
    private val mediaBrowserPlayerListener = MediaBrowserPlayerListener()
    /**
     * Weak references, so listeners do not keep their owners alive; entries whose listener was
     * collected are skipped but never removed.
     */
    private var listeners: MutableList<WeakReference<PlayerAdapter.Listener>> = mutableListOf()
    /**
     * Queue filled by activateAdapter(); loadMediaItems() takes one item from its head per load.
     */
    private var mediaPlaylistItems: MutableList<MediaPlaylistItem> = mutableListOf()
    /**
     * Last values pushed by the service through custom commands, reported to listeners on each
     * progress tick.
     */
    private var streamInformation = StreamInformation()
    private var networkInformation = NetworkInformation()
    /**
     * Main-looper handler that runs the progress loop.
     */
    private val audioUIHandler = Handler(Looper.getMainLooper())

    /**
     * Re-posts itself every 1000 ms while running, and is started on STATE_READY.
     */
    private val playbackProgressNotifier = AudioProgressNotifier(
        handler = audioUIHandler,
        updateIntervalInMillis = TimeUnit.SECONDS.toMillis(1)
    )

    init {
        // The connection starts as soon as an instance exists, and getInstance() controls when
        // that happens.
        initializeMediaBrowser(getApplicationContext())
    }

    /**
     * Replaced by activateAdapter() with a copy of the properties it is given.
     * initialStartTimeMs from it is used as the start position when an item is set.
     */
    override var playbackProperties: PlaybackProperties = PlaybackProperties()

    /**
     * Wall-clock time of the playback position for live items, in Unix milliseconds, or
     * C.TIME_UNSET for non-live items, for an unknown time or without a browser. Example: a window
     * time of 1_000_000 and a live offset of 30_000 give 970_000. notifyCurrentPlaybackProgress()
     * checks for an empty timeline before reading this, since getWindow is asked for the current
     * index.
     */
    private val currentTimeInEpoch: Long
        get() {
            val timeLine = Timeline.Window()
            var returnTime = C.TIME_UNSET
            mediaBrowser?.run {
                val index = currentMediaItemIndex
                val window = currentTimeline.getWindow(index, timeLine)
                if (isCurrentMediaItemLive) {
                    val windowPosition = currentLiveOffset
                    if (windowPosition != C.TIME_UNSET) {
                        returnTime = window.currentUnixTimeMs - windowPosition
                    } else {
                        // Without a live offset, the window's own current time is used if it is
                        // known.
                        if (window.currentUnixTimeMs != C.TIME_UNSET) {
                            returnTime = window.currentUnixTimeMs
                        }
                    }
                }
            }
            return returnTime
        }

    private fun initializeMediaBrowser(context: Context) {
        // The service class comes from ServiceResolver, and the token names that service component
        // in this app.
        ServiceResolver.audioContentLibraryServiceClass.run {
            val token =
                SessionToken(
                    context,
                    ComponentName(
                        context,
                        this
                    )
                )
            val args = Bundle()
            // Passed to the service as connection hints when it accepts the controller.
            args.putBoolean("androidx.media3.session.MediaNotificationManager", true)
            // The browser is used on the main thread (mainScope, audioUIHandler), whichever thread builds the adapter.
            mediaBrowserFuture = MediaBrowser.Builder(context, token)
                .setListener(mediaBrowserListener)
                .setConnectionHints(args)
                .setApplicationLooper(Looper.getMainLooper())
                .buildAsync()

            // Waits for the connection on the main thread without blocking it.
            mainScope.launch {
                try {
                    mediaBrowser = mediaBrowserFuture.await()
                } catch (exception: Throwable) {
                    // On failure mediaBrowser stays null: later calls through it do nothing, and a
                    // pending load() never runs because nothing else marks the browser connected.
                    audioMediaControllerAdapterLogger.trace { connectFailureMessage(exception) }
                }
                mediaBrowser?.let {
                    // The player listener is attached before the flag is set, so the load that the
                    // flag triggers already reports its state changes.
                    it.addListener(mediaBrowserPlayerListener)
                    isMediaBrowserConnected = it.isConnected
                }
            }
        }
    }

    private fun connectFailureMessage(exception: Throwable) =
        "Failed to connect to MediaController: $exception"

    /**
     * Loads only the head of the queue at playbackProperties.initialStartTimeMs, then prepares and
     * starts playback, leaving the remaining items queued for later load() calls. With an empty
     * queue nothing happens, and a waiting load stays pending.
     */
    private fun loadMediaItems() {
        if (mediaPlaylistItems.isNotEmpty()) {
            isPlayerLoadAwaiting = false
            setMediaPlaylistItem(mediaPlaylistItems.first())
            // Removed after setMediaPlaylistItem, so the same item is not loaded twice.
            mediaPlaylistItems.removeAt(0)
            mediaBrowser?.prepare()
            mediaBrowser?.playWhenReady = true
        }
    }

    /**
     * Consumes whichever incremental flag is set and seeks by the controller's own increment, or
     * clamps to the item's bounds when the preferred increment does not fit. Example going
     * forward: duration 60_000, position 50_000 and a preferred 15_000 leave 10_000, which is not
     * more than 15_000, so it seeks to 60_000. A null preferred increment clears the flag without
     * seeking, and a non-seekable item clears nothing.
     */
    private fun maybeIncrementalSeek() {
        mediaBrowser?.let {
            if (it.isCurrentMediaItemSeekable) {
                when {
                    isIncrementalSeekForward -> {
                        isIncrementalSeekForward = false
                        playbackProperties.preferredSeekForwardIncrementMs?.toLong()?.let { time ->
                            if (it.duration - it.currentPosition > time) {
                                it.seekForward()
                            } else {
                                it.seekTo(it.duration)
                            }
                        }
                    }

                    isIncrementalSeekBack -> {
                        isIncrementalSeekBack = false
                        // Example going back: position 8_000 with a preferred 10_000 seeks to 0
                        // instead of going below the start.
                        playbackProperties.preferredSeekBackIncrementMs?.toLong()?.let { time ->
                            if (it.currentPosition > time) {
                                it.seekBack()
                            } else {
                                it.seekTo(0)
                            }
                        }
                    }
                }
                // Callers have already emitted 108 before calling this.
                audioMediaControllerAdapterLogger.trace { "Start seeking" }
            }
        }
    }

    /**
     * Leftover incremental flags win over seekPositionMs, and only with both clear does it seek to
     * the given position. A non-seekable item or no browser means no seek, even though event 108
     * was already sent and the pending flag stays set.
     */
    private fun maybeSeek(seekPositionMs: Long) {
        mediaBrowser?.let {
            if (it.isCurrentMediaItemSeekable) {
                when {
                    isIncrementalSeekForward -> {
                        isIncrementalSeekForward = false
                        it.seekForward()
                    }

                    isIncrementalSeekBack -> {
                        isIncrementalSeekBack = false
                        it.seekBack()
                    }

                    else -> {
                        it.seekTo(seekPositionMs)
                    }
                }
                audioMediaControllerAdapterLogger.trace { "Start seeking" }
            }
        }
    }

    /**
     * Emits event 104 with the position, duration and live wall-clock time, each read once, so
     * every listener gets the same values.
     */
    private fun notifyCurrentPlaybackProgress() {
        mediaBrowser?.let { controller ->
            if (controller.currentTimeline.isEmpty) {
                audioMediaControllerAdapterLogger.trace { "Timeline is empty" }
                return
            }
            val position = controller.currentPosition
            val duration = controller.duration
            val currentTimeInEpoch = currentTimeInEpoch
            forEachPlayerListener {
                onEvent(
                    104,
                    position,
                    duration,
                    currentTimeInEpoch
                )
            }
        }
    }

    /**
     * Restarts the one-second loop and sends one progress event at once, before the posted loop
     * first runs.
     */
    private fun notifyRendererStarted() {
        startPlaybackProgressNotifier()
        notifyCurrentPlaybackProgress()
    }

    private fun releaseMediaBrowser() {
        // Releases the controller if the future has completed, or cancels the future if it is
        // still pending.
        MediaController.releaseFuture(mediaBrowserFuture)
    }

    private fun forEachPlayerListener(action: PlayerAdapter.Listener.() -> Unit) {
        // Iterates over a copy, so listeners added during a callback do not disturb the loop.
        listeners.toTypedArray().forEach { listener ->
            listener.get()?.let { action(it) }
        }
    }

    fun notifyCurrentNetworkInformation() {
        forEachPlayerListener {
            onAuxiliaryEvent(205, networkInformation)
        }
    }

    /**
     * Listeners get the current value first, and only then is it replaced by PlaybackSessionStats'
     * update, or kept when that returns null, so the update shows on the next tick.
     */
    fun notifyCurrentStreamInformation() {
        forEachPlayerListener {
            onAuxiliaryEvent(206, streamInformation)
        }
        streamInformation = PlaybackSessionStats().getUpdatedStreamInfo(streamInformation) ?: streamInformation
    }

    /**
     * Items with a non-empty download ID play from the offline copy when createDownloadMediaItem
     * finds one. Otherwise, or when it returns null, the online item from toMediaItem() is used.
     */
    private fun resolveMediaItem(item: MediaPlaylistItem): MediaItem {
        if (item.shouldPlayFromDownload()) {
            val downloadId = item.downloadConfiguration?.downloadID ?: return item.toMediaItem()
            val offlineMediaItem = getOfflineMediaItem(downloadId, item)
            if (offlineMediaItem != null) return offlineMediaItem
        }
        return item.toMediaItem()
    }

    private fun resolveMediaItems(items: List<MediaPlaylistItem>): List<MediaItem> {
        return items.map { item -> resolveMediaItem(item) }
    }

    private fun getOfflineMediaItem(
        downloadId: String,
        mediaPlaylistItem: MediaPlaylistItem
    ): MediaItem? {
        // The offline item gets the playlist item's metadata configuration through
        // toIncludeMetadataConfiguration.
        return createDownloadMediaItem(downloadId, logger = audioMediaControllerAdapterLogger)?.toIncludeMetadataConfiguration(
            mediaPlaylistItem
        )
    }

    private fun MediaPlaylistItem.shouldPlayFromDownload() = this.downloadConfiguration?.downloadID.isNullOrEmpty().not()

    private fun startPlaybackProgressNotifier() {
        // Removing first keeps at most one copy of the loop queued on the handler, however often
        // playback becomes ready.
        stopPlaybackProgressNotifier()
        audioUIHandler.post(playbackProgressNotifier)
    }

    private fun stopPlaybackProgressNotifier() {
        // Only STATE_ENDED and destroy() stop the loop for good, so pausing leaves it ticking.
        audioUIHandler.removeCallbacks(playbackProgressNotifier)
    }

    private inner class MediaBrowserListener : MediaBrowser.Listener {

        override fun onError(controller: MediaController, sessionError: SessionError) {
            super.onError(controller, sessionError)
        }

        /**
         * Receives state pushed by the service as custom commands and stores it for the progress
         * loop to report. Unknown actions are ignored, and every command, known or not, is
         * answered with success.
         */
        override fun onCustomCommand(
            controller: MediaController,
            command: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            when (command.customAction) {
                "STREAM_INFO_CHANGED" ->
                    (if (Util.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        command.customExtras.getParcelable("STREAM_INFO_CHANGED", StreamInformation::class.java)
                    } else {
                        command.customExtras.getParcelable<StreamInformation>("STREAM_INFO_CHANGED")
                    })?.let {
                        audioMediaControllerAdapterLogger.trace { streamInformationMessage(it) }
                        streamInformation = it
                    }

                "NETWORK_INFO_CHANGED" ->
                    (if (Util.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        command.customExtras.getParcelable("NETWORK_INFO_CHANGED", NetworkInformation::class.java)
                    } else {
                        command.customExtras.getParcelable<NetworkInformation>("NETWORK_INFO_CHANGED")
                    })?.let {
                        audioMediaControllerAdapterLogger.trace { networkInformationMessage(it) }
                        networkInformation = it
                    }
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        private fun streamInformationMessage(streamInformation: StreamInformation) =
            "Stream Information changed: $streamInformation"

        private fun networkInformationMessage(networkInformation: NetworkInformation) =
            "Network Information changed: $networkInformation"

        override fun onDisconnected(controller: MediaController) {
            super.onDisconnected(controller)
        }
    }


    /**
     * Builds metadata from the playlist item's own metadata and adds the content duration when the
     * browser knows it. An unknown duration is negative (C.TIME_UNSET) and is left out.
     */
    private fun updateMediaMetadataOnMediaTransition(info: MediaPlaylistItemTransitionInfo) {
        val playlistItemMediaMetadata = info.mediaPlaylistItem.baseConfiguration.mediaMetadata
        MediaMetadata.Builder().apply {
            populate(playlistItemMediaMetadata)
            mediaBrowser?.let {
                if (it.contentDuration >= 0L) {
                    setDurationMs(it.contentDuration)
                }
            }
        }.build().also {
            updateMediaMetadata(it)
        }
    }

    /**
     * Translates the remote player's callbacks into listener events. Events sent through
     * CorePlayer reach only listeners that are CorePlayer instances, and others are skipped.
     */
    private inner class MediaBrowserPlayerListener : Player.Listener {

        /**
         * Set on STATE_BUFFERING so that the next STATE_READY sends PlaybackBufferingEnd once.
         */
        private var wasBuffering = false

        override fun onVolumeChanged(volume: Float) {
            forEachPlayerListener {
                onAuxiliaryEvent(208, volume)
            }
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            forEachPlayerListener {
                // Auxiliary event 210 carries the speed and pitch as a pair.
                onAuxiliaryEvent(210, Pair(playbackParameters.speed, playbackParameters.pitch))
            }
        }

        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
            // Only the end of suppression matters: if playback is running again, event 103 is
            // emitted, and other reasons are ignored.
            when (playbackSuppressionReason) {
                Player.PLAYBACK_SUPPRESSION_REASON_NONE -> mediaBrowser?.let {
                    if (it.isPlaying) {
                        forEachPlayerListener { onEvent(103) }
                    }
                }
            }
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            when (reason) {
                // Only playlist changes emit event 212; source updates of the same playlist do
                // not.
                Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED ->
                    forEachPlayerListener {
                        onAuxiliaryEvent(212)
                    }
                else -> Unit
            }
        }

        override fun onPlayerError(exception: PlaybackException) {
            // The error is converted once, and the same object goes to every listener.
            exception.toError(getApplicationContext()).also { error ->
                forEachPlayerListener { onError(error) }
            }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reasonCode: Int) {
            // A null item, which media3 reports when the playlist becomes empty, emits nothing.
            mediaItem?.let {
                val transitionInfo = MediaPlaylistItemTransitionInfo(
                    it.toMediaPlaylistItem(),
                    getMediaPlaylistItemTransitionTrigger(reasonCode)
                )
                forEachPlayerListener {
                    onAuxiliaryEvent(
                        211,
                        transitionInfo
                    )
                }
                // Listeners get event 211 before the session metadata is refreshed.
                updateMediaMetadataOnMediaTransition(transitionInfo)
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            forEachPlayerListener { onAuxiliaryEvent(201) }
        }

        override fun onPlayWhenReadyChanged(
            playWhenReady: Boolean,
            reason: Int
        ) {
            // A user request to play sends Play, and pauses from the user, from audio becoming
            // noisy or from loss of audio focus send Pause. Other reasons are only logged when
            // starting and are ignored when stopping.
            when {
                playWhenReady -> when (reason) {
                    Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST ->
                        forEachPlayerListener {
                            (this as? CorePlayer)?.send(PlayerEvent.UserEvent.Play)
                        }

                    else ->
                        audioMediaControllerAdapterLogger.info { "Play When Ready was changed? reason: $reason" }
                }

                !playWhenReady -> when (reason) {
                    Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST ->
                        forEachPlayerListener {
                            (this as? CorePlayer)?.send(PlayerEvent.RawPlayerEvent.Pause)
                        }

                    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY ->
                        forEachPlayerListener {
                            (this as? CorePlayer)?.send(PlayerEvent.RawPlayerEvent.Pause)
                        }

                    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS ->
                        forEachPlayerListener {
                            (this as? CorePlayer)?.send(PlayerEvent.RawPlayerEvent.Pause)
                        }
                }
            }
        }

        /**
         * Maps states to events in a fixed order, and after the per-state branch every state but
         * buffering also emits event 107.
         */
        override fun onPlaybackStateChanged(playbackState: Int) {
            audioMediaControllerAdapterLogger.trace { "Media Controller PlaybackStateChanged: $playbackState" }
            when (playbackState) {
                Player.STATE_IDLE ->
                    forEachPlayerListener {
                        (this as? CorePlayer)?.send(
                            PlayerEvent.PlaybackEvent.PlaybackIdle
                        )
                    }

                Player.STATE_BUFFERING -> {
                    wasBuffering = true
                    forEachPlayerListener {
                        (this as? CorePlayer)?.send(
                            PlayerEvent.PlaybackEvent.PlaybackBufferingStart
                        )
                    }
                }

                // Order on ready: event 102, then the content-type command while playing, then
                // BufferingEnd after a buffering spell, then event 109 for a pending seek, then
                // event 103, then the progress loop. Event 107 follows below.
                Player.STATE_READY -> {
                    forEachPlayerListener { (this as? CorePlayer)?.onEvent(102) }
                    mediaBrowser?.let { browser ->
                        if (browser.isPlaying) {
                            val isLive = browser.isCurrentMediaItemLive
                            // Tells the service whether the playing item is live, using the same
                            // action name for both the bundle key and the command.
                            Bundle().apply {
                                putBoolean("PLAYER_MEDIA_CONTENT_TYPE_ACTION", isLive)
                            }.let { browser.sendCustomCommand(SessionCommand(
                                "PLAYER_MEDIA_CONTENT_TYPE_ACTION", it
                            ), it) }
                        }
                    }
                    // Cleared before sending, so a further STATE_READY does not repeat
                    // BufferingEnd.
                    if (wasBuffering) {
                        wasBuffering = false
                        forEachPlayerListener {
                            (this as? CorePlayer)?.send(PlayerEvent.PlaybackEvent.PlaybackBufferingEnd)
                        }
                    }
                    if (isPlayerSeekPending) {
                        isPlayerSeekPending = false
                        forEachPlayerListener { (this as? CorePlayer)?.onEvent(109) }
                    }
                    forEachPlayerListener { (this as? CorePlayer)?.onEvent(103) }
                    notifyRendererStarted()
                }

                // The loop stops before event 105, so no progress ticks follow the end.
                Player.STATE_ENDED -> {
                    stopPlaybackProgressNotifier()
                    forEachPlayerListener { (this as? CorePlayer)?.onEvent(105) }
                }

            }
            // wasBuffering is cleared here too, so leaving buffering through IDLE or ENDED does
            // not cause a late BufferingEnd on a later READY.
            if (playbackState != Player.STATE_BUFFERING) {
                wasBuffering = false
                forEachPlayerListener {
                    (this as? CorePlayer)?.onEvent(107)
                }
            }
        }
    }

    /**
     * Runnable for the progress loop: each run reports progress, stream information and network
     * information, then posts itself again after updateIntervalInMillis.
     */
    inner class AudioProgressNotifier(
        handler: Handler,
        private val updateIntervalInMillis: Long
    ) : Runnable {

        /**
         * Held weakly, so once the handler is collected the loop ends after its current run.
         */
        private val weakHandler = WeakReference(handler)

        override fun run() {
            notifyCurrentPlaybackProgress()
            notifyCurrentStreamInformation()
            notifyCurrentNetworkInformation()
            weakHandler.get()?.postDelayed(this, updateIntervalInMillis)
        }
    }


    /**
     * Adds the listener, held weakly, and appends the items to the load queue; neither clears
     * earlier ones, so repeated calls accumulate. The playback properties replace the current
     * ones. Notification properties are sent to the service only if the browser is already
     * connected, and otherwise they are not kept for later.
     */
    fun activateAdapter(
        listener: PlayerAdapter.Listener?,
        mediaPlaylistItems: List<MediaPlaylistItem>?,
        playbackProperties: PlaybackProperties,
        playerNotificationProperties: PlayerNotificationProperties? = null
    ) {
        listener?.let { listeners.add(WeakReference(it)) }
        mediaPlaylistItems?.let { items -> this.mediaPlaylistItems.addAll(items) }
        this.playbackProperties = playbackProperties.copy()
        mediaBrowser?.run {
            playerNotificationProperties?.let {
                val action = "PLAYER_NOTIFICATION_PROPERTIES_ACTION"
                val args = Bundle().apply {
                    this.putParcelable("PLAYER_NOTIFICATION_PROPERTIES_ACTION", it)
                }
                // Dispatchers.Main.immediate runs the command at once when already on the main
                // thread and posts it otherwise.
                mainScope.launch(Dispatchers.Main.immediate) { sendCustomCommand(SessionCommand(action, args), args) }
            }
        }
    }

    /**
     * Unlike activateAdapter(), these playlist edits go straight to the browser and are lost when
     * it is not connected.
     */
    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        mediaBrowser?.run {
            addMediaItem(resolveMediaItem(mediaPlaylistItem))
        }
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        mediaBrowser?.run {
            addMediaItem(index, resolveMediaItem(mediaPlaylistItem))
        }
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        mediaBrowser?.run {
            addMediaItems(resolveMediaItems(mediaPlaylistItems))
        }
    }

    override fun addMediaPlaylistItemsAt(
        index: Int,
        mediaPlaylistItems: List<MediaPlaylistItem>
    ) {
        mediaBrowser?.run {
            addMediaItems(index, resolveMediaItems(mediaPlaylistItems))
        }
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        return arrayOf()
    }

    override fun clearMediaPlaylist() {
        mediaBrowser?.clearMediaItems()
    }

    /**
     * Only emits event 110, and releasing the browser and the loop is left to destroy().
     */
    override fun dispose() {
        forEachPlayerListener { onEvent(110) }
    }

    /**
     * Null when not connected; otherwise the browser's items are copied in playlist order and
     * converted.
     */
    override fun getAllMediaPlaylistItems(): List<MediaPlaylistItem>? {
        val controller = mediaBrowser ?: return null
        val mediaItems = mutableListOf<MediaItem>()
        for (index in 0 until controller.mediaItemCount) {
            mediaItems.add(controller.getMediaItemAt(index))
        }
        return mediaItems.toMediaPlaylistItems()
    }

    override var audioVolume: Float
        get() = readAudioVolume()
        set(volume) = writeAudioVolume(volume)

    /**
     * Off the main thread, the read is posted to the main thread and the caller blocks for up to 5
     * seconds. Without the GET_VOLUME command, without a browser or on timeout the result is 0,
     * and a blocked main thread or a cancelled scope makes the caller wait the full 5 seconds.
     */
    private fun readAudioVolume(): Float {
        val audioVolume = Ref.FloatRef()
        mediaBrowser?.let {
            if (it.isCommandAvailable(Player.COMMAND_GET_VOLUME)) {
                // applicationLooper is the main looper, set when the browser was built.
                if (Thread.currentThread() != it.applicationLooper.thread) {
                    val latch = CountDownLatch(1)
                    mainScope.launch {
                        audioVolume.element = it.volume
                        latch.countDown()
                    }
                    // The result of await is ignored, so on timeout the reference still holds 0
                    // unless the launch finished in time.
                    latch.await(5L, TimeUnit.SECONDS)
                } else {
                    audioVolume.element = it.volume
                }
            }
        }
        return audioVolume.element
    }

    override fun getCaptionSettingSelector(): CaptionSettingsSelector {
        return DefaultCaptionSettingsSelector()
    }

    override fun getCurrentMediaPlaylistItem(): MediaPlaylistItem? {
        return mediaBrowser?.currentMediaItem?.toMediaPlaylistItem()
    }

    override fun getCurrentMediaPlaylistItemIndex(): Int {
        return mediaBrowser?.currentMediaItemIndex ?: C.INDEX_UNSET
    }

    @Throws(InterruptedException::class)
    override fun getDeviceAudioMaxVolume(): Int {
        // Same pattern as readAudioVolume, guarded by COMMAND_GET_DEVICE_VOLUME, and 0 when the
        // command is unavailable or the wait times out.
        val maxVolume = Ref.IntRef()
        mediaBrowser?.let {
            if (it.isCommandAvailable(Player.COMMAND_GET_DEVICE_VOLUME)) {
                if (Thread.currentThread() != it.applicationLooper.thread) {
                    val latch = CountDownLatch(1)
                    mainScope.launch {
                        maxVolume.element = it.deviceInfo.maxVolume
                        latch.countDown()
                    }
                    latch.await(5L, TimeUnit.SECONDS)
                } else {
                    val info: DeviceInfo = it.deviceInfo
                    maxVolume.element = info.maxVolume
                }
            }
        }
        return maxVolume.element
    }

    override fun getDeviceAudioVolume(): Int {
        // Same pattern and defaults as getDeviceAudioMaxVolume, reading the current device volume
        // instead.
        val deviceVolume = Ref.IntRef()
        mediaBrowser?.let {
            if (it.isCommandAvailable(Player.COMMAND_GET_DEVICE_VOLUME)) {
                if (Thread.currentThread() != it.applicationLooper.thread) {
                    val latch = CountDownLatch(1)
                    mainScope.launch {
                        deviceVolume.element = it.deviceVolume
                        latch.countDown()
                    }
                    latch.await(5L, TimeUnit.SECONDS)
                } else {
                    deviceVolume.element = it.deviceVolume
                }
            }
        }
        return deviceVolume.element
    }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        return mediaBrowser?.getMediaItemAt(index)?.toMediaPlaylistItem()
    }

    /**
     * Returns -1 without a browser, whereas the index getters return C.INDEX_UNSET.
     */
    override fun getMediaPlaylistItemCount(): Int {
        return mediaBrowser?.mediaItemCount ?: -1
    }

    override fun getMediaSession(): MediaSession? {
        return mediaSession
    }

    override fun getNextMediaPlaylistItemIndex(): Int {
        return mediaBrowser?.nextMediaItemIndex ?: C.INDEX_UNSET
    }

    @Throws(InterruptedException::class)
    override fun getPlaybackRate(): Float {
        // Defaults to 1.0, which is also returned without the speed command, without a browser or
        // after a 5-second timeout.
        val rate = Ref.FloatRef()
        rate.element = 1.0f
        mediaBrowser?.let {
            if (it.isCommandAvailable(Player.COMMAND_SET_SPEED_AND_PITCH)) {
                if (Thread.currentThread() != it.applicationLooper.thread) {
                    val latch = CountDownLatch(1)
                    mainScope.launch {
                        rate.element = it.playbackParameters.speed
                        latch.countDown()
                    }
                    latch.await(5L, TimeUnit.SECONDS)
                } else {
                    rate.element = it.playbackParameters.speed
                }
            }
        }
        return rate.element
    }

    override fun getPreviousMediaPlaylistItemIndex(): Int {
        return mediaBrowser?.previousMediaItemIndex ?: C.INDEX_UNSET
    }

    override fun getResizeMode(): ResizeMode {
        return ResizeMode.FIT
    }

    override fun hasNextMediaPlaylistItem(): Boolean {
        return mediaBrowser?.hasNextMediaItem() ?: false
    }

    override fun hasPreviousMediaPlaylistItem(): Boolean {
        return mediaBrowser?.hasPreviousMediaItem() ?: false
    }

    override val isLive: Boolean get() {
        return mediaBrowser?.isCurrentMediaItemLive ?: false
    }

    override val isPlaying: Boolean get() {
        return mediaBrowser?.isPlaying ?: false
    }

    override val isPlayingAd: Boolean get() {
        return false
    }

    override val isPlayingAudioStream: Boolean get() {
        return true
    }

    override fun load() {
        // Plays now when connected; otherwise the connection observer runs the load once the
        // browser connects.
        if (isMediaBrowserConnected) {
            audioMediaControllerAdapterLogger.trace { "Is MediaBrowser Connected $isMediaBrowserConnected" }
            loadMediaItems()
        } else {
            isPlayerLoadAwaiting = true
        }
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        mediaBrowser?.moveMediaItem(currentIndex, newIndex)
    }

    override fun pause() {
        audioMediaControllerAdapterLogger.trace { "Media Controller Pause" }
        mediaBrowser?.pause()
    }

    override fun play() {
        audioMediaControllerAdapterLogger.trace { "Media Controller Play" }
        mediaBrowser?.play()
        // Also fires the session's activity PendingIntent, when the session provides one.
        mediaBrowser?.sessionActivity?.send()
    }

    override fun removeMediaPlaylistItem(index: Int) {
        mediaBrowser?.removeMediaItem(index)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        mediaBrowser?.removeMediaItems(fromIndex, toIndex)
    }

    override fun replaceMediaPlaylistItem(
        index: Int,
        mediaPlaylistItem: MediaPlaylistItem
    ) {
        mediaBrowser?.replaceMediaItem(index, resolveMediaItem(mediaPlaylistItem))
    }

    /**
     * Event 108 goes out before the seek is attempted, even when no seek then happens.
     */
    override fun seek(seekPositionMs: Long, seekPreference: SeekPreference?) {
        isPlayerSeekPending = true
        forEachPlayerListener { onEvent(108) }
        maybeSeek(seekPositionMs)
    }

    override fun seekBack() {
        isPlayerSeekPending = true
        isIncrementalSeekBack = true
        forEachPlayerListener { onEvent(108) }
        maybeIncrementalSeek()
    }

    override fun seekForward() {
        isPlayerSeekPending = true
        isIncrementalSeekForward = true
        forEachPlayerListener { onEvent(108) }
        maybeIncrementalSeek()
    }

    /**
     * Playlist jumps here, and the next and previous jumps below, emit no event 108 and leave the
     * pending-seek flag alone.
     */
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        mediaBrowser?.seekTo(mediaItemIndex, positionMs)
    }

    /**
     * Marks a pending seek like the other seeks, but seeks to the default position without a
     * seekability check.
     */
    override fun seekToLiveEdge() {
        isPlayerSeekPending = true
        forEachPlayerListener { onEvent(108) }
        mediaBrowser?.seekToDefaultPosition()
    }

    override fun seekToNextMediaPlaylistItem() {
        mediaBrowser?.seekToNextMediaItem()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        mediaBrowser?.seekToPreviousMediaItem()
    }

    /**
     * Off the main thread the write is posted, and this returns before it is applied, so an
     * immediate read may still see the old volume.
     */
    private fun writeAudioVolume(volume: Float) {
        mediaBrowser?.let {
            if (it.isCommandAvailable(Player.COMMAND_SET_VOLUME)) {
                if (Thread.currentThread() != it.applicationLooper.thread) {
                    mainScope.launch {
                        it.volume = volume
                    }
                } else {
                    it.setVolume(volume)
                }
            }
        }
    }

    /**
     * The device volume is set with flags 0, posted the same way as the volume write when off the
     * main thread.
     */
    override fun setDeviceAudioVolume(volume: Int) {
        mediaBrowser?.let {
            if (it.isCommandAvailable(Player.COMMAND_SET_DEVICE_VOLUME_WITH_FLAGS)) {
                if (Thread.currentThread() != it.applicationLooper.thread) {
                    mainScope.launch {
                        it.setDeviceVolume(volume, 0)
                    }
                } else {
                    it.setDeviceVolume(volume, 0)
                }
            }
        }
    }

    /**
     * Replaces the browser's playlist with this one item, starting at
     * playbackProperties.initialStartTimeMs.
     */
    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        mediaBrowser?.setMediaItem(
            resolveMediaItem(mediaPlaylistItem),
            playbackProperties.initialStartTimeMs
        )
    }

    override fun setMediaSession(mediaSession: MediaSession?) {
        this.mediaSession = mediaSession
    }

    override fun setPlaybackRate(rateFactor: Float) {
        // Zero and negative factors are ignored, and PlaybackParameters(rateFactor) keeps the
        // default pitch.
        if (rateFactor > 0.0) {
            mediaBrowser?.let {
                if (it.isCommandAvailable(Player.COMMAND_SET_SPEED_AND_PITCH)) {
                    val speedParameters = PlaybackParameters(rateFactor)
                    if (Thread.currentThread() != it.applicationLooper.thread) {
                        mainScope.launch {
                            it.playbackParameters = speedParameters
                        }
                    } else {
                        it.playbackParameters = speedParameters
                    }
                }
            }
        }
    }

    override fun setRepeatMode(
        enableRepeatMode: Boolean,
        repeatTimeline: Boolean
    ) {
        // Enabled with repeatTimeline gives REPEAT_MODE_ALL, enabled alone gives REPEAT_MODE_ONE,
        // and disabled gives REPEAT_MODE_OFF.
        val repeatMode = when {
            enableRepeatMode -> if (repeatTimeline) {
                Player.REPEAT_MODE_ALL
            } else {
                Player.REPEAT_MODE_ONE
            }
            else -> Player.REPEAT_MODE_OFF
        }
        mediaBrowser?.repeatMode = repeatMode
    }

    override fun setShuffleMode(
        enableShuffleMode: Boolean,
        shuffledIndices: IntArray?,
        randomSeed: Long?
    ) {
        val controller: MediaController = mediaBrowser ?: return
        controller.shuffleModeEnabled = enableShuffleMode
    }

    override fun stop() {
        mediaBrowser?.stop()
    }

    /**
     * The session shows the current item's metadata (notification, lock screen), so the current item is replaced by
     * one that carries the new metadata. The replacement is itself a media item transition, whose update finds the
     * metadata already in place. It runs on the browser's (main) thread, whichever thread calls it.
     */
    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
        mediaBrowser?.run {
            mainScope.launch(Dispatchers.Main.immediate) {
                // Without a current item nothing is replaced, and an item whose metadata already
                // matches is left as it is.
                currentMediaItem?.takeIf { it.mediaMetadata != mediaMetadata }?.let {
                    replaceMediaItem(currentMediaItemIndex, it.buildUpon().setMediaMetadata(mediaMetadata).build())
                }
            }
        }
    }

    companion object {

        @Volatile
        private var instance: AudioContentMediaControllerAdapter? = null

        /**
         * Double-checked locking: the volatile field lets most calls skip the lock, and the second
         * check inside it stops two threads from each creating an instance and each opening a
         * connection.
         */
        fun getInstance() = instance ?: synchronized(this) {
            instance ?: AudioContentMediaControllerAdapter().also {
                instance = it
            }
        }

        /**
         * After this, getInstance() builds a new instance with a fresh connection. Cancelling the
         * scope means that queued writes are never applied and that a reader still blocked on a
         * latch waits out its full 5 seconds.
         */
        fun destroy() {
            instance?.let {
                it.stopPlaybackProgressNotifier()
                it.mainScope.cancel()
                it.releaseMediaBrowser()
            }
            instance = null
        }
    }
}
