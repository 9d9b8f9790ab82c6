/*
 * Wraps a content player so it can act as an IMA ad player. Nearly every playback, track, volume
 * and playlist call is forwarded unchanged to the wrapped player, and ad setup and ad event
 * fan-out are added on top. At construction it registers an internal state listener on the content
 * player, builds a server-side ad insertion URL when the request lacks one, and hands the request
 * plus an internal ad listener to the content player's adapter. Ad events reaching that internal
 * listener are moved onto the main thread and passed first to the deprecated adEventListener, then
 * to each registered listener. Cue points are read lazily from the content player and published
 * when it reports LOADED.
 */
package com.ixletor.vstb7.player.ima.internal.exo

import android.graphics.Bitmap
import android.widget.FrameLayout

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.ima.IMAPlayer
import com.ixletor.vstb7.player.ima.internal.logger
import com.ixletor.vstb7.player.ima.model.csai.CSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.live.LiveSSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo

import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import androidx.media3.common.AdViewProvider
import androidx.media3.common.MediaMetadata

import androidx.media3.common.util.Assertions

/** Player that wraps a content player, delegating playback to it and adding IMA ad support. */
internal class IMAAdsPlayer(
    private val contentPlayer: Player,
    private val adRequest: AdRequest,
    adUIVisibilityPreference: IMAAdUIVisibilityPreference? = null
) : IMAPlayer, Player {
    // Scope for launching operations on the main thread.
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Cached cue point list. The getter fills it from the content player only while it is still
     * empty, so an empty result is fetched again on every read and a non-empty one is kept for the
     * life of this object. The content player must be an AdComposedPlayer, otherwise the cast
     * throws ClassCastException on the first read.
     */
    override var cuePoints: List<Long> = listOf()
        get() {
            if (field.isEmpty()) {
                field = (contentPlayer as AdComposedPlayer).cuePoints
            }

            // This warning is logged on every read that still finds no cue points, including reads
            // made from the LOADED callback below.
            if (field.isEmpty()) {
                logger.warn { "the cue point list is empty" }
            }
            return field
        }

    /**
     * Relays ad events from the content player's adapter, which receives this object in init. Each
     * relay is launched on Dispatchers.Main.immediate, so a call already on the main thread is
     * delivered in place and a call from another thread is posted to the main thread. The
     * deprecated adEventListener is always notified before the registered listeners.
     */
    private val internalAdEventListener =
        object : AdEventListener {
            override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
                logger.trace { "Ad Break started" }
                adBreakInfo?.let { logger.trace { it.toString() } }

                coroutineScope.launch(Dispatchers.Main.immediate) {
                    adEventListener?.onAdBreakStart(adBreakInfo)

                    forEachAdListener {
                        it.onAdBreakStart(adBreakInfo)
                    }
                }
            }

            override fun onAdCuePointsAvailable(cuePoints: LongArray) {
                // An empty cue point array is dropped here, so listeners only ever receive
                // non-empty sets from this path.
                if (cuePoints.isNotEmpty()) {
                    coroutineScope.launch(Dispatchers.Main.immediate) {
                        adEventListener?.onAdCuePointsAvailable(cuePoints)

                        forEachAdListener {
                            it.onAdCuePointsAvailable(cuePoints)
                        }
                    }
                }
            }

            override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
                logger.trace { "Ad Break finished" }

                coroutineScope.launch(Dispatchers.Main.immediate) {
                    adEventListener?.onAdBreakEnd(adBreakInfo)

                    forEachAdListener {
                        it.onAdBreakEnd(adBreakInfo)
                    }
                }
            }

            // Start, end, progress and tracking callbacks follow the same relay pattern as the
            // break callbacks, and they differ only in what they log.
            override fun onAdStart(adInfo: AdInfo) {
                logger.trace { "Ad started" }
                logger.trace { "Ad info: $adInfo" }
                coroutineScope.launch(Dispatchers.Main.immediate) {
                    adEventListener?.onAdStart(adInfo)

                    forEachAdListener {
                        it.onAdStart(adInfo)
                    }
                }
            }

            override fun onAdEnd(adInfo: AdInfo) {
                logger.trace { "Ad finished" }
                coroutineScope.launch(Dispatchers.Main.immediate) {
                    adEventListener?.onAdEnd(adInfo)

                    forEachAdListener {
                        it.onAdEnd(adInfo)
                    }
                }
            }

            override fun onAdPlaybackProgress(adProgresInfo: AdProgressInfo) {
                logger.trace { "Ad progress" }
                logger.trace { "Ad progress info: $adProgresInfo" }
                coroutineScope.launch(Dispatchers.Main.immediate) {
                    adEventListener?.onAdPlaybackProgress(adProgresInfo)

                    forEachAdListener {
                        it.onAdPlaybackProgress(adProgresInfo)
                    }
                }
            }

            override fun onAdError(error: Error) {
                // Wraps the ad failure in a top-level error code
                val adError =
                    Error.create(
                        266241,
                        "Ad Playback failed. Please check top level error's internal error code for underlying failure reason.",
                        internalError = error
                    )

                // The message is read back from the wrapped internal error, so the log shows the
                // underlying failure rather than the generic outer text.
                logger.trace { "Ad Error: ${adError.getInternalError()?.getErrorMessage()}" }
                coroutineScope.launch(Dispatchers.Main.immediate) {
                    adEventListener?.onAdError(adError)

                    forEachAdListener {
                        it.onAdError(adError)
                    }
                }
            }

            override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
                logger.trace { "Ads Tracking Event: $adTrackingEvent" }
                coroutineScope.launch(Dispatchers.Main.immediate) {
                    adEventListener?.onAdTrackingEvent(adTrackingEvent)

                    forEachAdListener {
                        it.onAdTrackingEvent(adTrackingEvent)
                    }
                }
            }
        }

    /**
     * Watches the content player's state so that cue points can be published once content is
     * loaded. Every other playback, buffering or seeking change is ignored.
     */
    private val internalPlayerListener =
        object : Player.Listener {
            override fun onStateChange(
                playbackState: PlaybackState,
                bufferingState: BufferingState,
                seekingState: SeekingState
            ) {
                // This fires on every LOADED notification, not just the first, so the same cue
                // points can be published more than once.
                if (PlaybackState.LOADED == playbackState) {
                    // Reading the property may pull cue points from the content player and cache
                    // them, and this snapshot is what gets published. toLongArray makes a new
                    // array for each receiver, so one listener changing its array does not affect
                    // the next.
                    val cp = cuePoints

                    if (cp.isNotEmpty()) {
                        coroutineScope.launch(Dispatchers.Main.immediate) {
                            adEventListener?.onAdCuePointsAvailable(cp.toLongArray())

                            forEachAdListener { listener -> listener.onAdCuePointsAvailable(cp.toLongArray()) }
                        }
                    }
                }
            }
        }

    init {
        // External listeners added through addListener go to the same content player. This
        // internal one is never exposed, so callers cannot remove it.
        contentPlayer.addListener(internalPlayerListener)

        // Creates URL if only its parameters are provided and no pre-assembled URL
        if (adRequest.adTagUrl == null) {
            // A URL is assembled only for an SSAI request that has none. A CSAI request without a
            // URL, or any request that already carries one, reaches setAdsContext unchanged. The
            // built URL is written back into the caller's adRequest object, so that instance
            // carries it from then on.
            if (adRequest is SSAIAdsRequest) {
                val ssaiUrlBuilder = ImaServerSideAdInsertionUriBuilder()

                // Each optional part is set only when it is present, so the builder keeps its own
                // defaults for the missing ones.
                adRequest.adsId?.let { ssaiUrlBuilder.setAdsId(it) }
                adRequest.apiKey?.let { ssaiUrlBuilder.setApiKey(it) }
                adRequest.contentUrl?.let { ssaiUrlBuilder.setContentUrl(it) }
                adRequest.streamActivityMonitorId?.let { ssaiUrlBuilder.setStreamActivityMonitorId(it) }
                adRequest.manifestSuffix?.let { ssaiUrlBuilder.setManifestSuffix(it) }
                adRequest.adTagParameters?.let {
                    // An empty parameter map is skipped just like a null one, so no empty
                    // parameter set is passed to the builder.
                    if (it.isNotEmpty()) {
                        ssaiUrlBuilder.setAdTagParameters(it)
                    }
                }
                // The Long timeout is narrowed with toInt before it reaches the builder, for
                // example 10000L becomes 10000.
                adRequest.loadMediaTimeoutMs?.let { ssaiUrlBuilder.setLoadVideoTimeoutMs(it.toInt()) }

                // Stream format: 0 for DASH, 2 for HLS
                when (adRequest.format) {
                    // Any MediaType other than DASH or HLS fails the Assertions.checkState call in
                    // the else branch. SSAI requests that need a built URL must therefore declare
                    // one of these two formats.
                    MediaType.DASH -> ssaiUrlBuilder.setFormat(0)
                    MediaType.HLS -> ssaiUrlBuilder.setFormat(2)
                    else -> Assertions.checkState(false)
                }

                // VOD streams are identified by video ID plus content source ID. Live streams use
                // an asset key with an optional auth token. An SSAI request of neither subtype
                // gets no stream identifier here.
                if (adRequest is VodSSAIAdsRequest) {
                    ssaiUrlBuilder.setVideoId(adRequest.videoId)
                    ssaiUrlBuilder.setContentSourceId(adRequest.contentSourceId)
                } else if (adRequest is LiveSSAIAdsRequest) {
                    ssaiUrlBuilder.setAssetKey(adRequest.assetKey)
                    adRequest.authToken?.let { ssaiUrlBuilder.setAuthToken(it) }
                }

                // build() returns a Uri, and its string form becomes the request's ad tag URL
                // before the adapter sees the request.
                adRequest.adTagUrl = ssaiUrlBuilder.build().toString()
            }
        }

        // This must run after the URL step above, because the adapter receives the same adRequest
        // instance that was just completed. The UI visibility preference is passed through as
        // given, null included.
        contentPlayer.playerAdapter.setAdsContext(adRequest, internalAdEventListener, adUIVisibilityPreference)
    }

    /**
     * Listeners are held through WeakReference, so a listener not referenced anywhere else can be
     * garbage collected while still in this list.
     */
    override val adListeners: MutableList<WeakReference<AdEventListener>> = mutableListOf()

    /**
     * This only has an effect when the adapter is an ExoPlayerAdapter. With any other adapter the
     * call silently does nothing.
     */
    override fun attachAdProviderView(adViewProvider: AdViewProvider) {
        (contentPlayer.playerAdapter as? ExoPlayerAdapter)?.attachAdViewProvider(adViewProvider)
    }

    /**
     * Every request type other than CSAIAdsRequest, including SSAI subtypes and any other
     * AdRequest implementation, is reported as SSAI.
     */
    override val adInsertionType: AdInsertionType
        get() = if (adRequest is CSAIAdsRequest) AdInsertionType.CSAI else AdInsertionType.SSAI

    override var adSessionId: String? = null
        get() = null

    override var omEventObserver: OpenMeasurementEventObserver? = null

    @Deprecated("Deprecated")
    override var adEventListener: AdEventListener? = null

    @Deprecated("Deprecated")
    override var streamId: String? = null

    override var drmDelegate: DRMDelegate? = null

    /**
     * Thumbnail lookups and metadata updates go straight to the content player, with no
     * ad-specific handling.
     */
    override fun getThumbnailUrl(positionMs: Long) = contentPlayer.getThumbnailUrl(positionMs)

    override fun getThumbnail(positionMs: Long, callback: Player.ThumbnailCallback) {
        return contentPlayer.getThumbnail(positionMs, callback)
    }

    override suspend fun getThumbnail(thumbnailPosition: Long, runnable: (Bitmap?) -> Unit) {
        return contentPlayer.getThumbnail(thumbnailPosition, runnable)
    }

    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
        return contentPlayer.updateMediaMetadata(mediaMetadata)
    }

    /**
     * Uses the same AdComposedPlayer cast as cuePoints, and it is evaluated again on every read
     * rather than cached.
     */
    override val adPlayerViews: List<FrameLayout>?
        get() = (contentPlayer as AdComposedPlayer).adPlayerViews

    override val rawPlayer: Any?
        get() = contentPlayer.rawPlayer

    override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) = contentPlayer.setRepeatMode(
        enableRepeatMode,
        repeatTimeline
    )

    override var audioVolumeMuted: Boolean
        get() = contentPlayer.audioVolumeMuted
        set(value) {
            contentPlayer.audioVolumeMuted = value
        }

    /**
     * Shuffle, subtitle, mime type, bitrate and track preferences below are forwarded unchanged.
     * The wrapper stores no copy, so the property getters always read back the content player's
     * current values.
     */
    override fun setShuffleMode(enableShuffleMode: Boolean, shuffledIndices: IntArray?, randomSeed: Long?) {
        contentPlayer.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)
    }

    override fun setPreferredSubtitleLanguage(languageCode: String) {
        contentPlayer.setPreferredSubtitleLanguage(languageCode)
    }

    override var subtitleBottomMarginPosition: Int
        get() = contentPlayer.subtitleBottomMarginPosition
        set(value) {
            contentPlayer.subtitleBottomMarginPosition = value
        }

    override fun setPreferredMimeTypes(type: TrackVariantInfo.Type, preferredMimeTypes: Array<String>) {
        contentPlayer.setPreferredMimeTypes(type, preferredMimeTypes)
    }

    override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        contentPlayer.setPreferredTrackVariant(type, variantInfo)
    }

    @Deprecated("Deprecated")
    override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, peakBitrate: Int) {
        contentPlayer.setPreferredPeakBitrateThreshold(type, peakBitrate)
    }

    override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
        contentPlayer.setPreferredBitrateThresholds(maxBitrate, minBitrate)
    }

    override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
        contentPlayer.setPreferredAudioLanguage(audioLanguageInfo)
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type) = contentPlayer.activeTrackVariant(
        type
    )

    override fun availableTrackVariants(type: TrackVariantInfo.Type) =
        contentPlayer.availableTrackVariants(
            type
        )

    override fun availableMimeType(type: TrackVariantInfo.Type) = contentPlayer.availableMimeType(type)

    /**
     * Adds nothing beyond the inherited default implementation.
     */
    override fun discardAdBreak() {
        super.discardAdBreak()
    }

    override var preferredVideoMimeTypes: Array<String>?
        get() = contentPlayer.preferredVideoMimeTypes
        set(value) {
            contentPlayer.preferredVideoMimeTypes = value
        }

    override var preferredAudioMimeTypes: Array<String>?
        get() = contentPlayer.preferredAudioMimeTypes
        set(value) {
            contentPlayer.preferredAudioMimeTypes = value
        }

    /**
     * Forwards to the adapter rather than the player. It is the same adapter that received the ad
     * context and request in init.
     */
    override fun replaceAdTagParameters(adTagParameters: Map<String, String>) =
        contentPlayer.playerAdapter.replaceAdTagParameters(adTagParameters)

    override fun skipAd() {
        super.skipAd()
    }

    /**
     * The relay above reaches registered listeners through this method. Like the register and
     * unregister overrides around it, it adds nothing to the inherited default.
     */
    override fun forEachAdListener(l: (AdEventListener) -> Unit) {
        super.forEachAdListener(l)
    }

    override fun registerAdListener(listener: AdEventListener) {
        super.registerAdListener(listener)
    }

    override fun unregisterAdListener(listener: AdEventListener) {
        super.unregisterAdListener(listener)
    }

    /**
     * The state and view getters below are read from the content player on every access and are
     * never cached here.
     */
    override val contentURL
        get() = contentPlayer.contentURL

    override val playbackState
        get() = contentPlayer.playbackState

    override val bufferingState
        get() = contentPlayer.bufferingState

    override val seekingState
        get() = contentPlayer.seekingState

    override val streamInformation
        get() = contentPlayer.streamInformation

    override val playbackProperties
        get() = contentPlayer.playbackProperties

    override val playerView
        get() = contentPlayer.playerView

    override val subtitleView
        get() = contentPlayer.subtitleView

    override val captionSettingsSelector
        get() = contentPlayer.captionSettingsSelector

    override var audioVolume: Float
        get() = contentPlayer.audioVolume
        set(value) {
            contentPlayer.audioVolume = value
        }

    override var deviceAudioVolume: Int
        get() = contentPlayer.deviceAudioVolume
        set(value) {
            contentPlayer.deviceAudioVolume = value
        }

    override val deviceAudioMaxVolume: Int
        @Throws(InterruptedException::class)
        get() = contentPlayer.deviceAudioMaxVolume

    override val availableSubtitleLanguages
        get() = contentPlayer.availableSubtitleLanguages

    override val availableAudioLanguages
        get() = contentPlayer.availableAudioLanguages

    override val currentTimeInWindowMs
        get() = contentPlayer.currentTimeInWindowMs

    override val currentEpochTimeMs
        get() = contentPlayer.currentEpochTimeMs

    override val currentWindowDurationMs: Long
        get() = contentPlayer.currentWindowDurationMs

    override val currentOffsetFromLiveEdgeMs: Long
        get() = contentPlayer.currentOffsetFromLiveEdgeMs

    override var playbackRateFactor: Float
        @Throws(InterruptedException::class)
        get() = contentPlayer.playbackRateFactor
        set(value) {
            contentPlayer.playbackRateFactor = value
        }

    override val playerAdapter: PlayerAdapter
        get() = contentPlayer.playerAdapter

    /**
     * Derived on every read: AD while the content player reports an ad playing, MAIN otherwise.
     */
    override val playerContext: PlayerContext
        get() = if (contentPlayer.isPlayingAd) PlayerContext.AD else PlayerContext.MAIN

    override val isPlayingAd: Boolean
        get() = contentPlayer.isPlayingAd

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        contentPlayer.addAuxiliaryListener(listener)
    }

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        contentPlayer.removeAuxiliaryListener(listener)
    }

    /**
     * Declares the decoder query exception to Java callers. The query itself is done by the
     * content player with the same mime type and tunneling flag.
     */
    @Throws(MediaCodecUtil.DecoderQueryException::class)
    override fun getMaxSupportedSecuredDecoderInstances(mimeType: String, tunnelingMode: Boolean): Int =
        contentPlayer.getMaxSupportedSecuredDecoderInstances(
            mimeType,
            tunnelingMode
        )

    override var resizeMode: ResizeMode
        get() = contentPlayer.resizeMode
        set(value) {
            contentPlayer.resizeMode = value
        }

    /**
     * Transport, seek and playlist calls below are forwarded as they are. This class does not
     * check or adjust them around ad breaks.
     */
    override fun load() {
        contentPlayer.load()
    }

    override fun play() {
        contentPlayer.play()
    }

    override fun pause() {
        contentPlayer.pause()
    }

    override fun stop() {
        contentPlayer.stop()
    }

    override fun seekToLiveEdge() {
        contentPlayer.seekToLiveEdge()
    }

    override fun seek(seekPoint: Long, seekPreference: SeekPreference?) {
        contentPlayer.seek(seekPoint, seekPreference)
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        contentPlayer.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekForward() {
        contentPlayer.seekForward()
    }

    override fun seekBack() {
        contentPlayer.seekBack()
    }

    override fun getAllMediaPlaylistItems(): List<MediaPlaylistItem>? = contentPlayer.getAllMediaPlaylistItems()

    override fun clearMediaPlaylist() {
        contentPlayer.clearMediaPlaylist()
    }

    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        contentPlayer.setMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        contentPlayer.addMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        contentPlayer.addMediaPlaylistItemAt(index, mediaPlaylistItem)
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        contentPlayer.addMediaPlaylistItems(mediaPlaylistItems)
    }

    override fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {
        contentPlayer.addMediaPlaylistItemsAt(index, mediaPlaylistItems)
    }

    override fun getMediaPlaylistItemAt(index: Int) = contentPlayer.getMediaPlaylistItemAt(index)

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        contentPlayer.replaceMediaPlaylistItem(index, mediaPlaylistItem)
    }

    override fun removeMediaPlaylistItem(index: Int) {
        contentPlayer.removeMediaPlaylistItem(index)
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        contentPlayer.moveMediaPlaylistItem(currentIndex, newIndex)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        contentPlayer.removeMediaPlaylistItems(fromIndex, toIndex)
    }

    override fun getMediaPlaylistItemCount(): Int = contentPlayer.getMediaPlaylistItemCount()

    override fun hasNextMediaPlaylistItem(): Boolean = contentPlayer.hasNextMediaPlaylistItem()

    override fun seekToNextMediaPlaylistItem() {
        contentPlayer.seekToNextMediaPlaylistItem()
    }

    override fun getNextMediaPlaylistItemIndex(): Int = contentPlayer.getNextMediaPlaylistItemIndex()

    override fun hasPreviousMediaPlaylistItem(): Boolean = contentPlayer.hasPreviousMediaPlaylistItem()

    override fun seekToPreviousMediaPlaylistItem() {
        contentPlayer.seekToPreviousMediaPlaylistItem()
    }

    override fun getPreviousMediaPlaylistItemIndex(): Int = contentPlayer.getPreviousMediaPlaylistItemIndex()

    override fun setCurrentPlayingIndex(index: Int) {
        contentPlayer.setCurrentPlayingIndex(index)
    }

    override fun getCurrentMediaPlaylistItem(): MediaPlaylistItem? = contentPlayer.getCurrentMediaPlaylistItem()

    /**
     * External listeners are attached directly to the content player, alongside
     * internalPlayerListener, which was added in init.
     */
    override fun addListener(listener: Player.Listener) {
        contentPlayer.addListener(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        contentPlayer.removeListener(listener)
    }

    /**
     * Timeline events are passed through with the suggested action and the optional metadata left
     * untouched.
     */
    override fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        return contentPlayer.send(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
    }

    override val isLive: Boolean
        get() = contentPlayer.isLive

    override fun getCurrentMediaPlaylistItemIndex(): Int = contentPlayer.getCurrentMediaPlaylistItemIndex()

    /**
     * Abort is delegated as well. This class does no ad-side cleanup of its own here.
     */
    override fun abort(error: Error) {
        contentPlayer.abort(error)
    }
}
