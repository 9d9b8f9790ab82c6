/*
 * Wraps an audio content player with an optional client-side preroll. When an ad request is given,
 * an IMA ad player built around a silent asset stream plays first, and the audio player takes over
 * once the ads end or fail. The activePlayer field points at whichever player is in front: most
 * Player calls go to it, while playlist calls always go to the audio player. Outside listeners are
 * kept as weak references so they can be moved from the ad player to the audio player at
 * hand-over. Hand-over runs in order: progress updates flip playingContentObserver, teardown stops
 * the ad player and loads the audio session after 200 ms, and the audio player's STARTED state
 * drops the last ad references.
 */
package com.ixletor.vstb7.player.triton

import android.content.Intent
import android.widget.FrameLayout

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.detachPlayerViewFromCurrentParent
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.audio.browser.AudioPlayerBuilder
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.ima.IMAAdsPlayerFactory
import com.ixletor.vstb7.player.ima.model.csai.CSAIAdsRequest
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.player.triton.internal.defaultPlayerLogger
import com.ixletor.vstb7.util.getApplicationContext

import java.lang.ref.WeakReference
import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import androidx.media3.common.MediaMetadata

import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Constructor values feed the audio player builder. adRequest decides whether a preroll runs
 * before the audio starts; when it is null, content plays at once.
 */
internal class AudioPlayerWithIMAAds(
    override val playbackProperties: PlaybackProperties = PlaybackProperties(),
    private val mediaPlaylistItem: MediaPlaylistItem,
    private val adRequest: CSAIAdsRequest? = null,
    private val repeatPlaybackOnStreamEnd: Boolean = false,
    private val playerNotificationProperties: PlayerNotificationProperties? = null,
    private val logger: Logger = defaultPlayerLogger
) : AdComposedPlayer {



    /**
     * Player currently in front: the IMA ad player during a preroll, the audio player afterwards.
     * Most properties and calls read this field, so they follow the hand-over. It is lateinit, so
     * reading it before either init path has assigned it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activePlayer: Player
    private lateinit var intent: Intent
    /**
     * Internal listener attached to activePlayer; it is replaced with an audio-state listener when
     * the audio session loads.
     */
    private lateinit var internalPlayerListener: Player.Listener
    /**
     * Guards teardownIMAAdsMediaSession so the ad player is stopped and the audio load scheduled
     * at most once, even if both a content flip and an ad error arrive.
     */
    private var isIMAAdsMediaSessionTeardownHandled = false
    /**
     * Delayed audio load started by teardown. stop() cancels it, and load() and play() then check
     * its cancelled state to run the load themselves.
     */
    private var pendingAudioLoadJob: Job? = null
    /**
     * Main-thread scope for ad-event fan-out and post-start cleanup; the SupervisorJob keeps one
     * failed child from cancelling the others.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val appContext = getApplicationContext()

    /**
     * Outside listeners are held here as weak references as well as registered on activePlayer. At
     * hand-over they can be removed from the ad player and replayed on the audio player; cleared
     * references are skipped.
     */
    private val audioPlayerListeners = mutableListOf<WeakReference<Player.Listener>>()
    private val audioAuxiliaryListeners = mutableListOf<WeakReference<Player.AuxiliaryListener>>()

    /**
     * Content player built once in init. Playlist, repeat, shuffle, isLive and metadata calls go
     * here directly, even while the ad player is active.
     */
    private var audioPlayer: Player? = null
    /**
     * Set from preroll setup until the audio player first reaches STARTED. Once it is null,
     * isPlayingAd, teardown and progress tracking do nothing.
     */
    private var imaPlayer: AdComposedPlayer? = null

    // The stored session id is never exposed by this player
    override var adSessionId: String? = null
        get() = null
    override var adEventListener: AdEventListener? = null
    override var omEventObserver: OpenMeasurementEventObserver? = null

    /**
     * Null when the active player is not ad-composed, such as the audio player after hand-over.
     */
    override val adPlayerViews: List<FrameLayout>?
        get() = (activePlayer as? AdComposedPlayer)?.adPlayerViews



    /**
     * True while the ad player reports content rather than an ad. Any change of value, in either
     * direction, triggers teardown; assigning the same value does not. Example: during a preroll
     * isPlayingAd is true, so this stays false; when the ad ends and the silent stream plays, it
     * becomes true and the audio hand-over begins.
     */
    private var playingContentObserver by Delegates.observable(false) { _, old, new ->
        if (old != new)
            teardownIMAAdsMediaSession()
    }

    /**
     * Captured once from the constructor's item; updateMediaMetadata does not change it, so this
     * is the value reapplied when audio starts.
     */
    private var mediaMetadataOfFirstItem = mediaPlaylistItem.baseConfiguration.mediaMetadata
    /**
     * Created only for a preroll; while it is null, registerAdListener and unregisterAdListener on
     * this player do nothing.
     */
    private var adEventListenerProxy: AdEventListenerProxy? = null

    /**
     * Runs after the property initializers above it, which it depends on. The audio player must be
     * built first because loadAudioMediaSession proceeds only when audioPlayer is set. With an ad
     * request, the audio player is built but not started until teardown.
     */
    init {
        prepareAudioMediaSession()
        adRequest?.let { prepareIMAPrerollAdsMediaSession(it) } ?: loadAudioMediaSession()
    }

    /**
     * Goes to the audio player even during a preroll, so the ad player's metadata is left as it
     * is.
     */
    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
        audioPlayer?.updateMediaMetadata(mediaMetadata)
    }

    /**
     * Registered on the IMA player during preroll setup. It adds logging, ad-break broadcasts and
     * teardown on error, then fans each event out to outside listeners.
     */
    inner class AdEventListenerProxy : AdEventListener {
        private val adListeners = mutableListOf<WeakReference<AdEventListener>>()

        /**
         * Snapshots the list with toTypedArray so listeners may register or unregister during
         * delivery. Main.immediate runs the callbacks at once when already on the main thread and
         * posts them otherwise.
         */
        private fun forEachAdListener(l: (AdEventListener) -> Unit) {
            coroutineScope.launch(Dispatchers.Main.immediate) {
                adListeners.toTypedArray().forEach { reference -> reference.get()?.let { l(it) } }
            }
        }

        override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
            logger.trace { "AD EVENT: AdBreakEnd" }
            // The broadcast is sent synchronously, before the listener callbacks, which may be
            // posted.
            broadcastAdBreakEvent(false)
            forEachAdListener { it.onAdBreakEnd(adBreakInfo) }
        }

        override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
            logger.trace { "AD EVENT: AdBreakStart" }
            setVideoAdMediaMetadata(-1L)
            broadcastAdBreakEvent(true)
            forEachAdListener { it.onAdBreakStart(adBreakInfo) }
        }

        /**
         * Cue points and tracking events are only logged, not forwarded to outside listeners.
         */
        override fun onAdCuePointsAvailable(cuePoints: LongArray) {
            logger.trace { "AD CUE POINTS: AdCuePoints: $cuePoints" }
        }

        override fun onAdEnd(adInfo: AdInfo) {
            logger.trace { "AD EVENT: AdEnd" }
            forEachAdListener { it.onAdEnd(adInfo) }
        }

        override fun onAdError(error: Error) {
            logger.trace { "IMA TEST AD EVENT: AdError" }
            // An ad error ends the preroll: teardown schedules the audio content to load after its
            // delay, and listeners still receive the error.
            teardownIMAAdsMediaSession()
            forEachAdListener { it.onAdError(error) }
        }

        override fun onAdPlaybackProgress(adProgresInfo: AdProgressInfo) {
            logger.trace { "AD PLAYBACK PROGRESS : AdProgressInfo: $adProgresInfo" }
            forEachAdListener { it.onAdPlaybackProgress(adProgresInfo) }
        }

        override fun onAdStart(adInfo: AdInfo) {
            logger.trace { "AD EVENT: AdStart" }
            forEachAdListener { it.onAdStart(adInfo) }
        }

        override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
            logger.trace { "AD TRACKING EVENT : adTrackingEvent: $adTrackingEvent" }
        }

        /**
         * Duplicates are not checked, so registering the same listener twice delivers each event
         * twice until it is unregistered.
         */
        fun registerAdListener(adListener: AdEventListener) {
            adListeners.add(WeakReference(adListener))
        }

        /**
         * Collects matches first and removes them after the loop, because removing while iterating
         * would throw ConcurrentModificationException. Cleared references are pruned at the same
         * time, and every reference to the given listener is removed.
         */
        fun unregisterAdListener(adListener: AdEventListener) {
            val adListenersToRemove = mutableListOf<WeakReference<AdEventListener>>()
            for (listener in adListeners) {
                if (listener.get() == null || listener.get() == adListener) {
                    adListenersToRemove.add(listener)
                }
            }
            adListeners.removeAll(adListenersToRemove)
        }
    }

    /**
     * Replays outside listeners on activePlayer. It is called after activePlayer has switched to
     * the audio player, so listeners added during the preroll keep receiving events.
     */
    private fun addListenersToAudioPlayer() {

        audioPlayerListeners.toTypedArray().forEach { reference ->
            reference.get()?.let { activePlayer.addListener(it) }
        }
        audioAuxiliaryListeners.toTypedArray().forEach { reference ->
            reference.get()?.let { activePlayer.addAuxiliaryListener(it) }
        }
    }

    override val adListeners: MutableList<WeakReference<AdEventListener>> = mutableListOf()

    /**
     * Sends an in-process broadcast through LocalBroadcastManager whose action is the event type
     * of the matching ad-break tracking event; the intent is also kept in the intent field.
     */
    private fun broadcastAdBreakEvent(isAdBreakStarted: Boolean) {
        intent = when (isAdBreakStarted) {
            true -> Intent(AdTrackingEvent.AD_BREAK_STARTED_EVENT.eventType)
            false -> Intent(AdTrackingEvent.AD_BREAK_ENDED_EVENT.eventType)
        }
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
    }

    /**
     * Makes the audio player active in this order: switch activePlayer, replay outside listeners,
     * attach the internal audio listener, then play. Does nothing when audioPlayer is null.
     */
    private fun loadAudioMediaSession() {
        audioPlayer?.let {
            activePlayer = it
            addListenersToAudioPlayer()
            internalPlayerListener = InternalAudioPlayerListener()
            activePlayer.addListener(internalPlayerListener)
            activePlayer.play()
        }
    }

    /**
     * Notification properties are applied only when given; the other values come from the
     * constructor.
     */
    private fun prepareAudioMediaSession() {
        audioPlayer = AudioPlayerBuilder().apply {
            playerNotificationProperties?.let { playerNotificationProperties(it) }
            playbackProperties(playbackProperties)
            logger(logger)
            mediaPlaylistItem(mediaPlaylistItem)
            repeatPlaybackOnStreamEnd(repeatPlaybackOnStreamEnd)
        }.build(appContext)
        logger.trace { "Initializing Audio Player" }
    }

    /**
     * Builds the ad player around a silent asset stream and makes it active. It attaches the
     * progress listener that detects the end of ads and the proxy that receives ad events, and
     * stores imaPlayer last.
     */
    private fun prepareIMAPrerollAdsMediaSession(adRequest: CSAIAdsRequest) {
        logger.trace { "Creating IMA player for Video Ads" }
        // Silent placeholder stream that hosts the preroll ads
        val shimPlayer = PlayerBuilder()
            .mediaURL("asset:///1-minute-of-silence.mp3").mediaType(MediaType.OTHER)
            .playbackProperties(playbackProperties)
            .build(appContext)
        val imaPlayer = IMAAdsPlayerFactory.imaAdComposedPlayerWith(shimPlayer, adRequest)

        //Make content observer false before activating IMAplayer
        playingContentObserver = false
        activePlayer = imaPlayer
        internalPlayerListener = InternalIMAPlayerListener()
        activePlayer.addListener(internalPlayerListener)

        // The proxy must exist from here on because registerAdListener on this class forwards into
        // it.
        adEventListenerProxy = AdEventListenerProxy()
        (activePlayer as AdComposedPlayer).registerAdListener(adEventListenerProxy!!)

        this.imaPlayer = imaPlayer
    }

    /**
     * Attached to the audio player after hand-over, or at once when there is no preroll.
     */
    inner class InternalAudioPlayerListener : Player.Listener {
        override fun onStateChange(
            playbackState: PlaybackState,
            bufferingState: BufferingState,
            seekingState: SeekingState
        ) {
            when (playbackState) {
                PlaybackState.LOADED -> {
                    logger.trace { "ACTIVE PLAYER $activePlayer" }
                    // Starts playback as soon as the audio source is loaded, so a load call also
                    // begins playing.
                    activePlayer.play()
                }

                PlaybackState.STARTED -> {
                    // Reapplies the first item's metadata for non-live content, then defers
                    // cleanup of the ad player to a later main-thread pass.
                    setCurrentItemMediaMetadata()
                    coroutineScope.launch {
                        maybeCleanupRemainingIMAMediaSessionState()
                    }
                }

                else -> {
                }
            }
        }

        /**
         * Unregisters the proxy from the ad player and clears imaPlayer. After this, isPlayingAd
         * returns false and stop no longer reaches the ad player. Later STARTED states find
         * imaPlayer null, so this has effect only once.
         */
        private fun maybeCleanupRemainingIMAMediaSessionState() {
            imaPlayer?.let {
                logger.trace { "Cleaning Up IMA Player" }
                adEventListenerProxy?.let { proxy -> it.unregisterAdListener(proxy) }
                imaPlayer = null
            }
        }
    }

    /**
     * Attached to the ad player during the preroll; each progress tick recomputes
     * playingContentObserver from whether an ad is playing.
     */
    inner class InternalIMAPlayerListener : Player.Listener {
        override fun onProgressUpdate(
            currentTimeInWindowMs: Long,
            currentWindowDurationMs: Long
        ) {
            imaPlayer?.let {
                playingContentObserver = !it.isPlayingAd
                logger.trace { "IMA TEST playingContentObserver $playingContentObserver" }
            }
        }

        /**
         * Player errors from the ad player are only logged; ad errors arrive through the proxy
         * instead.
         */
        override fun onError(error: Error) {
            logger.trace { "IMA Player error: $error" }
        }
    }

    /**
     * Must run while activePlayer is still the ad player, because it removes the outside listeners
     * from activePlayer.
     */
    private fun removeListenersFromImaPlayer() {
        audioPlayerListeners.toTypedArray().forEach { reference ->
            reference.get()?.let { activePlayer.removeListener(it) }
        }

        audioAuxiliaryListeners.toTypedArray().forEach { listener ->
            listener.get()?.let { activePlayer.removeAuxiliaryListener(it) }
        }
    }

    private fun setCurrentItemMediaMetadata() {
        // Example: on-demand audio with a 180000 ms window passes 180000, and the metadata is
        // reapplied; live audio passes -1, and nothing changes.
        val contentDurationMs = if (!isLive) currentWindowDurationMs else -1L
        setVideoAdMediaMetadata(contentDurationMs)
    }

    private fun setVideoAdMediaMetadata(contentDurationMs: Long) {
        // A value of -1 marks an unknown content duration and skips the update; any other value
        // sends the stored first-item metadata to the audio player.
        if (contentDurationMs != -1L)
            mediaMetadataOfFirstItem?.let { audioPlayer?.updateMediaMetadata(it) }
    }

    private fun teardownIMAAdsMediaSession() {
        // No-op once imaPlayer is cleared or after the first run. Outside listeners leave the ad
        // player before it stops, and the delayed audio load runs in its own main-thread scope
        // rather than coroutineScope.
        imaPlayer?.let { imaPlayer ->
            logger.trace { "IMA TEST teardownIMAAdsMediaSession" }
            if (!isIMAAdsMediaSessionTeardownHandled) {
                isIMAAdsMediaSessionTeardownHandled = true

                removeListenersFromImaPlayer()

                logger.trace { "Stopping IMA Player" }
                imaPlayer.stop()
                imaPlayer.detachPlayerViewFromCurrentParent()

                // Give the IMA player a moment to release before starting the audio content
                pendingAudioLoadJob = CoroutineScope(Dispatchers.Main).launch {
                    delay(200L)
                    loadAudioMediaSession()
                }
            }
        }
    }

    override val adInsertionType: AdInsertionType
        get() = AdInsertionType.CSAI

    override fun abort(error: Error) {
        // Uses the interface's default behaviour, as do discardAdBreak, seekToLiveEdge and skipAd.
        super.abort(error)
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo =
        activePlayer.activeTrackVariant(type)

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        // Registered on the current player and remembered weakly so a hand-over can move it;
        // adding the same listener twice stores two references.
        activePlayer.addAuxiliaryListener(listener)
        audioAuxiliaryListeners.add(WeakReference(listener))
    }

    override fun addListener(listener: Player.Listener) {
        activePlayer.addListener(listener)
        audioPlayerListeners.add(WeakReference(listener))
    }

    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        audioPlayer?.addMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        audioPlayer?.addMediaPlaylistItemAt(index, mediaPlaylistItem)
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        audioPlayer?.addMediaPlaylistItems(mediaPlaylistItems)
    }

    override fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {
        audioPlayer?.addMediaPlaylistItemsAt(index, mediaPlaylistItems)
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        return activePlayer.availableMimeType(type)
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        return activePlayer.availableTrackVariants(type)
    }

    override fun clearMediaPlaylist() {
        audioPlayer?.clearMediaPlaylist()
    }

    override fun discardAdBreak() {
        super.discardAdBreak()
    }

    override fun getAllMediaPlaylistItems(): List<MediaPlaylistItem>? {
        return audioPlayer?.getAllMediaPlaylistItems()
    }

    override var audioVolume: Float
        get() = activePlayer.audioVolume
        set(value) {
            activePlayer.audioVolume = value
        }

    override var audioVolumeMuted: Boolean
        get() = activePlayer.audioVolumeMuted
        set(value) {
            activePlayer.audioVolumeMuted = value
        }

    override val availableAudioLanguages: List<AudioLanguageInfo>
        get() = activePlayer.availableAudioLanguages


    override val availableSubtitleLanguages: List<String>
        get() = activePlayer.availableSubtitleLanguages

    override val bufferingState: BufferingState
        get() = activePlayer.bufferingState

    override val captionSettingsSelector: CaptionSettingsSelector
        get() = activePlayer.captionSettingsSelector

    override val contentURL: String
        get() = activePlayer.contentURL

    override val currentEpochTimeMs: Long
        get() = activePlayer.currentEpochTimeMs

    override fun getCurrentMediaPlaylistItem(): MediaPlaylistItem? {
        return audioPlayer?.getCurrentMediaPlaylistItem()
    }

    override fun getCurrentMediaPlaylistItemIndex(): Int {
        // Returns -1 when there is no audio player; in the same case the item count is 0 and the
        // has-next and has-previous checks return false.
        return audioPlayer?.getCurrentMediaPlaylistItemIndex() ?: -1
    }

    override val currentOffsetFromLiveEdgeMs: Long
        get() = activePlayer.currentOffsetFromLiveEdgeMs

    override val currentTimeInWindowMs: Long
        get() = activePlayer.currentTimeInWindowMs

    override val currentWindowDurationMs: Long
        get() = activePlayer.currentWindowDurationMs

    override val deviceAudioMaxVolume: Int
        @Throws(InterruptedException::class)
        get() = activePlayer.deviceAudioMaxVolume

    override var deviceAudioVolume: Int
        get() = activePlayer.deviceAudioVolume
        set(value) {
            activePlayer.deviceAudioVolume = value
        }

    override var drmDelegate: DRMDelegate?
        get() = null
        set(value) {
            activePlayer.drmDelegate = value
        }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        return audioPlayer?.getMediaPlaylistItemAt(index)
    }

    override fun getMediaPlaylistItemCount(): Int {
        return audioPlayer?.getMediaPlaylistItemCount() ?: 0
    }

    override fun getNextMediaPlaylistItemIndex(): Int {
        return audioPlayer?.getNextMediaPlaylistItemIndex() ?: -1
    }

    override var playbackRateFactor: Float
        @Throws(InterruptedException::class)
        get() = activePlayer.playbackRateFactor
        set(value) {
            activePlayer.playbackRateFactor = value
        }


    override val playbackState: PlaybackState
        get() = activePlayer.playbackState

    override val playerAdapter: PlayerAdapter
        get() = activePlayer.playerAdapter

    override val playerContext: PlayerContext
        get() {
            // Asks the active player's adapter, so it reports AD during a preroll ad; unlike
            // isPlayingAd, it does not depend on imaPlayer being set.
            return if (playerAdapter.isPlayingAd) PlayerContext.AD else PlayerContext.MAIN
        }

    override val playerView: FrameLayout?
        get() = activePlayer.playerView

    override var preferredAudioMimeTypes: Array<String>?
        get() = activePlayer.preferredAudioMimeTypes
        set(value) {
            activePlayer.preferredAudioMimeTypes = value
        }

    override var preferredVideoMimeTypes: Array<String>?
        get() = null
        set(value) {
            activePlayer.preferredVideoMimeTypes = value
        }

    override fun getPreviousMediaPlaylistItemIndex(): Int {
        return audioPlayer?.getPreviousMediaPlaylistItemIndex() ?: -1
    }

    override val rawPlayer: Any?
        get() = activePlayer.rawPlayer

    override var resizeMode: ResizeMode
        get() = activePlayer.resizeMode
        set(value) {
            activePlayer.resizeMode = value
        }

    override val seekingState: SeekingState
        get() = activePlayer.seekingState

    override val streamInformation: StreamInformation
        get() = activePlayer.streamInformation

    override var subtitleBottomMarginPosition: Int
        get() = -1
        set(value) {
            activePlayer.subtitleBottomMarginPosition = value
        }

    override val subtitleView: FrameLayout?
        get() = activePlayer.subtitleView

    override fun hasNextMediaPlaylistItem(): Boolean {
        return audioPlayer?.hasNextMediaPlaylistItem() ?: false
    }

    override fun hasPreviousMediaPlaylistItem(): Boolean {
        return audioPlayer?.hasPreviousMediaPlaylistItem() ?: false
    }

    override val isLive: Boolean
        get() = audioPlayer?.isLive ?: false

    /**
     * False once the ad player has been cleaned up after the audio starts.
     */
    override val isPlayingAd: Boolean
        get() = imaPlayer?.isPlayingAd ?: false

    /**
     * Loads the audio content whose loading a stop during the ad hand-over cancelled. Returns
     * false, and does nothing, when no such load is pending.
     */
    private fun loadCancelledAudioContent(): Boolean {
        // Only a job cancelled before it ran the load counts; a job that completed is not
        // cancelled, so normal calls fall through. Clearing the field means only the first load or
        // play after a stop triggers the audio load.
        if (pendingAudioLoadJob?.isCancelled != true) return false
        pendingAudioLoadJob = null
        loadAudioMediaSession()
        return true
    }

    override fun load() {
        // Example: a stop during the 200 ms hand-over cancels the job, and a following load()
        // loads and plays the audio session instead of reloading the stopped ad player.
        if (!loadCancelledAudioContent()) activePlayer.load()
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        audioPlayer?.moveMediaPlaylistItem(currentIndex, newIndex)
    }

    override fun pause() {
        activePlayer.pause()
    }

    override fun play() {
        // Same rule as load(): a cancelled pending audio load takes the place of this play.
        if (!loadCancelledAudioContent()) activePlayer.play()
    }

    override fun registerAdListener(adListener: AdEventListener) {
        adEventListenerProxy?.registerAdListener(adListener)
    }

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        activePlayer.removeAuxiliaryListener(listener)
        audioAuxiliaryListeners.removeAll { it.get() == listener }
    }

    override fun removeListener(listener: Player.Listener) {
        activePlayer.removeListener(listener)
        audioPlayerListeners.removeAll { it.get() == listener }
    }

    override fun removeMediaPlaylistItem(index: Int) {
        audioPlayer?.removeMediaPlaylistItem(index)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        audioPlayer?.removeMediaPlaylistItems(fromIndex, toIndex)
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        audioPlayer?.replaceMediaPlaylistItem(index, mediaPlaylistItem)
    }

    override fun seek(seekPoint: Long, seekPreference: SeekPreference?) {
        // Ignored for live streams, judged by the active player.
        if (!activePlayer.isLive) {
            activePlayer.seek(seekPoint, seekPreference)
        }
    }

    override fun seekBack() {
        if (!activePlayer.isLive) {
            val seekBackTimeMs = playbackProperties.preferredSeekBackIncrementMs
            seekBackTimeMs?.let {
                // Example: at 5000 ms with a 10000 ms back increment, the target is -5000 and is
                // clamped to 0. No seek happens when the increment is unset or the stream is live.
                var backwardSeekTimeMs =
                    activePlayer.currentTimeInWindowMs - it.toLong()
                if (backwardSeekTimeMs < 0) {
                    backwardSeekTimeMs = 0
                }
                activePlayer.seek(backwardSeekTimeMs, SeekPreference.EXACT)
            }
        }
    }

    override fun seekForward() {
        if (!activePlayer.isLive) {
            val seekFwdTimeMs = playbackProperties.preferredSeekForwardIncrementMs
            seekFwdTimeMs?.let {
                var forwardSeekTimeMs = activePlayer.currentTimeInWindowMs + it.toLong()
                // Example: at 55000 ms in a 60000 ms window with a 10000 ms increment, the target
                // of 65000 is clamped to 60000.
                if (forwardSeekTimeMs > currentWindowDurationMs) {
                    forwardSeekTimeMs = currentWindowDurationMs
                }
                activePlayer.seek(forwardSeekTimeMs, SeekPreference.EXACT)
            }
        }
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        // Index-based navigation goes to the audio player, not the active one.
        audioPlayer?.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToLiveEdge() {
        super.seekToLiveEdge()
    }

    override fun seekToNextMediaPlaylistItem() {
        audioPlayer?.seekToNextMediaPlaylistItem()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        audioPlayer?.seekToPreviousMediaPlaylistItem()
    }

    override fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        activePlayer.send(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
    }

    override fun setCurrentPlayingIndex(index: Int) {
        audioPlayer?.setCurrentPlayingIndex(index)
    }

    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        // Unlike the other playlist calls, this one goes to activePlayer, so during a preroll it
        // reaches the ad player.
        activePlayer.setMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
        activePlayer.setPreferredAudioLanguage(audioLanguageInfo)
    }

    override fun setPreferredSubtitleLanguage(languageCode: String) {
        activePlayer.setPreferredSubtitleLanguage(languageCode)
    }

    override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) {
        audioPlayer?.setRepeatMode(enableRepeatMode, repeatTimeline)
    }

    override fun setShuffleMode(enableShuffleMode: Boolean, shuffledIndices: IntArray?, randomSeed: Long?) {
        audioPlayer?.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)
    }

    override fun setPreferredTrackVariant(
        type: TrackVariantInfo.Type,
        variantInfo: TrackVariantInfo
    ) {
        activePlayer.setPreferredTrackVariant(type, variantInfo)
    }

    override fun skipAd() {
        super.skipAd()
    }

    override fun stop() {
        // Cancels the pending audio load first so it cannot start after the stop; its cancelled
        // state lets a later load or play resume the hand-over. The ad player is stopped only
        // until it has been cleaned up.
        pendingAudioLoadJob?.cancel()
        imaPlayer?.stop()
        audioPlayer?.stop()
    }

    override fun unregisterAdListener(adListener: AdEventListener) {
        adEventListenerProxy?.unregisterAdListener(adListener)
    }

}
