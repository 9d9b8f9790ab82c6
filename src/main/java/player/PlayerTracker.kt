/*
 * Turns callbacks from a MediaPlayer adapter into tracker playback states, metadata and flux data,
 * and answers the tracker's queries by reading the player. Construction registers an inner
 * listener on the player and then sends a PlayerReady event; onDestroy runs the base cleanup and
 * then calls player.remove(). Each callback checks isAdPlayingNow or isAdBreakActive to choose
 * between ad and content states, and several of them call reportMediaInfo to copy the current
 * Media into metadata. Most getters catch any exception from the player and return a fallback
 * value instead of letting it propagate.
 */
package player

import adapter.BaseAdapter2
import adapter.Tracker
import androidx.annotation.CallSuper
import analytics.params.newParam
import analytics.params.toFieldValue
import app.ads.PlaybackState2
import pritenix.model.Event
import pritenix.model.FluxData
import pritenix.model.Media
import pritenix.model.MetaData
import pritenix.model.newEvent
import playback.support.clampNonNegative

/**
 * [BaseAdapter2] implementation to be used for integrating media players.
 *
 * Constructor accepts the [player] instance and registers a state listener.
 *
 * @param player The [MediaPlayer] instance being tracked.
 */
class PlayerTracker(private val player: MediaPlayer, baseContext: Tracker) : BaseAdapter2(baseContext) {

    private val listener = object : PlayerListener {

        // Last state handled outside an ad; it is written at the end of onStateChanged but not
        // when the early ad return is taken.
        private var state: PlayerState = PlayerState.Idle

        override fun onError(code: Int, message: String?) {
            // The error metadata always carries the code and carries the message only when it is
            // non-null, so a null message leaves no message key.
            setState(PlaybackState2.fromFlag(true), if(message == null)  hashMapOf(MetaData.MetaDataKey.ERROR_CODE.value to code) else  hashMapOf(MetaData.MetaDataKey.ERROR_CODE.value to code , MetaData.MetaDataKey.ERROR_MSG.value to message))
        }

        override fun onBufferingProgress(bufferingPercent: Int, isBuffering: Boolean) {
            onVolumeChanged(bufferingPercent.toLong())
        }

        override fun onSeek(startPoint: Long, endPoint: Long) {
            // While an ad plays the seek is reported as AdSeeking, otherwise as ContentSeeking;
            // both carry the start and end points in milliseconds under the same keys.
            if(isAdPlayingNow) {
                setState(PlaybackState2.AdState.AdSeeking, hashMapOf(MetaData.MetaDataKey.SEEK_START_POINT.value to startPoint, MetaData.MetaDataKey.SEEK_END_POINT.value to endPoint))
            } else {
                setState(PlaybackState2.ContentState.ContentSeeking, hashMapOf(MetaData.MetaDataKey.SEEK_START_POINT.value to startPoint, MetaData.MetaDataKey.SEEK_END_POINT.value to endPoint))
            }
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {
            updateRendition(width, height, bitrate)
        }

        override fun onPlaybackReady() {
            super.onPlaybackReady()
            // Media metadata is stored before any of the states below are set, so it is already in
            // place when they are emitted.
            reportMediaInfo()
            if (autoStart) {
                setState(PlaybackState2.ContentState.ContentRequested)
                // On autostart, Requested is always emitted. Buffering and Playing follow only
                // while the player plays.
                if(!isPaused) {
                    setState(PlaybackState2.ContentState.ContentBuffering)
                    setState(PlaybackState2.ContentState.ContentPlaying)
                }
            }
        }

        override fun onTrackSwitch(height: Int, width: Int) {
            super.onTrackSwitch(height, width)
            // setPlayerSize receives width before height, the reverse of this callback's parameter
            // order.
            setPlayerSize(width, height)
        }

        override fun onLoopModeChanged(loop: Boolean) {
            putMetadata(MetaData.MetaDataKey.LOOP.newParam(loop))
        }

        override fun onStateChanged(state: PlayerState) {
            // The flux player state is updated on every callback, including during an ad, because
            // this runs before the ad check that returns early.
            reportPlayerState(state)
            if(isAdPlayingNow) {
                return
            }
            when(state) {
                PlayerState.Idle -> {
                    setState(PlaybackState2.ContentState.ContentIdle)
                }
                PlayerState.Ready -> {
                    // A Ready state with isPlayWhenReady false means the player is loaded but
                    // held, and it is reported as ContentIdle rather than ContentPaused.
                    if (player.isPlayWhenReady) {
                        // Requested and Buffering are emitted only when isAdBreakActive is false.
                        // Otherwise the tracker goes straight to Playing.
                        if (!isAdBreakActive) {
                            setState(PlaybackState2.ContentState.ContentRequested)
                            setState(PlaybackState2.ContentState.ContentBuffering)
                        }
                        setState(PlaybackState2.ContentState.ContentPlaying)
                        reportMediaInfo()
                    } else {
                        setState(PlaybackState2.ContentState.ContentIdle)
                    }
                }
                PlayerState.Ended -> {
                    setState(PlaybackState2.ContentState.ContentCompleted)
                }
                PlayerState.Buffering -> {
                    setState(PlaybackState2.ContentState.ContentBuffering)
                }
            }
            this.state = state
        }

        override fun onLiveStatusChanged(isLive: Boolean) {
            if(isLive) {
                // Only a change to live is acted on, and the value passed to setLive comes from
                // player.isLive rather than the parameter; a null isLive or a change to non-live
                // sets nothing.
                player.isLive?.let { setLive(it) }
            }
        }

        override val currentMediaItemIndex: Int
            get() = player.currentMediaItemIndex

        override fun onPlaybackRateChanged(rate: Float) {
            // The same rate is stored twice: as flux data and as metadata under
            // PLAYBACK_RATE_DEFAULT.
            setFluxData(FluxData.FluxDataType.PLAYBACK_RATE toFieldValue rate)
            putMetadata(MetaData.MetaDataKey.PLAYBACK_RATE_DEFAULT.newParam(rate))
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            super.onIsLoadingChanged(isLoading)
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Follows the same sequence as the Ready branch of onStateChanged: Requested and
            // Buffering outside an ad break, then Playing for ad or content, then media metadata.
            // A false value reports AdPaused or ContentPaused, depending on whether an ad is
            // playing.
            if (playWhenReady) {
                if (!isAdBreakActive) {
                    setState(PlaybackState2.ContentState.ContentRequested)
                    setState(PlaybackState2.ContentState.ContentBuffering)
                }
                setState(if(isAdPlayingNow) PlaybackState2.AdState.AdPlaying else PlaybackState2.ContentState.ContentPlaying)
                reportMediaInfo()
            } else {
                setState(if(isAdPlayingNow) PlaybackState2.AdState.AdPaused else  PlaybackState2.ContentState.ContentPaused)
            }
            // Set after the states, this overwrites PLAYER_STATE with playing or paused based on
            // playWhenReady alone, whatever reportPlayerState last stored.
            setFluxData(FluxData.FluxDataType.PLAYER_STATE toFieldValue if (playWhenReady) "playing" else "paused")
        }

    }

    init {
        // Kotlin runs property initializers and init blocks in declaration order, so listener is
        // already built here; moving this block above its declaration would register null.
        player.addListener(listener)

        // PlayerReady is sent once per tracker, after the listener is attached.
        sendEvent(Event.EventCode.PlayerReady.newEvent())
    }

    /**
     * mimeToFormat never returns null, so the URL extension is used only when mimeType is null:
     * application/dash+xml gives DASH, and a null mimeType with a URL ending in .m3u8 gives HLS.
     */
    private fun getProtocol(url: String?, mimeType:String?) = mimeType?.mimeToFormat() ?: extensionToFormat(url)

    private fun reportMediaInfo() {
        // Without current media nothing is reported, and earlier metadata is left as it was.
        val media = mediaInfo ?: return
        val protocolSource = getProtocol(media.url,media.mimeType)
        // The value is already either a format name or an unmatched MIME type, and mimeToFormat
        // returns both unchanged, so this second mapping does not alter it.
        protocolSource?.let { putMetadataValue(MetaData.MetaDataKey.STREAMING_PROTOCOL, protocolSource.mimeToFormat())  }
        putMetadataValue(MetaData.MetaDataKey.TITLE, media.title)
        putMetadataValue(MetaData.MetaDataKey.SOURCE, media.url)
        putMetadataValue(MetaData.MetaDataKey.ASSET_ID, media.assetId)
        // SUBTITLES is true only when closeCaptionLang is non-blank; the language itself goes to
        // flux data below whenever it is non-null.
        putMetadataValue(MetaData.MetaDataKey.SUBTITLES, !media.closeCaptionLang.isNullOrBlank())
        putMetadataValue(MetaData.MetaDataKey.DESCRIPTION, media.secondaryTitle)
        media.closeCaptionLang?.let { setFluxData(FluxData.FluxDataType.CURRENT_SUBTITLES toFieldValue it ) }
    }

    private fun String.mimeToFormat() = when {
        // Comparisons ignore case, so VIDEO/MP4 maps to MP4; any unlisted type is returned exactly
        // as given.
        this.equals("application/x-mpegURL", ignoreCase = true) -> ("HLS")
        this.equals("application/dash+xml", ignoreCase = true) -> ("DASH")
        this.equals("application/octet-stream", ignoreCase = true) -> ("Smooth")
        this.equals("video/x-flv", ignoreCase = true) -> ("Flash")
        this.equals("video/mp4", ignoreCase = true) -> ("MP4")
        this.equals("video/MP2T", ignoreCase = true) -> ("MPEG2-TS")
        this.equals("video/3gpp", ignoreCase = true) -> ("3GPP")
        this.equals("video/quicktime", ignoreCase = true) -> ("Quicktime")
        this.equals("video/x-msvideo", ignoreCase = true) -> ("AVI")
        this.equals("video/x-ms-wmv", ignoreCase = true) -> ("Windows Media")
        else -> this
    }

    private fun extensionToFormat(url:String?): String? {
        // With no dot, substringAfterLast yields an empty string, which falls through to null.
        // Matching is case-sensitive and takes everything after the last dot, so both a.MP4 and
        // a.mp4?x=1 give null.
        val extension = url?.substringAfterLast('.', "") ?: return null
        return when  {
            extension == "mp4" || extension == "m4v" || extension == "m4b" || extension == "m4p" || extension == "m4r" || extension == "m4a" -> ("MP4")
            extension == "ts" -> ("MPEG2-TS")
            extension == "m3u8" || extension == "m3u" -> ("HLS")
            extension == "3gp" -> ("3GPP")
            extension == "mov" -> ("Quicktime")
            extension == "avi" -> ("AVI")
            extension == "wmv" -> ("Windows Media")
            extension == "flv" -> ("Flash")
            else -> null
        }
    }

    private fun reportPlayerState(state: PlayerState) {
        val playerState = when(state) {
            PlayerState.Idle -> "idle"
            // Ready is split by isPlayWhenReady into playing or paused, the same strings
            // onPlayWhenReadyChanged writes.
            PlayerState.Ready -> if (player.isPlayWhenReady) "playing" else "paused"
            PlayerState.Ended -> "ended"
            PlayerState.Buffering -> "buffering"
        }
        setFluxData(FluxData.FluxDataType.PLAYER_STATE toFieldValue playerState)
    }

    /**
     * Any exception from the player counts as paused, which in onPlaybackReady suppresses the
     * Buffering and Playing states.
     */
    override val isPaused: Boolean
        get() = try { !player.isPlaying } catch (e: Exception) { true }

    /**
     * Like most getters below, a failure from the player falls back to a default: Unknown for the
     * name, 0 for positions, lengths, volume and bitrates, -1.0 for durationAsDouble, and false
     * for flags.
     */
    override val playerName: String
        get() = try { player.name } catch (e: Exception) { "Unknown" }

    override val playheadMs: Long
        get() = try { player.currentPosition } catch (e: Exception) { 0L }

    override fun getDurationMs(): Long =
        try { clampNonNegative(player.contentDuration) } catch (e: Exception) { 0L }

    override val bufferLengthMs: Long
        get() = try { clampNonNegative(player.totalBufferedDuration) } catch (e: Exception) { 0L }

    /**
     * Video bitrate passed as the third argument to updateRendition from onVideoSizeChanged;
     * audioBitrate below reads player.bitrate instead.
     */
    protected val bitrate: Int
        get() = try { player.videoBitrate } catch (e: Exception) { 0 }

    /**
     * Not wrapped in try, so an exception from getVersion reaches the caller; getPlaybackRate and
     * mediaInfo behave the same way.
     */
    override val sdkVersion: String
        get() = player.getVersion()

    override val durationAsDouble: Double
        get() = try { player.playheadPosition } catch (e: Exception) { -1.0 }

    override fun getVolumeLevel(): Int =
        try { player.volume } catch (e: Exception) { 0 }

    override val audioBitrate: Int
        get() = try { player.bitrate } catch (e: Exception) { 0 }

    override fun getPlaybackRate(): Float =
        player.playbackRate

    protected val mediaInfo: Media?
        get() = player.mediaInfo

    /**
     * Read by onPlaybackReady to decide whether any content state is emitted at all.
     */
    override val autoStart: Boolean
        get() = try { player.isPlayWhenReady } catch (e: Exception) { false }

    override fun isMuted(): Boolean =
        try { player.isMuted } catch (e: Exception) { false }

    @CallSuper
    override fun onDestroy() {
        // Base cleanup runs before the player is told to remove itself.
        super.onDestroy()
        player.remove()
    }
}
