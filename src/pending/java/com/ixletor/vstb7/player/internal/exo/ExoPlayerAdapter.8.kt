package com.ixletor.vstb7.player.internal.exo

import android.os.Handler
import android.os.SystemClock
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.ui.AspectRatioFrameLayout
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.StreamStartUpTimeData
import com.ixletor.vstb7.player.internal.exo.ima.ExoPlayerIMAAdapter
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.text.ExoCaptionSettingsSelector
import com.ixletor.vstb7.player.internal.exo.util.toExoTrackType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.TrackVariantInfo
import cu.e_2
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExoPlayerAdapter(
	private val exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter,
	private val adapterLogger: Logger,
	private val exoUIHandler: Handler,
	private val adaptedPlayerScope: CoroutineScope,
	private val currentPlayingTracks: MutableMap<TrackVariantInfo.Type, TrackVariantInfo>
) : PlayerAdapter, MediaPlaylistControllable {

	internal var aspectRatioFrameLayout: AspectRatioFrameLayout? = null
	internal var exoPlayer: ExoPlayer? = null
	private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null
	internal var exoRenderingView: View? = null
	internal var isPlaybackPaused: Boolean = false
	private var mediaSession: MediaSession? = null
	private var streamId: String? = null
	override var playbackProperties: PlaybackProperties
	private var repeatPlaybackOnStreamEnd: Boolean = false
	internal var streamInformation: StreamInformation
	internal var exoRenderingFrameParent: FrameLayout
	var streamStartUpTimeData: StreamStartUpTimeData
	private var exoCaptionSettingsSelector: ExoCaptionSettingsSelector
	internal var isAppInForeground: Boolean = false
	private var subtitleBottomMarginPosition: Int = 0

	override fun setAdsContext(
		adRequest: AdRequest,
		adEventListener: AdEventListener,
		adUIVisibilityPreference: IMAAdUIVisibilityPreference?
	) {
		// A null tag URL throws before any IMA adapter is built, so a previously set
		// exoPlayerIMAAdapter stays in place.
		if(adRequest.adTagUrl == null) {
			throw IllegalStateException("Ad request's tag URL cannot be null")
		}
		val adapter = ExoPlayerIMAAdapter(this)
		adapter.setAdsContext(adRequest, adEventListener, adUIVisibilityPreference)
		// This is assigned only after setAdsContext returns. If that call throws, the earlier
		// adapter is kept.
		exoPlayerIMAAdapter = adapter
	}

	override fun setAudioVolume(volume: Float) {
		exoPlayer?.let { exoPlayer ->
			if (exoPlayer.S0(24)) {
				// The volume is set inline only when the current thread matches U0().thread.
				// Otherwise the call is launched in adaptedPlayerScope and applies after this
				// returns.
				if (Thread.currentThread() != exoPlayer.U0().thread) {
					adaptedPlayerScope.launch { exoPlayer.setVolume(volume) }
				} else {
					exoPlayer.setVolume(volume)
				}
			}
		}
	}

	override fun setCurrentPlayingIndex(index: Int) {
		exoPlayerMediaPlaylistAdapter.setCurrentPlayingIndex(index)
	}

	override fun setDeviceAudioVolume(volume: Int) {
		exoPlayer?.let { exoPlayer ->
			if(exoPlayer.S0(23)) {
				if (Thread.currentThread() != exoPlayer.U0().thread) {
					adaptedPlayerScope.launch { exoPlayer.j0(volume, 0) }
				} else {
					exoPlayer.j0(volume, 0)
				}
			}
		}
	}

	override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
		exoPlayerMediaPlaylistAdapter.setMediaPlaylistItem(mediaPlaylistItem)
	}

	override fun setMediaSession(mediaSession: MediaSession?) {
		this.mediaSession = mediaSession
	}

	override fun setPlaybackRate(rateFactor: Float) {
		// A rate of zero, a negative rate or NaN is ignored without logging. For example, 0.0f and
		// -1.0f both leave the rate unchanged.
		if(rateFactor > 0) {
			exoPlayer?.let { exoPlayer ->
				val playbackParameters = PlaybackParameters(rateFactor)
				if (Thread.currentThread() != exoPlayer.U0().thread) {
					adaptedPlayerScope.launch { exoPlayer.setPlaybackParameters(playbackParameters) }
				} else {
					exoPlayer.setPlaybackParameters(playbackParameters)
				}
			}
		}
	}

	override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
		exoPlayer?.let { exoPlayer ->
			adapterLogger.info { "Setting preferred audio language: $audioLanguageInfo" }
			// Existing AUDIO overrides are cleared before the new language and role preferences
			// are applied.
			clearTrackSelectionOverrides(TrackVariantInfo.Type.AUDIO)
			// Role flags are OR-ed together, so roles with flags 1 and 4 give 5. When roles is
			// null or empty, the result is 0.
			val audioRoleFlags = audioLanguageInfo.roles?.fold(0) { accuFlags, role ->
				accuFlags or role.roleFlag
			} ?: 0
			val trackSelectionParameters = exoPlayer.U()
				.I()
				.U(audioLanguageInfo.languageCode)
				.X(audioRoleFlags)
				.setTrackTypeDisabled(
					C.TRACK_TYPE_AUDIO,
					/* disabled = */ false
				).G()
			exoPlayer.setTrackSelectionParameters(trackSelectionParameters)
			adapterLogger.info { "Applied preferred audio language $audioLanguageInfo with role flags $audioRoleFlags" }
		}
	}

	override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
		exoPlayer?.let { exoPlayer ->
			exoPlayer.setTrackSelectionParameters(
				exoPlayer.U()
					.I()
					.R(maxBitrate)
					.S(minBitrate)
					.G()
			)
		}
	}

	override fun setPreferredMimeTypes(type: TrackVariantInfo.Type, preferredMimeTypes: Array<String>) {
		exoPlayer?.let { exoPlayer ->
			val trackSelectionParametersBuilder = exoPlayer.U().I()
			// Types other than VIDEO and AUDIO reapply an unchanged copy of the current
			// parameters.
			when(type) {
				TrackVariantInfo.Type.VIDEO -> {
					trackSelectionParametersBuilder.b0(*preferredMimeTypes)
					adapterLogger.trace { "Preferred video mime types: ${preferredMimeTypes.contentToString()}" }
				}
				TrackVariantInfo.Type.AUDIO -> {
					adapterLogger.trace { "Preferred audio mime types: ${preferredMimeTypes.contentToString()}" }
					trackSelectionParametersBuilder.I(type.toExoTrackType())
					val audioCodec = preferredMimeTypes.firstOrNull()
					// The Dolby path returns early. The builder, including the I(...) call above,
					// is discarded, and setDolbyAudioTrackVariant handles selection on its own.
					if(audioCodec?.shouldOverrideTrackVariant() == true) {
						setDolbyAudioTrackVariant(preferredMimeTypes)
						return
					} else {
						trackSelectionParametersBuilder.W(*preferredMimeTypes)
					}
				}
				else -> {}
			}
			exoPlayer.setTrackSelectionParameters(trackSelectionParametersBuilder.G())
		}
	}

	@e_2
	override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, peakBitrate: Int) {
		exoPlayer?.let { exoPlayer ->
			when(type) {
				// VIDEO uses the same R call that setPreferredBitrateThresholds uses for
				// maxBitrate.
				TrackVariantInfo.Type.VIDEO ->
					exoPlayer.U()
						.I()
						.R(peakBitrate)
						.G()
				TrackVariantInfo.Type.AUDIO ->
					exoPlayer.U()
						.I()
						.Q(peakBitrate)
						.G()
				else -> {
					// TEXT and UNKNOWN types leave the parameters untouched.
					adapterLogger.warn { "Peak bitrate threshold is not supported for track type $type" }
					return
				}
			}.let {
				exoPlayer.setTrackSelectionParameters(it)
			}
		}
	}

	override fun setPreferredSubtitleLanguage(languageCode: String) {
		exoPlayer?.let { exoPlayer ->
			exoPlayer.setTrackSelectionParameters(
				exoPlayer.U()
					.I()
					.Y(languageCode)
					.G()
			)
		}
	}

	override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
		exoPlayer?.let { exoPlayer ->
			adapterLogger.trace { "Setting preferred track variant: $variantInfo" }
			when (type) {
				TrackVariantInfo.Type.VIDEO,
				TrackVariantInfo.Type.AUDIO -> {
					// For VIDEO or AUDIO, NONE only clears overrides and never reaches
					// setTrackSelectionOverride.
					if (variantInfo == TrackVariantInfo.NONE) {
						clearTrackSelectionOverrides(type)
						return
					}
				}
				TrackVariantInfo.Type.TEXT -> {
					when {
						// This is the only branch that writes currentPlayingTracks. It clears the
						// language, disables the text type, drops overrides and records NONE.
						variantInfo == TrackVariantInfo.NONE -> {
							exoPlayer.setTrackSelectionParameters(
								exoPlayer.U()
									.I()
									.Y(null)
									.setTrackTypeDisabled(
										type.toExoTrackType(),
										/* disabled = */ true
									)
									.G()
							)
							clearTrackSelectionOverrides(type)
							currentPlayingTracks[type] = TrackVariantInfo.NONE
							return
						}
						// Unlike the explicit-language branch, this one falls through to
						// setTrackSelectionOverride below.
						variantInfo.languageCode == TrackVariantInfo.UNKNOWN.languageCode -> {
							exoPlayer.setTrackSelectionParameters(
								exoPlayer.U()
									.I()
									.d0(true)
									.Y(TrackVariantInfo.UNKNOWN.languageCode)
									.setTrackTypeDisabled(
										type.toExoTrackType(),
										/* disabled = */ false
									)
									.G()
							)
						}
						else -> {
							exoPlayer.setTrackSelectionParameters(
								exoPlayer.U()
									.I()
									.Y(variantInfo.languageCode)
									.setTrackTypeDisabled(
										type.toExoTrackType(),
										/* disabled = */ false
									)
									.G()
							)
							return
						}
					}
				}
				TrackVariantInfo.Type.UNKNOWN -> {
					adapterLogger.error { "Cannot set a preferred track variant for an unknown track type" }
					return
				}
			}
			// Only VIDEO or AUDIO variants other than NONE, and TEXT variants with the UNKNOWN
			// language code, get here.
			setTrackSelectionOverride(type, variantInfo)
		}
	}

	override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) {
		exoPlayerMediaPlaylistAdapter.setRepeatMode(enableRepeatMode, repeatTimeline)
	}

	override fun setRepeatPlaybackOnStreamEnd(repeatPlaybackOnStreamEnd: Boolean) {
		this.repeatPlaybackOnStreamEnd = repeatPlaybackOnStreamEnd
	}

	override fun setResizeMode(resizeMode: ResizeMode) {
		// The resize is posted, so it has not been applied yet when this returns.
		exoUIHandler.post { applyResizeMode(this, resizeMode) }
	}

	override fun setShuffleMode(enableShuffleMode: Boolean, shuffledIndices: IntArray?, randomSeed: Long?) {
		exoPlayerMediaPlaylistAdapter.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)
	}

	override fun setStreamId(streamId: String?) {
		this.streamId = streamId
	}

	override fun setSubtitleBottomMarginPosition(subtitleBottomMarginPosition: Int) {
		this.subtitleBottomMarginPosition = subtitleBottomMarginPosition
		// The value is also kept in subtitleBottomMarginPosition, alongside the selector.
		exoCaptionSettingsSelector.setSubtitleBottomMarginPosition(subtitleBottomMarginPosition)
	}

	/**
	 * This does nothing when exoRenderingView or exoPlayer is null. The view must be a
	 * SurfaceView, or the cast below throws ClassCastException. Use setVideoTextureView for a
	 * TextureView.
	 */
	internal fun setVideoSurfaceView() {
		val localSurfaceView = exoRenderingView
		if (localSurfaceView != null) {
			adapterLogger.info { "Attaching surface view: $localSurfaceView" }
			exoPlayer?.let { exoPlayer ->
				if (exoPlayer.S0(27)) {
					exoPlayer.A(localSurfaceView as SurfaceView)
					adapterLogger.info { "Surface view attached" }
				} else {
					adapterLogger.error { "Setting a video surface is not available on the player" }
				}
			}
		}
	}

	/**
	 * Same rules as setVideoSurfaceView, but exoRenderingView must be a TextureView.
	 */
	internal fun setVideoTextureView() {
		val localTextureView = exoRenderingView
		if (localTextureView != null) {
			adapterLogger.info { "Attaching texture view: $localTextureView" }
			exoPlayer?.let { exoPlayer ->
				if (exoPlayer.S0(27)) {
					exoPlayer.W(localTextureView as TextureView)
					adapterLogger.info { "Texture view attached" }
				} else {
					adapterLogger.error { "Setting a video surface is not available on the player" }
				}
			}
		}
	}

	override fun stop() {
		// Stopping runs asynchronously in adaptedPlayerScope. The progress notifier is stopped
		// first, so no further progress updates are sent for this stream.
		adaptedPlayerScope.launch {
			stopPlaybackProgressNotifier()
			val player = exoPlayer
			if(player != null) {
				player.stop()
			} else {
				// With no player to stop, the listener still receives event 101.
				listener.onEvent(101)
			}
		}
	}

	internal fun unsetVideoSurfaceView() {
		val localSurfaceView = exoRenderingView
		if (localSurfaceView != null) {
			adapterLogger.info { "Detaching surface view: $localSurfaceView" }
			exoPlayer?.let { exoPlayer ->
				if (exoPlayer.S0(27)) {
					exoPlayer.A(null)
					adapterLogger.info { "Surface view detached" }
				} else {
					adapterLogger.error { "Clearing a video surface is not available on the player" }
				}
			}
		}
	}

	internal fun unsetVideoTextureView() {
		val localTextureView = exoRenderingView
		if (localTextureView != null) {
			adapterLogger.info { "Detaching texture view: $localTextureView" }
			exoPlayer?.let { exoPlayer ->
				if (exoPlayer.S0(27)) {
					exoPlayer.W(null)
					adapterLogger.info { "Texture view detached" }
				} else {
					adapterLogger.error { "Clearing a video surface is not available on the player" }
				}
			}
		}
	}

	fun updateStreamStartUpTimeData(data: StreamStartUpTimeData) {
		this.streamStartUpTimeData = data
		// Both fields are kept in step, so streamInformation always carries the latest start-up
		// data.
		streamInformation = streamInformation.copy(streamStartUpTimeData = data)
	}

	/**
	 * Weak references keep a queued runnable from holding the adapter or handler reachable. Each
	 * run reposts itself after updateIntervalInMillis, so it repeats until it is removed from the
	 * handler.
	 */
	private class PlaybackProgressNotifier(handler: Handler, player: ExoPlayerAdapter, private val updateIntervalInMillis: Long): Runnable {
		private val handlerRef = WeakReference(handler)
		private val playerRef = WeakReference(player)
		override fun run() {
			// Each call re-reads the reference. If the adapter is collected mid-run, the remaining
			// notifications are skipped.
			playerRef.get()?.notifyCurrentPlaybackProgress()
			playerRef.get()?.notifyCurrentPlaybackType()
			playerRef.get()?.notifyCurrentStreamInformation()
			handlerRef.get()?.postDelayed(this, updateIntervalInMillis)
		}
	}

	/**
	 * startTimeMs comes from elapsedRealtime, which is monotonic and unaffected by wall-clock
	 * changes. endTimeMs stays null until it is set.
	 */
	private data class PlayerRecoveryAttempt(
		val startTimeMs: Long = SystemClock.elapsedRealtime(),
		var endTimeMs: Long? = null
	)
}
