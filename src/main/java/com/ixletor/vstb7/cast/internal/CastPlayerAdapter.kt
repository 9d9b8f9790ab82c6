/*
 * Drives a Cast receiver through the RemoteMediaClient of a CastSession behind the PlayerAdapter
 * interface. The init block fetches the client on the main dispatcher and attaches a status
 * callback, an ads info parser and a progress listener. Commands such as load, play, pause, seek,
 * volume and rate are launched on the same scope, and each hands its PendingResult to a small
 * ResultCallback class that reports back through listener. Once a load succeeds, the receiver's
 * tracks are cached in availableTracks, and track queries and selection read that cache. dispose
 * detaches the callbacks and clears the client, after which queued commands do nothing.
 */
package com.ixletor.vstb7.cast.internal

import android.widget.FrameLayout
import androidx.annotation.IntDef
import androidx.media3.session.MediaSession
import com.google.android.gms.cast.AdBreakInfo
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback
import com.ixletor.vstb7.cast.computeRemoteMediaClientPlaybackRate
import com.ixletor.vstb7.cast.model.CastAsset
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Launched commands queue behind init on Dispatchers.Main and so see the client. The synchronous
 * reads in seekBack, seekForward, activeTrackVariant and setPreferredTrackVariant see null until
 * that coroutine has run, and every call is skipped once dispose clears the client.
 */
internal class CastPlayerAdapter(
    private val castSession: CastSession,
    internal val listener: RemoteMediaEventListener,
    private val logger: Logger,
) : PlayerAdapter {

    /**
     * Filled only by getAllAvailableTracksFromReceiver after a successful load.
     * setPreferredTrackVariant reads it without an isInitialized check, so it must run after a
     * load succeeded.
     */
    private lateinit var availableTracks: Array<TrackVariantInfo>
    /**
     * Last variant that setPreferredTrackVariant saw accepted by the receiver, or NONE when the
     * chosen track already matched it; unset until the first selection.
     */
    private lateinit var activeVariant: TrackVariantInfo
    /**
     * Set and cleared only inside coroutines on Dispatchers.Main (init and dispose); null before
     * init's coroutine has run and after dispose.
     */
    private var remoteMediaClient: RemoteMediaClient? = null

    /**
     * The main dispatcher runs launched commands in submission order, and SupervisorJob keeps one
     * failed coroutine from cancelling the others.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    override var streamId: String? = null

    /**
     * Empty string when there is no client or no loaded media info.
     */
    val contentURL: String
        get() = remoteMediaClient?.mediaInfo?.contentUrl ?: ""

    /**
     * Not implemented for Cast
     */
    override fun getSubtitleView(): FrameLayout? = null
    override fun getCaptionSettingSelector(): CaptionSettingsSelector =
        TODO("Not yet implemented")

    /**
     * Always asks the receiver to resume playing after the jump, whatever the state before it;
     * seekPreference is only logged, never forwarded.
     */
    override fun seek(seekPositionMs: Long, seekPreference: SeekPreference?) {
        if (seekPreference != null) {
            logger.warn { "Setting SeekPreference is not applicable during casting." }
        }

        val options = MediaSeekOptions.Builder()
            .setPosition(seekPositionMs)
            .setResumeState(MediaSeekOptions.RESUME_STATE_PLAY)
            .build()
        seek(options)
    }

    private fun seek(options: MediaSeekOptions) {
        // Dispatched on Main, so the seek queues behind the init block that sets remoteMediaClient.
        coroutineScope.launch {
            // SeekResultCallback reports success or failure to listener; a null client drops the
            // seek with no callback at all.
            remoteMediaClient?.seek(options)?.setResultCallback(SeekResultCallback(this@CastPlayerAdapter))
        }
    }


    /**
     * Builds a media info containing an asset which is ready to be casted to Cast receivers.
     * @param castAsset an object of [CastAsset] which contains asset and media cast information
     * @param mediaMetadata a object of [MediaMetadata] attached to the media info
     * @param activeTrack optional media tracks attached to the media info
     */
    private fun buildMediaInfo(
        castAsset: CastAsset,
        mediaMetadata: MediaMetadata,
        activeTrack: List<MediaTrack>? = null
    ): MediaInfo {
        // The generated adapter serialises the wrapper, so the asset sits under a castAsset key in
        // the JSON that becomes the receiver's custom data.
        val castAssetJsonString = Moshi.Builder().build()
            .adapter(CastAssetWrapper::class.java)
            .toJson(CastAssetWrapper(castAsset))

        val customData = JSONObject(castAssetJsonString)
        logger.trace { "Custom Data attached to cast asset: $customData" }
        logger.trace { "MediaMetadata attached to cast asset: $mediaMetadata" }
        // The platform asset's mediaID is the content id the receiver loads.
        val mediaBuilder = MediaInfo.Builder(castAsset.platformAsset.mediaID)
            .setCustomData(customData)
            .setMetadata(mediaMetadata)

        // buildMediaLoadRequest does not pass activeTrack, so load requests carry no track list
        // and tracks are read back from the receiver after loading.
        activeTrack?.let { tracks ->
            mediaBuilder.setMediaTracks(tracks)
        }

        return mediaBuilder.build()
    }

    /**
     * Builds a single-item load that starts playing on its own, with no queue.
     */
    private fun buildMediaLoadRequest(castAsset: CastAsset, mediaMetadata: MediaMetadata): MediaLoadRequestData {
        val mediaInfo = buildMediaInfo(castAsset, mediaMetadata)
        val loadRequestBuilder = MediaLoadRequestData.Builder()
            .setMediaInfo(mediaInfo)
            .setQueueData(null)
            .setAutoplay(true)

        // A value of -1 or lower leaves the start time to the receiver; 0 or more is sent as the
        // start position, e.g. 30000 starts 30 s in.
        castAsset.platformAsset.initialPlaybackPositionMs.takeIf {
            it > -1
        }?.also { position ->
            loadRequestBuilder.setCurrentTime(position)
        }

        return loadRequestBuilder.build()
    }

    /**
     * Rebuilds the cache from the receiver's reported media status, not from the MediaInfo that
     * was sent. If any link in that chain is null, the cache becomes an empty array, which still
     * counts as initialized.
     */
    internal fun getAllAvailableTracksFromReceiver() {
        availableTracks = mutableListOf<TrackVariantInfo>().apply {
            remoteMediaClient?.mediaStatus?.mediaInfo?.mediaTracks?.forEach {
                add(it.toTrackVariantInfo())
            }
        }.toTypedArray()
    }

    /**
     * Any type other than audio, video or text maps to UNKNOWN.
     */
    private fun getTrackVariantInfoType(type: Int): TrackVariantInfo.Type {
        return when (type) {
            MediaTrack.TYPE_AUDIO -> TrackVariantInfo.Type.AUDIO
            MediaTrack.TYPE_VIDEO -> TrackVariantInfo.Type.VIDEO
            MediaTrack.TYPE_TEXT -> TrackVariantInfo.Type.TEXT
            else -> TrackVariantInfo.Type.UNKNOWN
        }
    }

    /**
     * Logs only a failed status, at debug level; a null result, a null status or a success logs
     * nothing.
     */
    internal fun logRemoteMediaClientCallStatus(result: RemoteMediaClient.MediaChannelResult?) {
        result?.status?.let { status ->
            if (!status.isSuccess) {
                val code = status.statusCode
                val statusMessage = status.statusMessage
                logger.debug { "Status code: $code, Message: $statusMessage" }
            }
        }
    }

    /**
     * The numeric track id becomes its decimal string (id 2 gives "2"), which activeTrackVariant
     * and setPreferredTrackVariant parse back with toLong. A null content type or language becomes
     * an empty string.
     */
    private fun MediaTrack.toTrackVariantInfo(): TrackVariantInfo {
        return TrackVariantInfo.Builder()
            .id("$id")
            .type(getTrackVariantInfoType(this@toTrackVariantInfo.type))
            .mimeType(contentType ?: "")
            .languageCode(language ?: "")
            .build()
    }

    override var playbackProperties = PlaybackProperties()
    /**
     * Returns NONE when the receiver reports no active ids. It returns UNKNOWN when ids exist but
     * the cache is unset or holds no track of this type among them; otherwise it returns the first
     * cached track of the type whose id is active. Example: active ids [1, 3] and a cached audio
     * track "3" give that track for AUDIO.
     */
    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return remoteMediaClient?.mediaStatus?.activeTrackIds?.let { activeTracks ->
            if (::availableTracks.isInitialized) availableTracks.forEach { track ->
                if (activeTracks.contains(track.id.toLong()) && track.type == type) {
                    logger.info { "Active track: $track" }
                    // Non-local return leaves activeTrackVariant directly from inside both
                    // lambdas.
                    return track
                }
            }

            logger.error { "Cannot get active variant information from receiver." }
            return@let TrackVariantInfo.UNKNOWN
        } ?: run {
            // If activeTrackIds is null, there is no active track
            return TrackVariantInfo.NONE
        }
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        // Empty until a successful load has filled the cache.
        val mimeTypes = if (::availableTracks.isInitialized) {
            availableTracks.filter { it.type == type }.map { it.mimeType }
        } else {
            listOf()
        }
        // toSet keeps first-seen order, so ["audio/mp4", "audio/mp4", "audio/aac"] becomes
        // ["audio/mp4", "audio/aac"].
        return mimeTypes.toSet().toTypedArray() // removes duplicate mimetypes
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        val tracks = if (::availableTracks.isInitialized) availableTracks.filter { it.type == type } else listOf()
        logger.trace { "Available $type tracks: $tracks" }
        return tracks.toTypedArray()
    }

    /**
     * Runs on the same Main queue, so commands launched earlier still reach the client. Clearing
     * the field afterwards turns later launched commands into no-ops, and event 110 goes to
     * listener once everything is detached.
     */
    override fun dispose() {
        coroutineScope.launch {
            remoteMediaClient?.unregisterCallback(remoteMediaClientCallback)
            remoteMediaClient?.removeProgressListener(remoteMediaClientProgressListener)
            remoteMediaClient = null
            listener.onEvent(110)
        }
    }

    override fun getPlayerView(): FrameLayout? = null // no view in cast

    /**
     * AD while the client reports an ad playing, MAIN otherwise, including when there is no
     * client.
     */
    val playerContext: PlayerContext
        get() {
            var playerContext = PlayerContext.MAIN
            remoteMediaClient?.let { client ->
                playerContext = if (client.isPlayingAd) PlayerContext.AD else PlayerContext.MAIN
            }
            return playerContext
        }

    /**
     * Only stored and handed back; nothing else in this class reads it.
     */
    private var mediaSession: MediaSession? = null
    override fun getMediaSession(): MediaSession? = mediaSession
    override fun setMediaSession(mediaSession: MediaSession?) { this.mediaSession = mediaSession }
    override var repeatPlaybackOnStreamEnd: Boolean = false

    override fun getAdPlayerViews(): MutableList<FrameLayout>? = null

    /**
     * PLAYER_STATE_UNKNOWN when there is no client.
     */
    val playerState: Int
        get() = remoteMediaClient?.playerState ?: MediaStatus.PLAYER_STATE_UNKNOWN
    /**
     * Returns -1.0 when there is no client or no media status.
     */
    override fun getPlaybackRate(): Float =
        remoteMediaClient?.mediaStatus?.playbackRate?.toFloat() ?: -1.0f
    override val rawPlayer: Any?
        get() = remoteMediaClient
    override fun getResizeMode(): ResizeMode =
        ResizeMode.FIT
    override val isLive: Boolean
        get() = remoteMediaClient?.isLiveStream ?: false
    override val isPlaying: Boolean
        get() = remoteMediaClient?.isPlaying ?: false
    override val isPlayingAd: Boolean
        get() = remoteMediaClient?.isPlayingAd ?: false
    override val isPlayingAudioStream: Boolean
        get() = TODO("Not yet implemented")

    /**
     * Loading needs a CastAsset and metadata, so callers use loadMedia; this override always
     * throws.
     */
    override fun load() {
        throw IllegalStateException("Should use [loadMedia] function instead")
    }
    /**
     * The request is built on the caller's thread, and only the load call itself waits in the Main
     * queue behind init. On success, LoadMediaResultCallback fills the track cache.
     */
    fun loadMedia(castAsset: CastAsset, mediaMetadata: MediaMetadata) {
        val request = buildMediaLoadRequest(castAsset, mediaMetadata)

        coroutineScope.launch {
            remoteMediaClient?.load(request)?.setResultCallback(LoadMediaResultCallback(this@CastPlayerAdapter))
        }
    }

    override fun pause() {
        coroutineScope.launch {
            remoteMediaClient?.pause()?.setResultCallback(PauseResultCallback(this@CastPlayerAdapter))
        }
    }

    /**
     * PlayResultCallback sends an event on success, whereas PauseResultCallback reports only
     * failures.
     */
    override fun play() {
        coroutineScope.launch {
            remoteMediaClient?.play()?.setResultCallback(PlayResultCallback(this@CastPlayerAdapter))
        }
    }

    /**
     * Does nothing when there is no client or no preferred back increment. Example: at position
     * 5000 ms with an increment of 10000 ms the target is -5000, so no seek is sent at all.
     */
    override fun seekBack() {
        remoteMediaClient?.let { client ->
            val incrementMs = playbackProperties.preferredSeekBackIncrementMs
            incrementMs?.let { increment ->
                val newPosition = client.approximateStreamPosition - increment
                if (newPosition >= 0) {
                    val options = MediaSeekOptions.Builder()
                        .setPosition(newPosition)
                        .setResumeState(MediaSeekOptions.RESUME_STATE_PLAY)
                        .build()

                    seek(options)
                }
            }
        }
    }

    /**
     * Mirror of seekBack bounded by streamDuration: at 50000 ms with a 10000 ms increment and a
     * 55000 ms duration, 60000 exceeds the duration and nothing is sent.
     */
    override fun seekForward() {
        remoteMediaClient?.let { client ->
            val incrementMs = playbackProperties.preferredSeekForwardIncrementMs
            incrementMs?.let { increment ->
                val newPosition = client.approximateStreamPosition + increment

                if (newPosition <= client.streamDuration) {
                    val options = MediaSeekOptions.Builder()
                        .setPosition(newPosition)
                        .setResumeState(MediaSeekOptions.RESUME_STATE_PLAY)
                        .build()

                    seek(options)
                }
            }
        }
    }

    /**
     * An infinite seek targets the live edge, so no position is set, and the receiver resumes
     * playing afterwards.
     */
    override fun seekToLiveEdge() {
        val options = MediaSeekOptions.Builder()
            .setIsSeekToInfinite(true)
            .setResumeState(MediaSeekOptions.RESUME_STATE_PLAY)
            .build()
        seek(options)
    }

    /**
     * Reading returns the interface's default value; writing only sends the volume to the receiver
     * and stores nothing here.
     */
    override var audioVolume: Float
        get() = super.audioVolume
        set(volume) {
        coroutineScope.launch {
            remoteMediaClient?.run {
                // 0 mutes instead of setting volume 0. A non-zero value unmutes and then sets the
                // volume. Both branches return a PendingResult for the callback.
                if (volume == 0.0f) {
                    setStreamMute(true)
                } else {
                    // The unmute call's own result is not observed; the callback is attached only
                    // to the result of setStreamVolume.
                    setStreamMute(false)
                    setStreamVolume(volume.toDouble())
                }
            }?.setResultCallback(SetVolumeResultCallback(this@CastPlayerAdapter))
        }
    }

    /**
     * The factor is mapped through computeRemoteMediaClientPlaybackRate before it is sent, and
     * failures reach listener through SetPlaybackRateResultCallback.
     */
    override fun setPlaybackRate(rateFactor: Float) {
        computeRemoteMediaClientPlaybackRate(rateFactor).also { playbackRate ->
            coroutineScope.launch {
                remoteMediaClient?.setPlaybackRate(playbackRate)
                    ?.setResultCallback(SetPlaybackRateResultCallback(this@CastPlayerAdapter))
            }
        }
    }

    override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        // Matches cached tracks by variantInfo's type and languageCode.
        val matchingTracks = availableTracks.filter { it.type == variantInfo.type && it.languageCode == variantInfo.languageCode }
        if (matchingTracks.isEmpty()) {
            logger.error { "Given Preferred Track not found." }
            return
        }

        val tracksToActivate = mutableListOf<Long>()
        // Only the first matching track is used, so a single request is sent.
        for (track in matchingTracks.take(1)) {
            // When the chosen track is already the recorded active variant, no id is added and the
            // request carries an empty array. Otherwise the request holds only this track's id, so
            // it does not list any other active track.
            if (::activeVariant.isInitialized) {
                if (activeVariant.id == track.id) {
                    activeVariant = TrackVariantInfo.NONE
                } else {
                    tracksToActivate.add(track.id.toLong())
                }
            } else {
                tracksToActivate.add(track.id.toLong())
            }

            // Runs synchronously, outside the Main queue, so the client must already be set by
            // init's coroutine; activeVariant changes only on a successful result.
            remoteMediaClient?.setActiveMediaTracks(tracksToActivate.toLongArray())?.setResultCallback(object : ResultCallback<Result> {
                override fun onResult(result: Result) {
                    val mediaTrackResult = result as RemoteMediaClient.MediaChannelResult
                    if (!mediaTrackResult.status.isSuccess) {
                        logger.error { "Failed with status code: ${mediaTrackResult.status.statusCode}" }
                    } else {
                        logger.info { "Track set to: $track" }
                        activeVariant = track
                    }
                }
            })
        }
    }

    /**
     * The stop call's own result is not inspected: once it completes, a fresh status request is
     * sent and StopResultCallback reports on that request instead.
     */
    override fun stop() {
        coroutineScope.launch {
            remoteMediaClient?.let { client ->
                client.stop().addStatusListener {
                    val request = client.requestStatus()
                    request.setResultCallback(StopResultCallback(this@CastPlayerAdapter))
                }
            }
        }
    }

    /**
     * Maps each receiver player state to one CAST_EV_* event; a null client or status sends no
     * state event.
     */
    private val remoteMediaClientCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            logger.debug { "Updated player status information is received" }
            when (remoteMediaClient?.mediaStatus?.playerState) {
                MediaStatus.PLAYER_STATE_IDLE -> {
                    logger.debug { "Player Idle reason: ${remoteMediaClient?.mediaStatus?.idleReason}" }
                    listener.onRemoteMediaEvent(CAST_EV_IDLE)
                }
                MediaStatus.PLAYER_STATE_BUFFERING -> {
                    listener.onRemoteMediaEvent(CAST_EV_BUFFERING_START)
                }
                MediaStatus.PLAYER_STATE_PLAYING -> {
                    listener.onRemoteMediaEvent(CAST_EV_STARTED)
                }
                MediaStatus.PLAYER_STATE_PAUSED -> {
                    listener.onRemoteMediaEvent(CAST_EV_PAUSED)
                }
                MediaStatus.PLAYER_STATE_LOADING -> {
                    listener.onRemoteMediaEvent(CAST_EV_LOADING)
                }
                MediaStatus.PLAYER_STATE_UNKNOWN -> {
                    listener.onRemoteMediaEvent(CAST_EV_UNKNOWN_EVENT)
                }
            }


            // Uses exact equality, which can also fire alongside a state event in the same update.
            // It does not fire while the duration is zero or there is no client.
            if ((remoteMediaClient?.streamDuration ?: 0L) > 0 && remoteMediaClient?.approximateStreamPosition == remoteMediaClient?.streamDuration) {
                listener.onRemoteMediaEvent(CAST_EV_ENDED)
            }
        }

        override fun onMetadataUpdated() {
            logger.debug { "Updated metadata is received" }
        }

        override fun onQueueStatusUpdated() {
            logger.debug { "Updated player queue status information is received" }
        }

        override fun onPreloadStatusUpdated() {
            logger.debug { "Updated player queue preload status information is received" }
        }

        override fun onSendingRemoteMediaRequest() {
            logger.debug { "Sending request to the receiver" }
        }

        override fun onAdBreakStatusUpdated() {
            logger.debug { "Updated ad break status information is received" }
        }

        override fun onMediaError(mediaError: MediaError) {
            logger.debug { "Media error is received: ${mediaError.toJson()}" }
            // Falls back to code 999 and an empty reason when the receiver omits them.
            listener.onError(Error.create(mediaError.detailedErrorCode ?: 999, mediaError.reason ?: "", mediaError.type))
        }
    }

    /**
     * Tells the client where ad data lives: ad breaks come from the media info (an empty list when
     * absent) and the playing-ad flag comes from the status.
     */
    private val remoteMediaClientAdsInfoCallback = object : RemoteMediaClient.ParseAdsInfoCallback {
        override fun parseAdBreaksFromMediaStatus(mediaStatus: MediaStatus): List<AdBreakInfo> {
            val adBreaks = mediaStatus.mediaInfo?.adBreaks
            return adBreaks ?: mutableListOf<AdBreakInfo>()
        }

        override fun parseIsPlayingAdFromMediaStatus(mediaStatus: MediaStatus): Boolean {
            return mediaStatus.isPlayingAd
        }
    }

    /**
     * Called with progress and duration at the interval given in init, and forwards both with the
     * current wall-clock time as event 104.
     */
    private val remoteMediaClientProgressListener: RemoteMediaClient.ProgressListener =
        RemoteMediaClient.ProgressListener { progressMs, durationMs ->
            listener.onEvent(104, progressMs, durationMs, System.currentTimeMillis())
        }

    /**
     * Runs after every property above is initialised, and its body waits in the Main queue, so
     * commands launched before it runs queue behind it. Progress updates are requested every 1000
     * ms.
     */
    init {
        coroutineScope.launch {
            remoteMediaClient = castSession.remoteMediaClient
            remoteMediaClient?.registerCallback(remoteMediaClientCallback)
            remoteMediaClient?.setParseAdsInfoCallback(remoteMediaClientAdsInfoCallback)
            remoteMediaClient?.addProgressListener(remoteMediaClientProgressListener, 1000)
        }
    }

    /**
     * Represents different types of invalidations that can happen on a [MediaStatus]'s playback state.
     */
    @IntDef(
        CAST_EV_BASE,
        CAST_EV_STARTED,
        CAST_EV_PAUSED,
        CAST_EV_ENDED,
        CAST_EV_IDLE,
        CAST_EV_BUFFERING_START,
        CAST_EV_BUFFERING_END,
        CAST_EV_LOADING,
        CAST_EV_UNKNOWN_EVENT
    )
    /**
     * Source retention only, so it just lets lint check that an Int passed to onRemoteMediaEvent
     * is one of these values.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class RemoteMediaEvent

    /**
     * Adds state events to the player listener. The extra arguments default to -1 and empty
     * strings, and onStatusUpdated passes only the event code.
     */
    interface RemoteMediaEventListener : PlayerAdapter.Listener {
        fun onRemoteMediaEvent(
            @RemoteMediaEvent event: Int,
            lArg1: Long = -1,
            lArg2: Long = -1,
            lArg3: Long = -1,
            sArg1: String = "",
            sArg2: String = ""
        )
    }

    /**
     * Events are offsets from a private base of 0, so they run from 1 to 8.
     */
    companion object {
        private const val CAST_EV_BASE = 0
        const val CAST_EV_STARTED = CAST_EV_BASE + 1
        const val CAST_EV_PAUSED = CAST_EV_BASE + 2
        const val CAST_EV_ENDED = CAST_EV_BASE + 3
        const val CAST_EV_IDLE = CAST_EV_BASE + 4
        const val CAST_EV_BUFFERING_START = CAST_EV_BASE + 5
        const val CAST_EV_BUFFERING_END = CAST_EV_BASE + 6
        const val CAST_EV_LOADING = CAST_EV_BASE + 7
        const val CAST_EV_UNKNOWN_EVENT = CAST_EV_BASE + 8

        /**
         * Private aliases of the MediaTrack type ids, so that MediaTrackType can name them in its
         * IntDef.
         */
        private const val TRACK_TYPE_TEXT = MediaTrack.TYPE_TEXT
        private const val TRACK_TYPE_AUDIO = MediaTrack.TYPE_AUDIO
        private const val TRACK_TYPE_VIDEO = MediaTrack.TYPE_VIDEO
    }

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(TRACK_TYPE_TEXT, TRACK_TYPE_AUDIO, TRACK_TYPE_VIDEO)
    internal annotation class MediaTrackType

    /**
     * A CastAsset wrapper class to be used to send data to Remote Receiver
     */
    @JsonClass(generateAdapter = true)
    internal data class CastAssetWrapper(val castAsset: CastAsset)
}
