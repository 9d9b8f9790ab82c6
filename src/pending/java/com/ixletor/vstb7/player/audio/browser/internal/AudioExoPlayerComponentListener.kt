/*
 * Handles ExoPlayer media-source, player, surface-holder, texture-view and b_2 callbacks, most of
 * which only write a trace line to the injected logger. Three paths reach clients through the
 * service's media session: load completions, bandwidth estimates and downstream format changes
 * publish one NetworkInformation value kept in this listener, and volume changes send their own
 * event. That value is replaced with a copy each time, so any field a callback does not set keeps
 * what an earlier callback stored. No call order is enforced: the fields published are whatever
 * the most recent callbacks left.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import ag.f_2

import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.TextureView

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.video.VideoSize
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.audio.browser.service.AudioBrowserService
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.util.getApplicationContext

import ef.a_2

import ie.b_2

import java.io.IOException

import me.e_2
import me.i_2

import mg.t_2

/**
 * Listeners for ExoPlayer components.
 *
 * @param service The instance of the audio service.
 */
@Suppress("TooManyFunctions")
internal class AudioExoPlayerComponentListener(
    private val service: AudioBrowserService,
    private val exoLogger: Logger,
) : MediaSourceEventListener, Player.Listener, SurfaceHolder.Callback, TextureView.SurfaceTextureListener, b_2 {

    /**
     * BITS_IN_BYTE turns the byte counts in onBandwidthEstimate and buildNetworkInfo into bits, so
     * both bitrates come out in bits per second.
     */
    companion object {
        // Num bits in a byte
        private const val BITS_IN_BYTE = 8
    }

    // Container for network information to be consumed later by clients
    private var networkInformation = NetworkInformation()

    /**
     * Trace-only callbacks like this one change no state and send nothing to clients.
     */
    override fun onAudioCodecError(eventTime: b_2.a_2, audioCodecError: Exception) {
        exoLogger.trace { "Audio Codec Error: ${audioCodecError.localizedMessage}}" }
    }

    override fun onAudioDisabled(eventTime: b_2.a_2, counters: e_2) {
        exoLogger.trace { "Audio was Disabled" }
    }

    override fun onAudioEnabled(eventTime: b_2.a_2, counters: e_2) {
        exoLogger.trace { "Audio was Enabled" }
    }

    override fun onAudioUnderrun(
        eventTime: b_2.a_2,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long,
    ) {
        exoLogger.trace { "Audio Underrun" }
    }

    override fun onBandwidthEstimate(
        eventTime: b_2.a_2,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long,
    ) {
        // Dividing the milliseconds by 1000.0 gives seconds, and a zero load time yields 0 instead
        // of dividing by zero. For example, 500000 bytes in 2000 ms gives 4000000 bits / 2.0 s =
        // 2000000. Double.toInt saturates, so a huge result is capped at Int.MAX_VALUE.
        val bpsPerSecond = if (totalLoadTimeMs / 1000.0 == 0.0) {
            0
        } else {
            (totalBytesLoaded * BITS_IN_BYTE / (totalLoadTimeMs / 1000.0)).toInt()
        }
        // Only the two bitrate fields change here; url, codecs and sizes stay as the last
        // completed load set them, and bitrateEstimate holds the player-supplied figure until the
        // next load replaces it.
        networkInformation = networkInformation.copy(
            bitrate = bpsPerSecond,
            bitrateEstimate = bitrateEstimate
        )
        // Every estimate is pushed at once, so clients may get many bundles during steady loading.
        sendNetworkInformation()
    }

    override fun onCues(cueGroup: f_2) {
        exoLogger.trace { "Change in cue group" }
    }

    override fun onDroppedVideoFrames(eventTime: b_2.a_2, droppedFrames: Int, elapsedMs: Long) {
        exoLogger.trace { "Video Frames were Dropped" }
    }

    override fun onVideoCodecError(eventTime: b_2.a_2, videoCodecError: Exception) {
        exoLogger.trace { "Video Codec Error: ${videoCodecError.localizedMessage}}" }
    }

    override fun onVideoDisabled(eventTime: b_2.a_2, counters: e_2) {
        exoLogger.trace { "Video was Disabled" }
    }

    override fun onVideoEnabled(eventTime: b_2.a_2, counters: e_2) {
        exoLogger.trace { "Video was Enabled" }
    }

    override fun onVideoFrameProcessingOffset(
        eventTime: b_2.a_2,
        totalProcessingOffset: Long,
        frameCount: Int,
    ) {
        exoLogger.trace { "Video FrameProcessing Offset: $totalProcessingOffset - frameCount: $frameCount" }
    }

    override fun onAudioDecoderInitialized(
        eventTime: b_2.a_2,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        exoLogger.trace { "Audio Decoder was Initialized" }
    }

    override fun onAudioInputFormatChanged(
        eventTime: b_2.a_2,
        format: Format,
        decoderReuseEvaluation: i_2?,
    ) {
        exoLogger.trace {
            val type = TrackVariantInfo.Type.AUDIO
            // Format.j is called inside the trace lambda, so the formatted text is built only
            // where the logger runs the block.
            val audioFormat = Format.j(format)
            "Audio Input Format was Changed: $type format: $audioFormat"
        }
    }

    override fun onDownstreamFormatChanged(eventTime: b_2.a_2, mediaLoadData: MediaLoadData) {
        exoLogger.trace {
            "Downstream Format was Changed: type: ${mediaLoadData.b} format: ${Format.j(mediaLoadData.c)}"
        }
        // Nothing is updated before this send, so clients get the currently stored network values
        // again, the same as after the last load or estimate.
        sendNetworkInformation()
    }

    override fun onLoadCanceled(eventTime: b_2.a_2, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        exoLogger.trace { "Load was Canceled" }
    }

    override fun onLoadCompleted(eventTime: b_2.a_2, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        exoLogger.trace { "Load was Completed" }
        // The build must come before the send, or the bundle would carry the previous load's
        // values instead of this one's.
        buildNetworkInfo(loadEventInfo, mediaLoadData)
        sendNetworkInformation()
    }

    override fun onLoadError(
        eventTime: b_2.a_2,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
        exoLogger.trace { "Load Error: ${error.localizedMessage}" }
    }

    override fun onLoadStarted(eventTime: b_2.a_2, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        exoLogger.trace { "Load was Started" }
    }

    override fun onMetadata(eventTime: b_2.a_2, metadata: a_2) {
        exoLogger.trace { "Metadata: $metadata" }
    }

    override fun onRenderedFirstFrame(eventTime: b_2.a_2, output: Any, renderTimeMs: Long) {
        exoLogger.trace { "First Frame was Rendered" }
    }

    override fun onUpstreamDiscarded(eventTime: b_2.a_2, mediaLoadData: MediaLoadData) {
        exoLogger.trace { "Upstream was Discarded" }
    }

    override fun onVideoDecoderInitialized(
        eventTime: b_2.a_2,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        exoLogger.trace { "Video Decoder was Initialized" }
    }

    override fun onVideoInputFormatChanged(
        eventTime: b_2.a_2,
        format: Format,
        decoderReuseEvaluation: i_2?,
    ) {
        exoLogger.trace {
            val type = TrackVariantInfo.Type.VIDEO
            val videoFormat = Format.j(format)
            "Video Input Format was Changed: $type format: $videoFormat"
        }
    }

    override fun onVolumeChanged(eventTime: b_2.a_2, volume: Float) {
        exoLogger.trace { "Audio Volume was Changed: $volume" }
        // The volume goes out as a separate event with its own key, not as part of
        // NetworkInformation.
        sendEventOnVolumeChanged(volume)
    }

    override fun onVideoSizeChanged(eventTime: b_2.a_2, videoSize: VideoSize) {
        exoLogger.trace { "Video Size was Changed" }
    }

    // SurfaceHolder.Callback

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
        exoLogger.trace { "Surface Texture  has been changed" }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        exoLogger.trace { "Surface Texture has been updated" }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        exoLogger.trace { "Surface was Destroyed" }
    }

    // Build NetworkInformation object with the given [LoadEventInfo] and [MediaLoadData] instance.
    private fun buildNetworkInfo(loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        // Same formula as onBandwidthEstimate, using loadEventInfo.f divided by 1000.0 as the
        // divisor and loadEventInfo.g times BITS_IN_BYTE as the numerator; when f is zero the
        // bitrate is 0.
        val bpsPerSecond = if (loadEventInfo.f / 1000.0 == 0.0) {
            0
        } else {
            ((loadEventInfo.g * BITS_IN_BYTE) / (loadEventInfo.f / 1000.0)).toInt()
        }
        val context = getApplicationContext()
        // This estimate comes from a lookup on the application context instead of an event
        // argument, and it overwrites the value onBandwidthEstimate stored.
        val bitrateEstimate = t_2.b_2(context).a().c()
        // When mediaLoadData.c is null, codecs falls back to "UNKNOWN" and sampleRate, width and
        // height to -1, so the parcel always carries a value for each field; url, elapsedRealtime,
        // bytesLoaded and mediaStartTime are replaced on every completed load.
        networkInformation = networkInformation.copy(
            url = loadEventInfo.b.a.toString(),
            bitrate = bpsPerSecond,
            bitrateEstimate = bitrateEstimate,
            codecs = mediaLoadData.c?.a ?: "UNKNOWN",
            sampleRate = mediaLoadData.c?.h ?: -1,
            mediaStartTime = mediaLoadData.f,
            elapsedRealtime = loadEventInfo.e,
            bytesLoaded = loadEventInfo.g,
            width = mediaLoadData.c?.f ?: -1,
            height = mediaLoadData.c?.g ?: -1
        )
    }

    // Send NetworkInformation object through the media session to be notified to clients.
    private fun sendNetworkInformation() {
        val networkInfoBundle = Bundle()
        // The "on-network-info" key and the "notify-on-network-info-changed" name are the strings
        // clients match on; renaming either stops them from reading the update.
        networkInfoBundle.putParcelable("on-network-info", networkInformation)
        service.mediaSession.j(
            "notify-on-network-info-changed",
            networkInfoBundle
        )
    }

    // Send volume changed event through the media session to be notified to clients.
    private fun sendEventOnVolumeChanged(newVolume: Float) {
        val volumeEvent = Bundle()
        // Clients read the new volume under "playback-volume" in the "event-on-volume-changed"
        // event, so both strings must stay in step with them.
        volumeEvent.putFloat("playback-volume", newVolume)
        service.mediaSession.j(
            "event-on-volume-changed",
            volumeEvent
        )
    }

    // TextureView

    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        exoLogger.trace { "Surface Texture  is Available" }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        exoLogger.trace { "Surface Texture has been destroyed" }
        // Under the TextureView contract, returning false means the view does not release the
        // SurfaceTexture after this callback; releasing it is left to whoever owns it.
        return false
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        exoLogger.trace { "Surface Texture with tag Size has Changed" }
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // TextureView calls this each time the texture content updates, so this trace fires about
        // once per rendered frame.
        exoLogger.trace { "Surface Texture has been updated" }
    }
}
