/*
 * Receives ExoPlayer callbacks through five listener interfaces and turns them into trace logs,
 * updates to the adapter's stream information and startup timing, and numbered auxiliary events
 * for PlayerAdapter.Listener. The adapter is held only weakly. Handlers that need it read it again
 * through currentAdapter, then skip their work or return early once it is gone. Stream information
 * is never changed in place: each handler copies the adapter's current value and assigns the copy
 * back. Network information lives in this object, and each completed load extends it. DRM license
 * time is derived from two timestamps, so it is non-zero only after both the session-acquired and
 * keys-loaded callbacks have run.
 */
package com.ixletor.vstb7.player.internal.exo

import android.graphics.SurfaceTexture
import android.os.Build
import android.view.SurfaceHolder
import android.view.TextureView
import android.view.View
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.info.playback.DecoderInfo
import com.ixletor.vstb7.player.info.playback.MetadataInformation
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.VideoResolution
import com.ixletor.vstb7.player.internal.PlaybackSessionStats
import com.ixletor.vstb7.player.internal.exo.metadata.MetaTagExoBase
import com.ixletor.vstb7.player.internal.exo.metadata.MetaTagExoBinary
import com.ixletor.vstb7.player.internal.exo.metadata.MetaTagExoEmsg
import com.ixletor.vstb7.player.internal.exo.metadata.MetaTagExoTextInformation
import com.ixletor.vstb7.player.internal.exo.util.buildTrackVariantInfo
import com.ixletor.vstb7.player.internal.exo.util.getBufferedRange
import com.ixletor.vstb7.player.internal.exo.util.getCodecType
import com.ixletor.vstb7.player.internal.exo.util.getCodecTypeV29
import com.ixletor.vstb7.player.internal.exo.util.maybeGenerateDRMSessionContextErrorMessage
import com.ixletor.vstb7.player.internal.exo.util.toVSTB7TrackType
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.VideoSize
import java.io.IOException
import java.lang.ref.WeakReference
import androidx.media3.extractor.metadata.emsg.EventMessage
import androidx.media3.extractor.metadata.id3.BinaryFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.common.VideoSize as MediaVideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.analytics.AnalyticsListener

/**
 * The logger and listener are held strongly for the object's lifetime, while the adapter is only
 * reachable through the weak reference below.
 */
internal class ExoPlayerComponentListener(
    exoPlayerAdapter: ExoPlayerAdapter,
    private val exoLogger: Logger,
    private val listener: PlayerAdapter.Listener
): MediaSourceEventListener, Player.Listener, SurfaceHolder.Callback, TextureView.SurfaceTextureListener, AnalyticsListener {

    /**
     * A WeakReference does not keep the adapter reachable, so get() can return null once the
     * adapter has been collected. Every adapter access has to allow for that.
     */
    private val exoPlayerAdapterWeak = WeakReference(exoPlayerAdapter)

    /**
     * Both timestamps are eventTime.realtimeMs values, and 0 means the matching DRM callback has
     * not been seen yet.
     */
    private var drmKeyLoadedTimeMs = 0L
    private var drmSessionAcquireTimeMs = 0L

    /**
     * Holds the last network snapshot sent as event 205. Each completed load copies it, so any
     * field a load does not set keeps its earlier value.
     */
    private var networkInformation = NetworkInformation()

    /**
     * The weak reference is read again on each access, so two reads in one handler are separate
     * lookups.
     */
    private val currentAdapter
        get() = exoPlayerAdapterWeak.get()

    /**
     * The load time is keys-loaded minus session-acquired. For example, acquired at 1000 ms and
     * loaded at 1350 ms gives 350 ms. If either timestamp is still 0, the result is 0 rather than
     * a partial difference.
     */
    private val licenseLoadTime
        get() = if(drmKeyLoadedTimeMs == 0L || drmSessionAcquireTimeMs == 0L) 0L else drmKeyLoadedTimeMs - drmSessionAcquireTimeMs

    /**
     * The error is only logged here, and playback state is not touched.
     */
    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
        exoLogger.trace {
            "Audio Codec Error: ${audioCodecError.localizedMessage}}"
        }
    }

    override fun onAudioDisabled(
        eventTime: AnalyticsListener.EventTime,
        counters: DecoderCounters
    ) {
        exoLogger.trace {
            "Audio was Disabled"
        }
    }

    override fun onAudioEnabled(
        eventTime: AnalyticsListener.EventTime,
        counters: DecoderCounters
    ) {
        exoLogger.trace {
            "Audio was Enabled"
        }
    }

    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        exoLogger.trace {
            "Audio Input Format was Changed: ${TrackVariantInfo.Type.AUDIO} format: ${Format.toLogString(format)}"
        }
    }

    override fun onAudioUnderrun(
        eventTime: AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long
    ) {
        exoLogger.trace {
            "Audio Underrun"
        }
    }

    /**
     * Cues are dropped silently when the adapter is gone. Otherwise the cue list from the group
     * goes straight to the adapter.
     */
    override fun onCues(cueGroup: CueGroup) {
        val adapter = exoPlayerAdapterWeak.get() ?: return
        val cues = cueGroup.cues
        adapter.onCues(cues)
    }

    override fun onDeviceVolumeChanged(
        eventTime: AnalyticsListener.EventTime,
        volume: Int,
        muted: Boolean
    ) {
        exoLogger.trace {
            "Device Audio Volume was Changed: $volume"
        }
        // Forwards the integer device volume as auxiliary event 213. The muted flag is not passed
        // on.
        listener.onAuxiliaryEvent(213, volume)
    }

    /**
     * Turns the loaded format into the library's own track variant, tells the adapter the active
     * track changed, and emits event 204. For video, it also stores the new resolution.
     */
    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        exoLogger.trace {
            "Downstream Format was Changed: type: ${mediaLoadData.trackType} format: ${Format.toLogString(mediaLoadData.trackFormat)}"
        }

        val format = mediaLoadData.trackFormat
        val trackType = mediaLoadData.trackType
        // A load without a track format produces no track change and no event, only the log line.
        if(format != null) {
            val trackVariant = buildTrackVariantInfo(toVSTB7TrackType(trackType), format)
            currentAdapter?.handleActiveTrackChanged(trackVariant)
            listener.onAuxiliaryEvent(204, trackVariant)

            // should be used for video changes only
            when (trackVariant.type) {
                TrackVariantInfo.Type.VIDEO -> {
                    currentAdapter?.let {
                        // If the adapter has no stream information yet, a default
                        // StreamInformation is stored instead of a copy. The same fallback is used
                        // in every stream-information update below.
                        it.streamInformation = currentAdapter?.streamInformation?.copy(
                            videoResolution = VideoResolution(trackVariant.width, trackVariant.height)
                        ) ?: StreamInformation()
                    }
                }
                else -> {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Records when keys arrived, then stores the derived license time in the adapter's startup
     * data. If no session-acquired time was seen, 0 is recorded.
     */
    override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime) {
        super.onDrmKeysLoaded(eventTime)
        drmKeyLoadedTimeMs = eventTime.realtimeMs

        currentAdapter?.let {
            it.updateStreamStartUpTimeData(
                it.streamStartUpTimeData.recordLicenseLoadTimeMs(licenseLoadTime)
            )
        }
    }

    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime, state: Int) {
        super.onDrmSessionAcquired(eventTime, state)
        // This timestamp is the start point for licenseLoadTime, so it must be set before
        // onDrmKeysLoaded for a non-zero result.
        drmSessionAcquireTimeMs = eventTime.realtimeMs
    }

    /**
     * Both dropped-frame fields take the count from this single callback rather than a running
     * total. The processing-offset average and dropped-to-keyframe count are refreshed from the
     * adapter, or set to -1 when it is unavailable.
     */
    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long
    ) {
        exoLogger.trace {
            "Video Frames were Dropped"
        }

        // Returns early when the adapter is gone, so nothing is copied.
        if(currentAdapter == null) return
        currentAdapter?.let {
            it.streamInformation = currentAdapter?.streamInformation?.copy(
                droppedDecodedFrameCount = droppedFrames,
                droppedDisplayableFrameCount = droppedFrames,
                videoFrameProcessingOffsetAverage = currentAdapter?.getVideoFrameProcessingOffsetAverage() ?: -1,
                droppedToKeyframeCount = currentAdapter?.getDroppedToKeyframeCount() ?: -1
            ) ?: StreamInformation()
        }
    }

    override fun onLoadCanceled(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        exoLogger.trace {
            "Load was Canceled"
        }
    }

    /**
     * After a completed load, refreshes the buffered range and frame rates, works out the
     * bandwidth of this one load, and publishes a new network snapshot as event 205.
     */
    override fun onLoadCompleted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        exoLogger.trace {
            "Load was Completed"
        }

        // The adapter is captured once here, so getBufferedRange and bandwidthMeter below use this
        // strong reference.
        val adapter = currentAdapter ?: return

        currentAdapter?.let {
            // Frame rate is truncated to an Int, so 29.97 becomes 29. A missing format yields -1,
            // and Format's unset value of -1f also yields -1.
            it.streamInformation = currentAdapter?.streamInformation?.copy(
                bufferedRange = adapter.getBufferedRange(),
                decodedFrameRate = mediaLoadData.trackFormat?.frameRate?.toInt() ?: -1,
                displayedFrameRate = mediaLoadData.trackFormat?.frameRate?.toInt() ?: -1,
                videoFrameProcessingOffsetAverage = currentAdapter?.getVideoFrameProcessingOffsetAverage() ?: -1,
                droppedToKeyframeCount = currentAdapter?.getDroppedToKeyframeCount() ?: -1
            ) ?: StreamInformation()
        }

        // Example: 500,000 bytes is 4,000,000 bits. Over 2000 ms (2.0 s), that gives 2,000,000
        // bits/sec.
        val bitsLoaded = loadEventInfo.bytesLoaded * 8
        val loadDurationSec = loadEventInfo.loadDurationMs / 1000.0
        // a zero load duration reports no bandwidth
        val bandwidth = if (loadDurationSec == 0.0) 0 else (bitsLoaded / loadDurationSec).toInt()
        exoLogger.trace {
            "Observed Bandwidth:${bandwidth} bits/sec"
        }

        // The meter's reading goes into bandwidthEstimate, while the per-load figure computed
        // above goes into observedBandwidth.
        val observedBandwidth = adapter.bandwidthMeter.bitrateEstimate
        // A missing format id becomes "UNKNOWN", and missing bitrates become -1. The URI is stored
        // as its string form.
        val updatedNetworkInformation = networkInformation.copy(
            dataSpec = loadEventInfo.dataSpec.uri.toString(),
            observedBandwidth = bandwidth,
            bandwidthEstimate = observedBandwidth,
            formatId = mediaLoadData.trackFormat?.id ?: "UNKNOWN",
            formatBitrate = mediaLoadData.trackFormat?.bitrate ?: -1,
            mediaStartTimeMs = mediaLoadData.mediaStartTimeMs,
            elapsedRealtimeMs = loadEventInfo.elapsedRealtimeMs,
            bytesLoaded = loadEventInfo.bytesLoaded,
            formatAverageBitrate = mediaLoadData.trackFormat?.averageBitrate ?: -1,
            formatPeakBitrate = mediaLoadData.trackFormat?.peakBitrate ?: -1
        )

        // The listener receives the new snapshot before it replaces the stored one, so both hold
        // the same values afterwards.
        listener.onAuxiliaryEvent(205, updatedNetworkInformation)
        networkInformation = updatedNetworkInformation
    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {
        exoLogger.trace {
            "Load Error: ${error.localizedMessage}"
        }
    }

    override fun onLoadStarted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        exoLogger.trace {
            "Load was Started"
        }
    }

    /**
     * Wraps ID3 binary frames, ID3 text frames and emsg event messages in the library's tag types.
     * All other entry types are skipped.
     */
    override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {
        exoLogger.trace {
            "Metadata: $metadata"
        }

        with(metadata) {
            val metaDataList = mutableListOf<MetaTagExoBase>()
            (0 until length()).forEach {
                when(val frame = get(it)) {
                    is BinaryFrame -> metaDataList.add(MetaTagExoBinary(frame))
                    is EventMessage -> metaDataList.add(MetaTagExoEmsg(frame))
                    is TextInformationFrame -> metaDataList.add(MetaTagExoTextInformation(frame))
                }
            }
            // Event 207 is sent only when at least one supported entry was found, so metadata with
            // nothing supported produces only the log line.
            if(metaDataList.isNotEmpty()) {
                val metaInfo = MetadataInformation(metaDataList)
                listener.onAuxiliaryEvent(207, metaInfo)
            }
        }
    }

    override fun onRenderedFirstFrame(
        eventTime: AnalyticsListener.EventTime,
        output: Any,
        renderTimeMs: Long
    ) {
        exoLogger.trace {
            "First Frame was Rendered"
        }

        // Event 202 carries no payload, and the render time and output are not forwarded.
        listener.onAuxiliaryEvent(202)
    }

    override fun onUpstreamDiscarded(
        eventTime: AnalyticsListener.EventTime,
        mediaLoadData: MediaLoadData
    ) {
        exoLogger.trace {
            "Upstream was Discarded"
        }
    }

    /**
     * Logs the codec error, then logs a DRM session context message as well when the helper
     * returns one.
     */
    override fun onVideoCodecError(
        eventTime: AnalyticsListener.EventTime,
        videoCodecError: Exception
    ) {
        exoLogger.trace {
            "Video Codec Error: ${videoCodecError.localizedMessage}}"
        }
        maybeGenerateDRMSessionContextErrorMessage()?.let {
            exoLogger.trace {
                it
            }
        }
    }

    override fun onVideoDisabled(
        eventTime: AnalyticsListener.EventTime,
        counters: DecoderCounters
    ) {
        exoLogger.trace {
            "Video was Disabled"
        }
    }

    override fun onVideoEnabled(
        eventTime: AnalyticsListener.EventTime,
        counters: DecoderCounters
    ) {
        exoLogger.trace {
            "Video was Enabled"
        }
    }

    override fun onVideoFrameProcessingOffset(
        eventTime: AnalyticsListener.EventTime,
        totalProcessingOffsetUs: Long,
        frameCount: Int
    ) {
        exoLogger.trace {
            "Video FrameProcessing Offset: $totalProcessingOffsetUs - frameCount: $frameCount"
        }
    }

    /**
     * Stores the new input resolution and refreshed frame statistics, then passes the format
     * bitrate to the adapter. The bitrate is widened to Long, so Format's unset value arrives as
     * -1.
     */
    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        exoLogger.trace {
            "Video Input Format was Changed: ${TrackVariantInfo.Type.VIDEO} format: ${Format.toLogString(format)}"
        }

        currentAdapter?.let {
            it.streamInformation = currentAdapter?.streamInformation?.copy(
                videoResolution = VideoResolution(format.width, format.height),
                videoFrameProcessingOffsetAverage = currentAdapter?.getVideoFrameProcessingOffsetAverage() ?: -1,
                droppedToKeyframeCount = currentAdapter?.getDroppedToKeyframeCount() ?: -1
            ) ?: StreamInformation()
        }

        currentAdapter?.handleVideoBitrateChanged(format.bitrate.toLong())
    }

    /**
     * Publishes the audio decoder name and codec type as event 206, then merges
     * PlaybackSessionStats into the stored stream information.
     */
    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        exoLogger.trace {
            "Audio Decoder was Initialized"
        }

        val adapter = currentAdapter ?: return

        currentAdapter?.let {
            val streamInformation = currentAdapter?.streamInformation?.copy(
                audioDecoderInfo = DecoderInfo(decoderName, adapter.getCodecType(decoderName))
            ) ?: StreamInformation()

            // The event is sent before the stats merge below, so the listener's copy does not
            // include those stats.
            listener.onAuxiliaryEvent(206, streamInformation)
            it.streamInformation = streamInformation
        }

        currentAdapter?.let {
            // A new PlaybackSessionStats is created on each call, and its result replaces the
            // stream information just stored.
            val playbackStats = PlaybackSessionStats()
            it.streamInformation = playbackStats.getUpdatedStreamInfo(currentAdapter?.streamInformation) ?: StreamInformation()
        }
    }

    /**
     * Same flow as the audio case, but for the video decoder, and it also refreshes the
     * frame-processing and keyframe figures.
     */
    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        exoLogger.trace {
            "Video Decoder was Initialized"
        }

        val adapter = currentAdapter ?: return
        // On API 29 (Q) and later, the codec type comes from the V29 helper. Older devices use the
        // general helper.
        val codecType = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            adapter.getCodecTypeV29(decoderName)
        } else {
            adapter.getCodecType(decoderName)
        }

        currentAdapter?.let {
            val streamInformation = currentAdapter?.streamInformation?.copy(
                videoDecoderInfo = DecoderInfo(decoderName, codecType),
                videoFrameProcessingOffsetAverage = currentAdapter?.getVideoFrameProcessingOffsetAverage() ?: -1,
                droppedToKeyframeCount = currentAdapter?.getDroppedToKeyframeCount() ?: -1
            ) ?: StreamInformation()

            // As in the audio path, event 206 goes out before the stats merge below is applied.
            listener.onAuxiliaryEvent(206, streamInformation)
            it.streamInformation = streamInformation
        }

        currentAdapter?.let {
            val playbackStats = PlaybackSessionStats()
            it.streamInformation = playbackStats.getUpdatedStreamInfo(currentAdapter?.streamInformation) ?: StreamInformation()
        }
    }

    override fun onVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Float) {
        exoLogger.trace {
            "Audio Volume was Changed: $volume"
        }

        // Event 208 carries the player's Float volume, while device volume uses event 213 with an
        // Int.
        listener.onAuxiliaryEvent(208, volume)
    }

    override fun onVideoSizeChanged(
        eventTime: AnalyticsListener.EventTime,
        videoSize: MediaVideoSize
    ) {
        exoLogger.trace {
            "Video Size was Changed"
        }
        // Aspect ratio is width times pixel ratio divided by height. For example, 1920 × 1.0 /
        // 1080 gives about 1.78. A size of 0×0 gives 0.
        val videoAspectRatio = if (videoSize.height == 0 && videoSize.width == 0) 0f
        else videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height

        // A ratio of zero or less stops here, so neither the layout nor event 203 sees a size with
        // no picture.
        if (videoAspectRatio <= 0) return
        exoLogger.trace {
            "videoAspectRatio = $videoAspectRatio"
        }

        // The frame layout is resized only if the adapter exists and has one. Event 203 below is
        // sent either way.
        currentAdapter?.aspectRatioFrameLayout?.let {
            it.setAspectRatio(videoAspectRatio)
        }

        listener.onAuxiliaryEvent(
            203,
            VideoSize(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio))
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        exoLogger.trace {
            "Surface Texture with tag ${ (currentAdapter?.exoRenderingView as View?)?.tag } is Available"
        }
        // A texture that becomes available is attached to the player through the adapter. Size
        // changes and per-frame updates are only logged.
        currentAdapter?.setVideoTextureView()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        exoLogger.trace {
            "Surface Texture with tag ${ (currentAdapter?.exoRenderingView as View?)?.tag } has been destroyed"
        }
        currentAdapter?.unsetVideoTextureView()
        // Returning false tells TextureView not to release the SurfaceTexture itself after this
        // callback.
        return false
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        exoLogger.trace {
            "Surface Texture with tag ${ (currentAdapter?.exoRenderingView as View?)?.tag } Size has Changed"
        }
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        exoLogger.trace {
            "Surface Texture with tag ${ (currentAdapter?.exoRenderingView as View?)?.tag } has been updated"
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        exoLogger.trace {
            "SurfaceView with tag ${ (currentAdapter?.exoRenderingView as View?)?.tag } has changed"
        }
    }

    /**
     * Attaches the SurfaceView only when the holder's surface is valid. An invalid surface is
     * ignored and not logged.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        val adapter = currentAdapter ?: return
        if (holder.surface.isValid) {
            adapter.setVideoSurfaceView()
            exoLogger.trace {
                "SurfaceView with tag ${ (currentAdapter?.exoRenderingView as View?)?.tag } has been created"
            }
        }
    }

    /**
     * The first log line is written even without an adapter, while detaching and the second log
     * line need the adapter.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        exoLogger.trace {
            "Surface was Destroyed"
        }

        val adapter = currentAdapter ?: return
        adapter.unsetVideoSurfaceView()
        exoLogger.trace {
            "SurfaceView with tag ${ (currentAdapter?.exoRenderingView as View?)?.tag } has been destroyed"
        }
    }
}
