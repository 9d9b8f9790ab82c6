/*
 * Adapts the PlayerAdapter interface to an audio media browser service, so that playback runs in
 * that service and this object only sends commands and relays events. Commands go out either
 * through the media controller's transport controls or as MediaBrowserCompat custom actions named
 * by string, with arguments packed into a Bundle. The service reports back through controller
 * callbacks and named session events, and these are turned into PlayerAdapter.Listener calls while
 * cached fields such as state, volume, speed and stream info are updated. One shared instance
 * comes from getInstance, and its init starts the browser connection. initAdapter supplies
 * listeners and items, load sends the first item once the connection callback has built the
 * controller, and any remaining queued items are added when the service reports the load info.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.FrameLayout

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.MediaPlaylistItemTransitionInfo
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.audio.PlayerNotificationProperties
import com.ixletor.vstb7.player.audio.browser.service.ServiceUtil
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.internal.fromMediaItemBundle
import com.ixletor.vstb7.player.internal.getCurrentItemMetadata
import com.ixletor.vstb7.player.internal.getMediaPlaylistItemTransitionTrigger
import com.ixletor.vstb7.player.internal.toExoMediaItem
import com.ixletor.vstb7.player.internal.toExoMediaItems
import com.ixletor.vstb7.player.internal.toMediaItemBundle
import com.ixletor.vstb7.player.internal.toMediaItemBundleWithDownloadConfig
import com.ixletor.vstb7.player.internal.toMediaItemsBundle
import com.ixletor.vstb7.player.internal.toMediaPlaylistItem
import com.ixletor.vstb7.player.internal.PlaybackSessionStats
import com.ixletor.vstb7.player.internal.exo.getDefaultAdapterLogger
import com.ixletor.vstb7.player.internal.exo.error.toError
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.util.getApplicationContext

import java.lang.ref.WeakReference
import kotlin.properties.Delegates

/**
 * Callers obtain the shared object through the companion getInstance rather than constructing it
 * directly.
 */
internal class AudioControllerAdapter : PlayerAdapter {

    /**
     * Only a weak reference is held, so if it is already cleared when init runs, no browser is
     * created and mediaBrowser stays null.
     */
    private val context: WeakReference<Context> = WeakReference(getApplicationContext())
    /**
     * Used in init to build the ComponentName for the browser service.
     */
    private val serviceClass = ServiceUtil.getAudioBrowserServiceClass()
    private var isMediaBrowserConnected: Boolean by Delegates.observable(false) { _, _, isConnected ->
        // Start a load that was requested before the media browser finished connecting
        if (isConnected && isPlayerLoadAwaiting) {
            maybeLoadMediaItems()
        }
    }

    /**
     * Replaced by initAdapter; it supplies the initial start time, the stop-live-on-pause flag and
     * the seek increments read by setMediaPlaylistItem, seekBack and seekForward.
     */
    override var playbackProperties: PlaybackProperties = PlaybackProperties()

    /**
     * Rebuilt by refreshListeners from listener and headUnitListener; because the entries are
     * weak, a listener that has been collected is skipped during dispatch.
     */
    private var listeners: MutableList<WeakReference<PlayerAdapter.Listener>> = mutableListOf()
    private var logger: Logger = coreAudioPlayerLogger
    /**
     * Last state pushed by the controller, or EMPTY_PLAYBACK_STATE when the controller passes
     * null; isPlaying and the seek arithmetic read it.
     */
    private var playbackState: PlaybackStateCompat = EMPTY_PLAYBACK_STATE
    /**
     * Nullable because it is assigned from extras?.getBoolean, which is null when the event
     * carries no extras; the isLive getter maps null to false.
     */
    private var isPlayingLive: Boolean? = false
    /**
     * Null handling matches isPlayingLive, and the isPlayingAudioStream getter maps null to false.
     */
    private var isPlayingAudio: Boolean? = false
    /**
     * Changed only by the playback-parameters session event, not by the playbackRate setter, so a
     * new rate shows up only after the service reports it.
     */
    private var playbackSpeed: Float = 1f
    private var streamInformation: StreamInformation = StreamInformation()
    private var networkInformation: NetworkInformation = NetworkInformation()
    private var defaultCaptionsSettingsSelector = DefaultCaptionsSettingsSelector()

    /**
     * Assigned only in the connection callback, and every transport control call reads it.
     */
    private lateinit var mediaController: MediaControllerCompat
    private lateinit var mediaBrowserConnectionCallback: MediaBrowserConnectionCallback
    private var mediaBrowser: MediaBrowserCompat? = null

    /**
     * Set by the playback-info-on-load event and passed into the metadata built on each item
     * transition.
     */
    private var contentDuration: Long? = null
    /**
     * Two slots let a regular player and a head-unit player each register one listener;
     * initAdapter chooses which slot to fill.
     */
    private var listener: PlayerAdapter.Listener? = null
    private var headUnitListener: PlayerAdapter.Listener? = null
    private var mediaPlaylistItem: MediaPlaylistItem? = null
    /**
     * Items waiting to be loaded: maybeLoadMediaItems sends and removes the first, and the
     * load-info event adds the rest and then sets this to null.
     */
    private var mediaPlaylistItems: MutableList<MediaPlaylistItem>? = null
    /**
     * Updated from the volume-changed event; setAudioVolume does not write it directly.
     */
    private var volume: Float = 0f
    private var userAgent: String? = null
    private var networkStack: NetworkStack? = null
    private var seekPreference: SeekPreference? = null
    private var playerNotificationProperties: PlayerNotificationProperties? = null

    /**
     * Set when load is called before the browser connects, and cleared by maybeLoadMediaItems.
     */
    private var isPlayerLoadAwaiting: Boolean = false
    /**
     * Set by every seek call and cleared on the next READY state, which is when onSeekEnd is sent.
     */
    private var isSeekPending = false

    companion object {
        @Volatile
        private var instance: AudioControllerAdapter? = null

        /**
         * Double-checked locking: the volatile read avoids taking the lock once the instance
         * exists, and the second check inside synchronized stops two threads from both
         * constructing it, and so from both starting a browser in init.
         */
        fun getInstance(): AudioControllerAdapter =
            instance ?: synchronized(this) {
                instance ?: AudioControllerAdapter().also { instance = it }
            }

        /**
         * Clears the shared instance, so the next getInstance builds a new adapter with its own
         * browser.
         */
        fun destroy() {
            instance?.mediaBrowser?.b()
            instance = null
        }
    }

    init {
        // The context can be null here because it is held weakly.
        val context = this.context.get()
        if (context != null) {
            audioControllerLogger.trace { "Creating media browser" }

            // The callback is created first because the MediaBrowserCompat constructor takes it as
            // an argument.
            this.mediaBrowserConnectionCallback = MediaBrowserConnectionCallback(context)
            val componentName = ComponentName(
                context,
                serviceClass
            )
            val mediaBrowser = MediaBrowserCompat(
                context,
                componentName,
                mediaBrowserConnectionCallback,
                null
            )
            audioControllerLogger.trace { "Media Browser Service : $serviceClass" }
            mediaBrowser.a()

            this.mediaBrowser = mediaBrowser
        }
    }

    /**
     * Inner class so that it can assign the outer mediaController and isMediaBrowserConnected.
     */
    private inner class MediaBrowserConnectionCallback(private val context: Context) :
        MediaBrowserCompat.ConnectionCallback() {
        override fun a() {
            audioControllerLogger.trace { "Media browser connected" }

            // Relies on mediaBrowser having been assigned in init before this callback runs.
            val token = mediaBrowser!!.c()
            mediaController = MediaControllerCompat(context, token).apply {
                t(MediaControllerCallback())
            }
            // The controller is assigned before the flag is set because the flag's observer may
            // call maybeLoadMediaItems, which reaches transportControls and so needs
            // mediaController.
            isMediaBrowserConnected = true
        }

        override fun b() {
            audioControllerLogger.trace { "Media browser connection failed" }
        }

        override fun c() {
            audioControllerLogger.trace { "Media browser connection suspended" }
        }
    }

    /**
     * Converts controller callbacks and named session events into PlayerAdapter.Listener calls,
     * updating the cached fields as it goes.
     */
    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            logger.trace { "Media metadata changed" }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            audioControllerLogger.trace { "Playback state changed: $state" }
            // Every state is cached, including ones that trigger no listener call below.
            playbackState = state ?: EMPTY_PLAYBACK_STATE
            // States other than playing, paused and stopped produce no listener call here;
            // buffering is reported through the separate player-state session event.
            when (state?.n()) {
                PlaybackStateCompat.STATE_PLAYING -> forEachPlayerListener { it.onPlaying() }
                PlaybackStateCompat.STATE_PAUSED -> forEachPlayerListener { it.onPaused() }
                PlaybackStateCompat.STATE_STOPPED -> forEachPlayerListener { it.onStopped() }
            }
        }

        override fun i() {
            // The isInitialized check avoids the exception Kotlin throws on reading an unassigned
            // lateinit property.
            if (::mediaBrowserConnectionCallback.isInitialized) {
                mediaBrowserConnectionCallback.c()
            }
        }

        override fun onSessionEvent(event: String?, extras: Bundle?) {
            if (event == null) {
                return
            }

            // Events are matched by exact string, and unknown names are ignored.
            when (event) {
                "notify-playback-progress-update" -> {
                    // TIME_UNSET applies only when extras is null; a non-null Bundle without the
                    // key returns 0 from getLong.
                    val currentPosition =
                        extras?.getLong("current-position") ?: C.TIME_UNSET
                    val contentDuration =
                        extras?.getLong("content-duration") ?: C.TIME_UNSET
                    val contentEpochTime =
                        extras?.getLong("content-epoch-time") ?: C.TIME_UNSET
                    forEachPlayerListener {
                        it.onProgressUpdate(
                            currentPosition,
                            contentDuration,
                            contentEpochTime
                        )
                    }
                }
                "event-player-queue-changed" -> forEachPlayerListener { it.onQueueChanged() }
                "event-suppression-reason-changed" ->
                    extras?.getInt("suppression-reason")?.let { handleSuppressionReasonChanged(it) }
                "event-on-track-changed" -> forEachPlayerListener { it.onTrackChanged() }
                "event-on-playback-parameters-changed" -> {
                    // With no extras the previous speed is kept, while pitch becomes null and is
                    // passed to listeners as null.
                    playbackSpeed =
                        extras?.getFloat("playback-speed") ?: playbackSpeed
                    val pitch = extras?.getInt("playback-pitch")
                    forEachPlayerListener { it.onPlaybackRateChanged(playbackSpeed, pitch) }
                }
                "notify-on-stream-info-changed" -> {
                    // With no parcelable the previous info is kept and resent to listeners.
                    val streamInfo = extras?.getParcelable<StreamInformation>("on-stream-info")
                    streamInformation = streamInfo ?: streamInformation
                    forEachPlayerListener { it.onStreamInformationChanged(streamInformation) }
                    // Listeners get the received info first, and only then is the field replaced
                    // by the version from PlaybackSessionStats, so that version becomes the
                    // fallback for the next event.
                    val updatedStreamInfo =
                        PlaybackSessionStats().getUpdatedStreamInfo(streamInformation)
                    streamInformation = updatedStreamInfo ?: streamInformation
                }
                "event-on-volume-changed" -> {
                    // With no extras the volume becomes 0f rather than keeping its previous value.
                    volume = extras?.getFloat("playback-volume") ?: 0f
                    forEachPlayerListener { it.onVolumeChanged(volume) }
                }
                "event-user-request-to-play" -> forEachPlayerListener { it.onUserRequestPlay() }
                "event-user-request-to-stop" -> forEachPlayerListener { it.onUserRequestStop() }
                "event-on-media-item-transition" -> handleExoMediaItemTransition(extras)
                "notify-on-network-info-changed" -> {
                    val networkInfo =
                        extras?.getParcelable<NetworkInformation>("on-network-info")
                    networkInformation = networkInfo ?: networkInformation
                    forEachPlayerListener { it.onNetworkInformationChanged(networkInformation) }
                }
                "event_playback_state_changed" ->
                    extras?.getInt("exoplayer-current-state")?.let { handleExoPlaybackStateChanged(it) }
                "event-on-playback-error" -> {
                    // This return exits onSessionEvent entirely, so an error event without a
                    // bundle notifies no one.
                    val playbackErrorBundle = extras?.getBundle("playback-error") ?: return
                    // The exception is rebuilt from its bundle form and converted to the library
                    // Error before dispatch.
                    val playbackException = PlaybackException.CREATOR.fromBundle(playbackErrorBundle)
                    val error = playbackException.toError(getApplicationContext())
                    forEachPlayerListener { it.onError(error) }
                }
                "event-playback-info-on-load" -> {
                    // Null when extras is null; a present bundle without the key gives 0.
                    contentDuration = extras?.getLong("playback-duration-ms")
                    isPlayingLive = extras?.getBoolean(
                        "is-playing-live",
                        false
                    )
                    isPlayingAudio = extras?.getBoolean(
                        "is-playing-audio-only-stream",
                        false
                    )
                    // For live stream playback rate is always 1
                    resetPlaybackRateForLive()
                    // The first queued item was already sent by maybeLoadMediaItems, so only the
                    // remainder is added here, in one batch action.
                    val items = mediaPlaylistItems
                    if (items != null && items.isNotEmpty()) {
                        addMediaPlaylistItems(items)
                    }
                    // Set to null so that a later load falls back to the single mediaPlaylistItem
                    // instead of this list.
                    mediaPlaylistItems = null
                }
                "event-user-request-to-pause" -> forEachPlayerListener { it.onUserRequestPause() }
            }
        }
    }

    /**
     * Fire-and-forget: the item is sent as an exo media item bundle, with its download id added
     * only when a download configuration exists.
     */
    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        sendCustomAction(
            "action-add-playback-item", Bundle().apply {
                val exoMediaItem = mediaPlaylistItem.toExoMediaItem()
                mediaPlaylistItem.downloadConfiguration?.let { downloadConfiguration ->
                    logger.trace { "Adding download configuration to playlist item" }
                    putString("download-id", downloadConfiguration.downloadID)
                }
                putBundle(
                    "playback-add-playback-item",
                    exoMediaItem.toMediaItemBundle()
                )
            },
            null
        )
    }

    /**
     * The helper bundles the whole list together with each item's download configuration in one
     * action.
     */
    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        sendCustomAction(
            "action-playback-add-items",
            Bundle().apply {
                putBundle(
                    "playback-add-playback-items",
                    mediaPlaylistItems.toMediaItemBundleWithDownloadConfig()
                )
            },
            null
        )
    }

    /**
     * The index is sent as given and is not range-checked here.
     */
    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        sendCustomAction(
            "action-add-playback-item_at_index", Bundle().apply {
                val mediaItem = mediaPlaylistItem.toExoMediaItem()
                putInt("index-at", index)
                putBundle("playback-add-playback-item", mediaItem.toMediaItemBundle())
            },
            null
        )
    }

    /**
     * The empty handler makes sendCustomAction register a result callback whose result is
     * discarded; after sending, the interface's default implementation is also invoked.
     */
    override fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {
        val mediaItems = mediaPlaylistItems.toExoMediaItems()
        sendCustomAction(
            "action-playback-add-items_at_index",
            Bundle().apply {
                putInt("index-at", index)
                putBundle("playback-add-playback-items", mediaItems.toMediaItemsBundle())
            },
            { }
        )

        super.addMediaPlaylistItemsAt(index, mediaPlaylistItems)
    }

    override fun removeMediaPlaylistItem(index: Int) {
        sendCustomAction(
            "action-playback-remove-item",
            Bundle().apply { putInt("index-at", index) },
            null
        )
    }

    /**
     * The two bounds travel under the generic keys index-1 and index-2.
     */
    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        sendCustomAction("action-playback-remove-items", Bundle().apply {
            putInt("index-1", fromIndex)
            putInt("index-2", toIndex)
        }, null)
    }

    /**
     * A replace is two actions sent in order: remove at the index, then insert the new item at the
     * same index.
     */
    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        sendCustomAction(
            "action-playback-remove-item",
            Bundle().apply { putInt("index-at", index) },
            null
        )
        addMediaPlaylistItemAt(index, mediaPlaylistItem)
    }

    /**
     * No track selection is exposed: the track queries below return UNKNOWN or empty arrays, and
     * the track setters do nothing.
     */
    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo =
        TrackVariantInfo.UNKNOWN

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> = arrayOf()
    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> =
        arrayOf()

    override fun clearMediaPlaylist() {
        sendCustomAction("clear-playback-list", null, null)
    }

    /**
     * Only notifies listeners; the browser is left to the companion destroy.
     */
    override fun dispose() {
        forEachPlayerListener { it.onDestroy() }
    }

    /**
     * No views are provided, so callers get null for the ad, player and subtitle views.
     */
    override val adPlayerViews: List<FrameLayout>? = null

    override val playerView: FrameLayout? = null

    override val subtitleView: FrameLayout? = null

    override val audioVolume: Float
        get() = volume

    override val captionSettingSelector: CaptionSettingsSelector
        get() = defaultCaptionsSettingsSelector

    /**
     * A null value, from a load-info event without extras, reads as false.
     */
    override val isLive: Boolean
        get() = isPlayingLive ?: false

    /**
     * Derived from the last cached controller state, so it lags until the next state callback
     * arrives.
     */
    override val isPlaying: Boolean
        get() = playbackState.n() == PlaybackStateCompat.STATE_PLAYING

    override val isPlayingAd: Boolean
        get() = false

    override val isPlayingAudioStream: Boolean
        get() = isPlayingAudio ?: false

    /**
     * When called before the connection is up, the request is only flagged, and the
     * isMediaBrowserConnected observer performs it later.
     */
    override fun load() {
        if (isMediaBrowserConnected) {
            maybeLoadMediaItems()
        } else {
            isPlayerLoadAwaiting = true
        }
    }

    /**
     * Results arrive as an untyped value and are cast with as?, so a result of the wrong type
     * reaches the callback as null; the error argument is always null.
     */
    override fun getAllMediaPlaylistItemsAsync(callback: Callback<List<MediaPlaylistItem>, Error>) {
        sendCustomAction("get-all-playback-list-items", handler = { result ->
            @Suppress("UNCHECKED_CAST")
            callback.complete(result as? List<MediaPlaylistItem>, null)
        })
    }

    override fun getCurrentMediaPlaylistItemAsync(callback: Callback<MediaPlaylistItem, Error>) {
        sendCustomAction("get-current-playback-item", null) { result ->
            callback.complete(result as? MediaPlaylistItem, null)
        }
    }

    override fun getCurrentMediaPlaylistItemIndexAsync(callback: Callback<Int, Error>) {
        sendCustomAction("get-current-playback-item-index", null) { result ->
            callback.complete(result as? Int, null)
        }
    }

    /**
     * The index is sent under index-1, the same key the remove-range and move actions use for
     * their first index.
     */
    override fun getMediaPlaylistItemAtAsync(index: Int, callback: Callback<MediaPlaylistItem, Error>) {
        sendCustomAction("get-playback-list-item-at-index", Bundle().apply {
            putInt("index-1", index)
        }) { result ->
            callback.complete(result as? MediaPlaylistItem, null)
        }
    }

    override fun getMediaPlaylistItemCountAsync(callback: Callback<Int, Error>) {
        sendCustomAction("get-playback-list-item-count", null) { result ->
            callback.complete(result as? Int, null)
        }
    }

    override fun getNextMediaPlaylistItemIndexAsync(callback: Callback<Int, Error>) {
        sendCustomAction("get-next-playback-item-index", null) { result ->
            callback.complete(result as? Int, null)
        }
    }

    override fun getPreviousMediaPlaylistItemIndexAsync(callback: Callback<Int, Error>) {
        sendCustomAction("get-previous-playback-item-index", null) { result ->
            callback.complete(result as? Int, null)
        }
    }

    override fun hasNextMediaPlaylistItemAsync(callback: Callback<Boolean, Error>) {
        sendCustomAction("has-next-playback-item", null) { result ->
            callback.complete(result as? Boolean, null)
        }
    }

    override fun hasPreviousMediaPlaylistItemAsync(callback: Callback<Boolean, Error>) {
        sendCustomAction("has-previous-playback-item", null) { result ->
            callback.complete(result as? Boolean, null)
        }
    }

    override fun moveMediaPlaylistItem(fromIndex: Int, toIndex: Int) {
        sendCustomAction("move-playback-list-item", Bundle().apply {
            putInt("index-1", fromIndex)
            putInt("index-2", toIndex)
        }, null)
    }

    override fun play() {
        transportControls.c()
    }

    override fun pause() {
        transportControls.b()
    }

    /**
     * The cached volume changes only when the service sends back the volume-changed event.
     */
    override fun setAudioVolume(audioVolume: Float) {
        sendCustomAction("action-playback-volume", Bundle().apply {
            putFloat("playback-volume", audioVolume)
        }, null)
    }

    /**
     * No-op, like the shuffle, resize, subtitle-margin and ads setters below.
     */
    override fun setPreferredMimeTypes(type: TrackVariantInfo.Type, vararg preferredMimeTypes: String) {}

    override fun setPreferredTrackVariant(
        type: TrackVariantInfo.Type,
        variantInfo: TrackVariantInfo
    ) {
    }

    override fun setShuffleMode(
        enableShuffleMode: Boolean,
        shuffledIndices: IntArray?,
        randomSeed: Long?
    ) {
    }

    override var streamId: String? = null

    override fun seekTo(index: Int, position: Long) {
        sendCustomAction("action-seek-to-particular-index", Bundle().apply {
            putInt("index-at", index)
            putLong("current-position", position)
        }, null)
    }

    override fun seekToLiveEdge() {
        sendCustomAction("action-seek-to-live-edge", null, null)
    }

    override fun seekToNextMediaPlaylistItem() {
        transportControls.q()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        transportControls.r()
    }

    override fun setAdsContext(
        adRequest: AdRequest,
        adEventListener: AdEventListener,
        imaAdUIVisibilityPreference: IMAAdUIVisibilityPreference?
    ) {
    }

    /**
     * The metadata bundle carries the item bundle plus the initial start time, the stop-live flag
     * (null becomes false) and any download id, and it travels with the content URL parsed as a
     * Uri.
     */
    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        val metadata = mediaPlaylistItem.toExoMediaItem().toMediaItemBundle().apply {
            putLong("initial-start-time", playbackProperties.initialStartTimeMs)
            val stopLivePlaybackOnPause = playbackProperties.remoteStopLivePlaybackOnPause
            putBoolean("stop-live-playback-on-pause", stopLivePlaybackOnPause ?: false)
            mediaPlaylistItem.downloadConfiguration?.let { downloadConfiguration ->
                logger.trace { "Adding download configuration to player item" }
                putString("download-id", downloadConfiguration.downloadID)
            }
        }

        transportControls.j(
            Uri.parse(mediaPlaylistItem.baseConfiguration.contentURL),
            metadata
        )
    }

    override var mediaSession: MediaSessionCompat? = null

    override var playbackRate: Float
        get() = playbackSpeed
        set(value) {
            // Zero or negative rates are dropped silently; positive rates are sent, but the getter
            // reflects them only after the parameters event comes back.
            if (value > 0) {
                sendCustomAction("action-playback-rate", Bundle().apply {
                    putFloat("playback-rate", value)
                }, null)
            }
        }

    override var repeatPlaybackOnStreamEnd: Boolean = false

    override val resizeMode: ResizeMode
        get() = ResizeMode.FIT

    /**
     * Maps the two flags to a repeat mode: shouldRepeat false gives NONE whatever isRepeatAll is;
     * true with isRepeatAll gives ALL, and true alone gives ONE.
     */
    override fun setRepeatMode(shouldRepeat: Boolean, isRepeatAll: Boolean) {
        transportControls.o(
            if (shouldRepeat) {
                if (isRepeatAll) {
                    PlaybackStateCompat.REPEAT_MODE_ALL
                } else {
                    PlaybackStateCompat.REPEAT_MODE_ONE
                }
            } else {
                PlaybackStateCompat.REPEAT_MODE_NONE
            }
        )
    }

    override fun setResizeMode(resizeMode: ResizeMode) {}

    override fun setSubtitleBottomMarginPosition(subtitleBottomMarginPosition: Int) {}

    override fun stop() {
        transportControls.t()
    }

    override fun getPreferredMimeTypes(type: TrackVariantInfo.Type): Array<String> =
        arrayOf()

    override val rawPlayer: Any?
        get() = null

    /**
     * Taken from the browser, so it is null when no browser was created.
     */
    override val mediaSessionToken: MediaSessionCompat.Token?
        get() = mediaBrowser?.c()

    override fun seekBack() {
        // With an increment set, the target is computed here and sent as an absolute position, for
        // example a position of 60000 with an increment of 10000 sends 50000; without one, the
        // service's own backward step is used.
        val seekBackIncrementMs = playbackProperties.preferredSeekBackIncrementMs
        // Seek is done with the default behavior(skipping by the default seek configuration) when the
        // seek interval is not set.
        if (seekBackIncrementMs != null) {
            val playbackPosition = Bundle().apply {
                val playbackState = playbackState
                // While the cached state is playing, the stored value is advanced using time
                // measured with SystemClock.elapsedRealtime, so the target reflects time passed
                // since that state arrived; otherwise the stored value is used as is.
                val currentPosition = if (playbackState.n() == PlaybackStateCompat.STATE_PLAYING) {
                    val timeDelta = SystemClock.elapsedRealtime() - playbackState.i()
                    (playbackState.l() + timeDelta * playbackState.j()).toLong()
                } else {
                    playbackState.l()
                }
                putLong("playback-seek-position", currentPosition - seekBackIncrementMs.toLong())
            }
            sendCustomAction("action-playback-seek", playbackPosition, null)
        } else {
            sendCustomAction("action-playback-seek-backward", null, null)
        }
        // onSeekStart fires as soon as the action is sent; the matching onSeekEnd waits for the
        // next READY state.
        isSeekPending = true
        forEachPlayerListener { it.onSeekStart() }
    }

    override fun seekForward() {
        // Mirrors seekBack with the increment added, for example a position of 60000 with an
        // increment of 15000 sends 75000.
        val seekForwardIncrementMs = playbackProperties.preferredSeekForwardIncrementMs
        // Seek is done with the default behavior(skipping by the default seek configuration) when the
        // seek interval is not set.
        if (seekForwardIncrementMs != null) {
            val playbackPosition = Bundle().apply {
                val playbackState = playbackState
                val currentPosition = if (playbackState.n() == PlaybackStateCompat.STATE_PLAYING) {
                    val timeDelta = SystemClock.elapsedRealtime() - playbackState.i()
                    (playbackState.l() + timeDelta * playbackState.j()).toLong()
                } else {
                    playbackState.l()
                }
                putLong("playback-seek-position", currentPosition + seekForwardIncrementMs.toLong())
            }
            sendCustomAction("action-playback-seek", playbackPosition, null)
        } else {
            sendCustomAction("action-playback-seek-forward", null, null)
        }
        isSeekPending = true
        forEachPlayerListener { it.onSeekStart() }
    }

    override fun seek(
        positionMs: Long,
        seekPreference: SeekPreference?
    ) {
        // The position is sent as an absolute value in milliseconds.
        val playbackPosition = Bundle().apply {
            putLong("playback-seek-position", positionMs)
        }
        sendCustomAction("action-playback-seek", playbackPosition, null)
        val playbackState = playbackState
        if (playbackState.n() == PlaybackStateCompat.STATE_PLAYING) {
            val timeDiff = SystemClock.elapsedRealtime() - playbackState.i()
            playbackState.l() + timeDiff * playbackState.j()
        } else {
            playbackState.l()
        }

        isSeekPending = true
        forEachPlayerListener { it.onSeekStart() }
    }

    /**
     * Reading this before the connection callback has assigned mediaController throws, so play,
     * pause, stop and item skipping need a connected browser.
     */
    private val transportControls
        get() = mediaController.transportControls

    private fun refreshListeners() {
        // Rebuilt from scratch, so changing either slot in initAdapter drops the previous
        // registration.
        listeners = mutableListOf<WeakReference<PlayerAdapter.Listener>>().also { listenerList ->
            listener?.let { listenerList.add(WeakReference(it)) }
            headUnitListener?.let { listenerList.add(WeakReference(it)) }
        }
        coreAudioPlayerLogger.trace { "No of listeners ${listeners.size}" }
    }

    private fun forEachPlayerListener(eventSender: (PlayerAdapter.Listener) -> Unit) {
        // Iterates over an array snapshot, so listeners registered or replaced during dispatch do
        // not disturb the loop, and cleared references are skipped.
        listeners.toTypedArray().forEach { reference ->
            reference.get()?.let { eventSender(it) }
        }
    }

    private fun handleExoMediaItemTransition(bundle: Bundle?) {
        // Nothing is sent unless both the bundle exists and it decodes to a media item.
        val mediaItem = bundle?.let { fromMediaItemBundle(it) }
        if (bundle != null && mediaItem != null) {
            val reason =
                bundle.getInt("media-item-transition-reason").getMediaPlaylistItemTransitionTrigger()
            val mediaPlaylistItemTransitionInfo =
                MediaPlaylistItemTransitionInfo(
                    mediaItem.toMediaPlaylistItem(),
                    reason
                )
            // The metadata update sits inside the loop, so it is sent once per live listener, for
            // example twice when both listener slots are filled.
            forEachPlayerListener { listener ->
                listener.onMediaPlaylistItemTransition(mediaPlaylistItemTransitionInfo)
                updateMediaMetadataOnMediaTransition(mediaPlaylistItemTransitionInfo)
            }
        }
    }

    internal fun handleExoPlaybackStateChanged(playbackState: Int) {
        audioControllerLogger.trace { "ExoPlayer playback state changed: $playbackState" }
        when (playbackState) {
            Player.STATE_IDLE -> forEachPlayerListener { it.onPlaybackIdle() }
            Player.STATE_BUFFERING -> {
                forEachPlayerListener { it.onBufferingStart() }
            }
            // Order on READY: onPlaybackReady, then onSeekEnd if a seek was pending, then
            // onContentLoaded.
            Player.STATE_READY -> {
                forEachPlayerListener { it.onPlaybackReady() }
                if (isSeekPending) {
                    isSeekPending = false
                    forEachPlayerListener { it.onSeekEnd() }
                }
                forEachPlayerListener { it.onContentLoaded() }
            }
            Player.STATE_ENDED -> {
                forEachPlayerListener { it.onPlaybackEnded() }
            }
        }
        // Any state other than BUFFERING, including integers not matched above, ends with
        // onBufferingEnd.
        if (playbackState != Player.STATE_BUFFERING)
            forEachPlayerListener { it.onBufferingEnd() }
    }

    internal fun handleSuppressionReasonChanged(reason: Int) {
        when (reason) {
            // When the suppression clears while the cached state is playing, onPlaying is sent
            // again; other reasons besides transient focus loss are ignored.
            Player.PLAYBACK_SUPPRESSION_REASON_NONE -> {
                if (playbackState.n() == PlaybackStateCompat.STATE_PLAYING) {
                    forEachPlayerListener { it.onPlaying() }
                }
            }
            Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS -> {
                audioControllerLogger.info { "Playback suppressed by transient audio focus loss" }
            }
        }
    }

    private fun sendCustomAction(
        action: String,
        extras: Bundle? = null,
        handler: ((Any?) -> Unit)? = null
    ) {
        // When the browser is null or the check fails, the action is dropped silently and the
        // handler is never called.
        if (mediaBrowser?.d() == true) {
            if (handler == null) {
                mediaBrowser?.sendCustomAction(action, extras, null)
            } else {
                mediaBrowser?.sendCustomAction(
                    action,
                    extras,
                    object : MediaBrowserCompat.CustomActionCallback() {
                        override fun onResult(action: String?, extras: Bundle?, resultData: Bundle?) {
                            // The result is looked up in the result bundle under the action name
                            // itself.
                            handler(resultData?.get(action))
                        }
                    }
                )
            }
        }
    }

    /**
     * The flag is cleared first, so a load that finds nothing to send is not retried when the
     * connection is made.
     */
    private fun maybeLoadMediaItems() {
        isPlayerLoadAwaiting = false
        val mediaPlaylistItems = this.mediaPlaylistItems
        // A non-null list takes priority even when it is empty, so an empty list with a single
        // item set loads nothing.
        if (mediaPlaylistItems != null) {
            if (mediaPlaylistItems.isNotEmpty()) {
                setMediaPlaylistItem(mediaPlaylistItems.first())
                mediaPlaylistItems.removeAt(0)
            }
        } else {
            mediaPlaylistItem?.let { setMediaPlaylistItem(it) }
        }
    }

    /**
     * Goes through the playbackRate setter, so a rate of 1 is sent to the service as a custom
     * action.
     */
    private fun resetPlaybackRateForLive() {
        if (isLive) {
            playbackRate = 1f
        }
    }

    private fun updateMediaMetadataOnMediaTransition(info: MediaPlaylistItemTransitionInfo) {
        // The metadata comes from the item's base configuration combined with the duration from
        // the load-info event; when the item has no metadata nothing is sent.
        val metadata = info.mediaPlaylistItem.baseConfiguration.mediaMetadata?.getCurrentItemMetadata(contentDuration)
        if (metadata != null) {
            updateMediaMetadata(metadata)
        }
    }

    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
        sendCustomAction("action-update-metadata", Bundle().apply { putParcelable("android-media-metadata", mediaMetadata) }, null)
    }

    /**
     * Sets up listeners, logger and items, and should be called before load so there is something
     * to send.
     */
    fun initAdapter(
        listener: PlayerAdapter.Listener?,
        mediaPlaylistItem: MediaPlaylistItem?,
        mediaPlaylistItems: List<MediaPlaylistItem>?,
        playbackProperties: PlaybackProperties,
        logger: Logger = getDefaultAdapterLogger(),
        userAgent: String?,
        networkStack: NetworkStack?,
        seekPreference: SeekPreference?,
        repeatPlaybackOnStreamEnd: Boolean,
        playerNotificationProperties: PlayerNotificationProperties? = null,
        isPlayerForHeadUnit: Boolean? = false
    ) {
        // Null and false both fill the regular listener slot; only true fills the head-unit slot.
        if (isPlayerForHeadUnit == null) {
            this.listener = listener
        } else if (isPlayerForHeadUnit) {
            headUnitListener = listener
        } else {
            this.listener = listener
        }
        refreshListeners()
        this.logger = logger
        this.userAgent = userAgent
        this.networkStack = networkStack
        this.seekPreference = seekPreference
        this.playbackProperties = playbackProperties
        this.mediaPlaylistItem = mediaPlaylistItem
        // The list is copied into a mutable list because maybeLoadMediaItems removes its first
        // element in place.
        this.mediaPlaylistItems = mediaPlaylistItems?.toMutableList()
        this.repeatPlaybackOnStreamEnd = repeatPlaybackOnStreamEnd
        this.playerNotificationProperties = playerNotificationProperties
    }
}
