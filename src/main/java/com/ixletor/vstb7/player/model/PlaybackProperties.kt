/*
 * Holds the player's tuning settings, together with the shared sentinel and default constants they
 * use. PlaybackProperties is a data class with two array properties, so it has hand-written equals
 * and hashCode that compare those arrays by content. The companion holds the default values and
 * the lists of supported media-session actions and recoverable error codes. The Builder starts
 * with the same defaults as the constructor, and build passes every value positionally, so the
 * constructor, equals, hashCode and build must be kept in step.
 */
package com.ixletor.vstb7.player.model

import android.support.v4.media.session.PlaybackStateCompat
import androidx.annotation.IntRange
import kotlin.ranges.IntRange as VfpoMonitoringRange

// General
internal const val UNKNOWN = "UNKNOWN"
internal const val EMPTY_TEXT = ""

/** Special time value representing an unset position, duration or buffered position. */
const val TIME_UNSET = Long.MIN_VALUE + 1

/** Special time value representing the end of the source.  */
const val TIME_END_OF_SOURCE = Long.MIN_VALUE

/** Index unset value.  */
const val INDEX_UNSET = -1

/** Length unset value.  */
const val LENGTH_UNSET = -1

/** Position unset value.  */
const val POSITION_UNSET = -1

/** Percentage unset value.  */
const val PERCENTAGE_UNSET = -1

/** Ratio unset value.  */
const val RATIO_UNSET = -1f

/** Default values */
const val DEFAULT_BOOL_VAL = false
/**
 * Zero or false defaults of each primitive type, shared across the model package.
 */
const val DEFAULT_INT_VAL = 0
const val DEFAULT_FLOAT_VAL = 0.0f
const val DEFAULT_DOUBLE_VAL = 0.0
const val DEFAULT_LONG_VAL = 0L

/** Default values for unavailable data */
const val UNKNOWN_INT_VAL = -1
/**
 * Values meaning "not available", kept apart from the zero defaults above; the Long variant is
 * internal, so it can be used only inside this module.
 */
const val UNKNOWN_FLOAT_VAL = -1.0f
const val UNKNOWN_DOUBLE_VAL = -1.0
internal const val UNKNOWN_LONG_VAL = -1L

/** Default LiveStream monitor configuration values */
const val DEFAULT_MONITORING_TIME_INTERVAL_MS = 10_000
/**
 * These three equal the literal defaults written in LiveStreamMonitorConfiguration, which does not
 * reference them, so a change must be made in both places.
 */
const val DEFAULT_LIVE_EDGE_POSITION_THRESHOLD = 20
const val DEFAULT_CURRENT_WINDOW_BUFFERED_POSITION_THRESHOLD = 40

/**
 * This class represents the configuration parameters related to adaptive bitrate playback (e.g., initial bandwidth,
 * target live offset, min buffer, max buffer, min playback speed, max playback speed)
 *
 */
data class PlaybackProperties(
		@IntRange(from = 0) val preferredInitialBufferDurationMs: Int = DEFAULT_BUFFER_FOR_PLAYBACK_MS,
		@IntRange(from = 0) val preferredMinBufferDurationMs: Int = DEFAULT_MIN_BUFFER_MS,
		@IntRange(from = 0) val preferredMaxBufferDurationMs: Int = DEFAULT_MAX_BUFFER_MS,
		@IntRange(from = 0) val preferredConnectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
		@IntRange(from = 0) val preferredReadTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
		@IntRange(from = 0) val preferredBufferDurationAfterRebufferMs: Int = DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
		@IntRange(from = -1) val preferredMinLoadableRetryCount: Int = DEFAULT_MIN_LOADABLE_RETRY_COUNT,
		/*
    *
    * Whether player should start playback (w/o any user interaction or gesture) immediately after
    * media content is loaded.
    */
		val autoPlayOnLoad: Boolean = false,
		/**
		 * Initial start time in milliseconds. The default value is -1.
		 */
		var initialStartTimeMs: Long = -1L,
		/**
		 * Whether the player should monitor live stream or not
		 */
		val monitorLiveStream: Boolean = false,
		/**
		 * Live stream monitor configuration
		 */
		val liveStreamMonitorConfiguration: LiveStreamMonitorConfiguration = LiveStreamMonitorConfiguration(),
		/**
		 * A boolean that configures asynchronous codec input for each video renderer
		 */
		val asyncCodecProcessing: Boolean? = null,
		/**
		 * A boolean that indicates whether playback should operate in tunneling mode
		 */
		val tunnelingMode: Boolean = false,
		/**
		 * A boolean to indicate whether the player should monitor Video Freeze and Playback Obstruction (VFPO)
		 */
		val monitorVFPO: Boolean = false,
		/**
		 * The min and max bound values of VFPO monitoring interval
		 */
		val vfpoMonitoringRange: VfpoMonitoringRange = VfpoMonitoringRange(DEFAULT_MIN_VFPO, DEFAULT_MAX_VFPO),
		/**
		 * The playback actions that will be supported on the MediaSession. The playback action will be made available only if the
		 * player supports that action.
		 */
		val mediaSessionPlaybackActions: Array<Long> = SUPPORTED_PLAYBACK_ACTIONS,
		/*
    * The preferred network bandwidth in bits/sec.
    */
		val preferredInitialNetworkBandwidth: Long? = null,
		/*
    * The minimum duration of media that needs to be buffered for a quality increase to be allowed.
    */
		@IntRange(from = 0) val preferredMinDurationForQualityIncreaseMs: Int? = null,
		/*
     * The maximum duration of media that needs to be buffered for a quality decrease to be allowed.
     */
		@IntRange(from = 0) val preferredMaxDurationForQualityDecreaseMs: Int? = null,
		/*
    * The minimum duration of buffered data required for the player to retain the buffer before a backward
    * seek, expressed as a duration in milliseconds.
    */
		@IntRange(from = 0) val preferredMinDurationToRetainAfterDiscardMs: Int? = null,
		/*
    * The maximum allowed fraction of available bandwidth that can be used for selecting media tracks.
    */
		val preferredBandwidthFraction: Float? = null,
		/**
		 * The max count of retries that the player will attempt to recover the playback
		 */
		@IntRange(from = 0) val preferredMaxPlaybackRecoveryRetryCount: Int = DEFAULT_MAX_PLAYBACK_RECOVERY_RETRY_COUNT,
		/*
    * The target live offset in milliseconds for live playbacks.
    */
		@IntRange(from = 0) val preferredTargetLiveOffsetMs: Long? = null,
		/**
		 * The minimum intended playback speed
		 */
		val preferredMinPlaybackSpeed: Float? = null,
		/**
		 * The maximum intended playback speed
		 */
		val preferredMaxPlaybackSpeed: Float? = null,
		/**
		 * The buffered fraction towards the live edge used when deciding on a quality increase
		 */
		val preferredBufferedFractionToLiveEdgeForQualityIncrease: Float? = null,
		/**
		 * The closest allowed time in milliseconds from the start to live.
		 */
		val preferredMinLiveStartPosition: Long? = null,
		/**
		 * The Increment length in milliseconds for forward seek
		 */
		val preferredSeekForwardIncrementMs: Long? = DEFAULT_SEEK_FORWARD_INCREMENT_MS,
		/**
		 * The Increment length in milliseconds for back seek
		 */
		val preferredSeekBackIncrementMs: Long? = DEFAULT_SEEK_BACK_INCREMENT_MS,
		/**
		 * The maximum lapse allowed to be without media playback,
		 * while still being considered ready for playback.
		 */
		val preferredBufferTimeoutMs: Long? = null,
		/**
		 * Whether to stop live playbacks on pause (during SDK mediated playback flows).
		 */
		val remoteStopLivePlaybackOnPause: Boolean? = null,
		/**
		 * Whether the player should handle audio focus.
		 * By default the value is true.
		 */
		val handleAudioFocus: Boolean = true,
		/*
   * The minimum fallback playback speed that will be used if the host app doesn't define any.
   */
		val preferredFallbackMinPlaybackSpeed: Float = DEFAULT_FALLBACK_MIN_PLAYBACK_SPEED,
		/*
   * The maximum fallback playback speed that will be used if the host app doesn't define any.
   */
		val preferredFallbackMaxPlaybackSpeed: Float = DEFAULT_FALLBACK_MAX_PLAYBACK_SPEED,
		/*
   * The value to increase the target live offset if it reaches the live stream max durationMs after rebuffering.
   */
		val preferredTargetLiveOffsetIncrementOnRebufferMs: Long = DEFAULT_TARGET_LIVE_OFFSET_INCREMENT_ON_REBUFFER_MS,
		/**
		 * The maximum allowed playback bitrate.
		 */
		val preferredMaxBitrate: Int? = null,
		/**
		 * The minimum allowed playback bitrate.
		 */
		val preferredMinBitrate: Int? = null,
		/**
		 * The maximum duration for which the player retains the back buffer.
		 */
		val preferredBackBufferDurationMs: Int = DEFAULT_BACK_BUFFER_DURATION_MS,
		/**
		 * Whether retains nearest Buffer of previous Key frames instead of retaining Buffer of entire duration
		 */
		val preferredRetainBackBufferFromKeyframe: Boolean = DEFAULT_RETAIN_BACK_BUFFER_FROM_KEYFRAME,
		/**
		 * List of all recoverable player errors.
		 */
		val recoverablePlayerErrors: Array<String> = SUPPORTED_RECOVERABLE_PLAYER_ERRORS,
) {

	// Generated data-class equality would compare the two arrays by reference, so separate arrays
	// with equal contents would make instances differ. Every constructor property is compared
	// here, so a newly added property must be added here and in hashCode; otherwise instances that
	// differ only in it will compare equal.
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		// The javaClass comparison also rejects null, since other?.javaClass is then null.
		if (javaClass != other?.javaClass) return false

		other as PlaybackProperties

		if (preferredInitialBufferDurationMs != other.preferredInitialBufferDurationMs) return false
		if (preferredMinBufferDurationMs != other.preferredMinBufferDurationMs) return false
		if (preferredMaxBufferDurationMs != other.preferredMaxBufferDurationMs) return false
		if (preferredConnectTimeoutMs != other.preferredConnectTimeoutMs) return false
		if (preferredReadTimeoutMs != other.preferredReadTimeoutMs) return false
		if (preferredBufferDurationAfterRebufferMs != other.preferredBufferDurationAfterRebufferMs) return false
		if (preferredMinLoadableRetryCount != other.preferredMinLoadableRetryCount) return false
		if (autoPlayOnLoad != other.autoPlayOnLoad) return false
		// initialStartTimeMs is the only var property, so changing it after the instance is stored
		// in a hash-based collection changes its equality and hash there.
		if (initialStartTimeMs != other.initialStartTimeMs) return false
		if (monitorLiveStream != other.monitorLiveStream) return false
		// A data class compared by value; its fields are var, so mutating it also changes this
		// instance's equality and hash.
		if (liveStreamMonitorConfiguration != other.liveStreamMonitorConfiguration) return false
		if (asyncCodecProcessing != other.asyncCodecProcessing) return false
		if (tunnelingMode != other.tunnelingMode) return false
		if (monitorVFPO != other.monitorVFPO) return false
		// IntRange equality compares the first and last values, so two ranges with the same bounds
		// are equal, whichever instances hold them.
		if (vfpoMonitoringRange != other.vfpoMonitoringRange) return false
		// contentEquals compares element by element, in order, so the same actions in a different
		// order make the instances unequal.
		if (!mediaSessionPlaybackActions.contentEquals(other.mediaSessionPlaybackActions)) return false
		if (preferredInitialNetworkBandwidth != other.preferredInitialNetworkBandwidth) return false
		if (preferredMinDurationForQualityIncreaseMs != other.preferredMinDurationForQualityIncreaseMs) return false
		if (preferredMaxDurationForQualityDecreaseMs != other.preferredMaxDurationForQualityDecreaseMs) return false
		if (preferredMinDurationToRetainAfterDiscardMs != other.preferredMinDurationToRetainAfterDiscardMs) return false
		if (preferredBandwidthFraction != other.preferredBandwidthFraction) return false
		if (preferredMaxPlaybackRecoveryRetryCount != other.preferredMaxPlaybackRecoveryRetryCount) return false
		if (preferredTargetLiveOffsetMs != other.preferredTargetLiveOffsetMs) return false
		if (preferredMinPlaybackSpeed != other.preferredMinPlaybackSpeed) return false
		if (preferredMaxPlaybackSpeed != other.preferredMaxPlaybackSpeed) return false
		if (preferredBufferedFractionToLiveEdgeForQualityIncrease != other.preferredBufferedFractionToLiveEdgeForQualityIncrease) return false
		if (preferredMinLiveStartPosition != other.preferredMinLiveStartPosition) return false
		if (preferredSeekForwardIncrementMs != other.preferredSeekForwardIncrementMs) return false
		if (preferredSeekBackIncrementMs != other.preferredSeekBackIncrementMs) return false
		if (preferredBufferTimeoutMs != other.preferredBufferTimeoutMs) return false
		if (remoteStopLivePlaybackOnPause != other.remoteStopLivePlaybackOnPause) return false
		if (handleAudioFocus != other.handleAudioFocus) return false
		if (preferredFallbackMinPlaybackSpeed != other.preferredFallbackMinPlaybackSpeed) return false
		if (preferredFallbackMaxPlaybackSpeed != other.preferredFallbackMaxPlaybackSpeed) return false
		if (preferredTargetLiveOffsetIncrementOnRebufferMs != other.preferredTargetLiveOffsetIncrementOnRebufferMs) return false
		if (preferredMaxBitrate != other.preferredMaxBitrate) return false
		if (preferredMinBitrate != other.preferredMinBitrate) return false
		if (preferredBackBufferDurationMs != other.preferredBackBufferDurationMs) return false
		if (preferredRetainBackBufferFromKeyframe != other.preferredRetainBackBufferFromKeyframe) return false
		// The constructor does not apply the Builder's filter, so an instance built directly can
		// hold and compare codes outside the supported list.
		if (!recoverablePlayerErrors.contentEquals(other.recoverablePlayerErrors)) return false

		return true
	}

	// Folds every property into a running hash, multiplying by 31 at each step, in the same order
	// as equals. Int properties are added as they are, and Int arithmetic wraps on overflow. With
	// defaults, the first step gives 31 × 2500 + 50000 = 127500.
	override fun hashCode(): Int {
		var result = preferredInitialBufferDurationMs
		result = 31 * result + preferredMinBufferDurationMs
		result = 31 * result + preferredMaxBufferDurationMs
		result = 31 * result + preferredConnectTimeoutMs
		result = 31 * result + preferredReadTimeoutMs
		result = 31 * result + preferredBufferDurationAfterRebufferMs
		result = 31 * result + preferredMinLoadableRetryCount
		result = 31 * result + autoPlayOnLoad.hashCode()
		result = 31 * result + initialStartTimeMs.hashCode()
		result = 31 * result + monitorLiveStream.hashCode()
		result = 31 * result + liveStreamMonitorConfiguration.hashCode()
		// A null value adds 0 at its step.
		result = 31 * result + (asyncCodecProcessing?.hashCode() ?: 0)
		result = 31 * result + tunnelingMode.hashCode()
		result = 31 * result + monitorVFPO.hashCode()
		result = 31 * result + vfpoMonitoringRange.hashCode()
		// contentHashCode matches contentEquals, which keeps hash and equality consistent for the
		// arrays.
		result = 31 * result + mediaSessionPlaybackActions.contentHashCode()
		result = 31 * result + (preferredInitialNetworkBandwidth?.hashCode() ?: 0)
		// For nullable Ints, null and an explicit 0 add the same amount; equals still tells them
		// apart.
		result = 31 * result + (preferredMinDurationForQualityIncreaseMs ?: 0)
		result = 31 * result + (preferredMaxDurationForQualityDecreaseMs ?: 0)
		result = 31 * result + (preferredMinDurationToRetainAfterDiscardMs ?: 0)
		result = 31 * result + (preferredBandwidthFraction?.hashCode() ?: 0)
		result = 31 * result + preferredMaxPlaybackRecoveryRetryCount
		result = 31 * result + (preferredTargetLiveOffsetMs?.hashCode() ?: 0)
		result = 31 * result + (preferredMinPlaybackSpeed?.hashCode() ?: 0)
		result = 31 * result + (preferredMaxPlaybackSpeed?.hashCode() ?: 0)
		result = 31 * result + (preferredBufferedFractionToLiveEdgeForQualityIncrease?.hashCode() ?: 0)
		result = 31 * result + (preferredMinLiveStartPosition?.hashCode() ?: 0)
		result = 31 * result + (preferredSeekForwardIncrementMs?.hashCode() ?: 0)
		result = 31 * result + (preferredSeekBackIncrementMs?.hashCode() ?: 0)
		result = 31 * result + (preferredBufferTimeoutMs?.hashCode() ?: 0)
		result = 31 * result + (remoteStopLivePlaybackOnPause?.hashCode() ?: 0)
		result = 31 * result + handleAudioFocus.hashCode()
		result = 31 * result + preferredFallbackMinPlaybackSpeed.hashCode()
		result = 31 * result + preferredFallbackMaxPlaybackSpeed.hashCode()
		result = 31 * result + preferredTargetLiveOffsetIncrementOnRebufferMs.hashCode()
		result = 31 * result + (preferredMaxBitrate ?: 0)
		result = 31 * result + (preferredMinBitrate ?: 0)
		result = 31 * result + preferredBackBufferDurationMs
		result = 31 * result + preferredRetainBackBufferFromKeyframe.hashCode()
		result = 31 * result + recoverablePlayerErrors.contentHashCode()
		// Equal instances give the same result, since every step uses a value hash or a content
		// hash.
		return result
	}

	// The constructor defaults and most Builder fields read these constants, so changing one here
	// affects both ways of creating an instance.
	companion object {
		const val DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500
		/**
		 * Minimum and maximum buffer default to the same 50000 ms.
		 */
		const val DEFAULT_MIN_BUFFER_MS = 50_000
		const val DEFAULT_MAX_BUFFER_MS = 50_000
		const val DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000
		const val DEFAULT_CONNECT_TIMEOUT_MS = 20000
		const val DEFAULT_READ_TIMEOUT_MS = 20000
		const val DEFAULT_MIN_LOADABLE_RETRY_COUNT = 3
		/**
		 * Bounds of the default VFPO monitoring range, 15000 to 40000 inclusive as an IntRange.
		 */
		const val DEFAULT_MIN_VFPO = 15_000
		const val DEFAULT_MAX_VFPO = 40_000
		const val DEFAULT_MAX_PLAYBACK_RECOVERY_RETRY_COUNT = 3
		const val DEFAULT_FALLBACK_MIN_PLAYBACK_SPEED = 0.97f
		const val DEFAULT_FALLBACK_MAX_PLAYBACK_SPEED = 1.03f
		const val DEFAULT_TARGET_LIVE_OFFSET_INCREMENT_ON_REBUFFER_MS = 500L
		/**
		 * Default seek step sizes in milliseconds; a player wrapper reading a null increment skips
		 * the seek.
		 */
		const val DEFAULT_SEEK_FORWARD_INCREMENT_MS = 15_000L
		const val DEFAULT_SEEK_BACK_INCREMENT_MS = 5_000L
		const val DEFAULT_BACK_BUFFER_DURATION_MS = 0
		const val DEFAULT_RETAIN_BACK_BUFFER_FROM_KEYFRAME = false

		/**
		 * Compared as exact strings: the default recoverable list is built from these four values,
		 * and the Builder keeps only codes found in that list.
		 */
		const val MEDIA_PLAYBACK_FAILURE_ERROR = "400208"
		const val INVALID_LIVE_MEDIA_SEGMENT_ERROR = "40020D"
		const val NETWORK_CONNECTION_FAILURE_ERROR = "40020E"
		const val NETWORK_END_POINT_UNREACHABLE_ERROR = "40020F"

		/**
		 * JvmField exposes this to Java as a plain static field. Every instance and Builder using
		 * the default shares this one array, so writing to an element changes the default for all
		 * of them.
		 */
		@JvmField
		val SUPPORTED_PLAYBACK_ACTIONS = arrayOf(
				PlaybackStateCompat.ACTION_PLAY_PAUSE,
				PlaybackStateCompat.ACTION_PLAY,
				PlaybackStateCompat.ACTION_PAUSE,
				PlaybackStateCompat.ACTION_STOP,
				PlaybackStateCompat.ACTION_SET_CAPTIONING_ENABLED
		)

		/**
		 * Also the allow-list the Builder filters supplied error codes against.
		 */
		@JvmField
		val SUPPORTED_RECOVERABLE_PLAYER_ERRORS = arrayOf(
				MEDIA_PLAYBACK_FAILURE_ERROR,
				INVALID_LIVE_MEDIA_SEGMENT_ERROR,
				NETWORK_CONNECTION_FAILURE_ERROR,
				NETWORK_END_POINT_UNREACHABLE_ERROR)
	}

	/**
	 * Builder class for [PlaybackProperties]
	 */
	class Builder {
		/**
		 * Starting values equal the constructor defaults, so a Builder with no setters called
		 * builds the same values as a default constructor call.
		 */
		private var preferredInitialBufferDurationMs: Int = DEFAULT_BUFFER_FOR_PLAYBACK_MS
		private var preferredMinBufferDurationMs: Int = DEFAULT_MIN_BUFFER_MS
		private var preferredMaxBufferDurationMs: Int = DEFAULT_MAX_BUFFER_MS
		private var preferredConnectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS
		private var preferredReadTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS
		private var preferredBufferDurationAfterRebufferMs: Int = DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
		private var preferredMinLoadableRetryCount: Int = DEFAULT_MIN_LOADABLE_RETRY_COUNT
		private var autoPlayOnLoad: Boolean = false
		/**
		 * -1 is kept unchanged when no setter is called and reaches the player as the initial
		 * start time.
		 */
		private var initialStartTimeMs: Long = -1L
		private var monitorLiveStream: Boolean = false
		/**
		 * Each Builder creates its own configuration object, but build passes that object by
		 * reference, so every instance built from this Builder shares it.
		 */
		private var liveStreamMonitorConfiguration: LiveStreamMonitorConfiguration = LiveStreamMonitorConfiguration()
		private var asyncCodecProcessing: Boolean? = null
		private var tunnelingMode: Boolean = false
		private var monitorVFPO: Boolean = false
		private var vfpoMonitoringRange: VfpoMonitoringRange = VfpoMonitoringRange(DEFAULT_MIN_VFPO, DEFAULT_MAX_VFPO)
		private var mediaSessionPlaybackActions: Array<Long> = SUPPORTED_PLAYBACK_ACTIONS
		private var preferredInitialNetworkBandwidth: Long? = null
		private var preferredMinDurationForQualityIncreaseMs: Int? = null
		private var preferredMaxDurationForQualityDecreaseMs: Int? = null
		private var preferredMinDurationToRetainAfterDiscardMs: Int? = null
		private var preferredBandwidthFraction: Float? = null
		/**
		 * Written as the literal 3 rather than DEFAULT_MAX_PLAYBACK_RECOVERY_RETRY_COUNT; the two
		 * values agree now and must be changed together.
		 */
		private var preferredMaxPlaybackRecoveryRetryCount: Int = 3
		private var preferredTargetLiveOffsetMs: Long? = null
		private var preferredMinPlaybackSpeed: Float? = null
		private var preferredMaxPlaybackSpeed: Float? = null
		private var preferredBufferedFractionToLiveEdgeForQualityIncrease: Float? = null
		private var preferredMinLiveStartPosition: Long? = null
		private var preferredSeekForwardIncrementMs: Long? = DEFAULT_SEEK_FORWARD_INCREMENT_MS
		private var preferredSeekBackIncrementMs: Long? = DEFAULT_SEEK_BACK_INCREMENT_MS
		private var preferredBufferTimeoutMs: Long? = null
		private var handleAudioFocus: Boolean = true
		private var remoteStopLivePlaybackOnPause: Boolean? = null
		private var preferredFallbackMinPlaybackSpeed: Float = DEFAULT_FALLBACK_MIN_PLAYBACK_SPEED
		private var preferredFallbackMaxPlaybackSpeed: Float = DEFAULT_FALLBACK_MAX_PLAYBACK_SPEED
		private var preferredTargetLiveOffsetIncrementOnRebufferMs: Long = DEFAULT_TARGET_LIVE_OFFSET_INCREMENT_ON_REBUFFER_MS
		private var preferredMaxBitrate: Int? = null
		private var preferredMinBitrate: Int? = null
		private var preferredBackBufferDurationMs: Int = DEFAULT_BACK_BUFFER_DURATION_MS
		private var preferredRetainBackBufferFromKeyframe: Boolean = DEFAULT_RETAIN_BACK_BUFFER_FROM_KEYFRAME
		private var recoverablePlayerErrors: Array<String> = SUPPORTED_RECOVERABLE_PLAYER_ERRORS

		/**
		 * Setters store the value and return the same Builder, so calls can be chained before
		 * build.
		 */
		fun vfpoMonitoringRange(vfpoMonitoringRange: VfpoMonitoringRange): Builder {
			this.vfpoMonitoringRange = vfpoMonitoringRange
			return this
		}

		/**
		 * Once set, the value cannot be reset to null through the Builder, because the setter
		 * takes a non-null Boolean.
		 */
		fun asyncCodecProcessing(asyncCodecProcessing: Boolean): Builder {
			this.asyncCodecProcessing = asyncCodecProcessing
			return this
		}

		fun autoPlayOnLoad(autoPlayOnLoad: Boolean): Builder {
			this.autoPlayOnLoad = autoPlayOnLoad
			return this
		}

		/**
		 * Arguments are positional and must follow the constructor's declaration order.
		 * Neighbouring parameters share types, such as the Int buffer and timeout fields or the
		 * Float? speeds, so a swap still compiles and silently exchanges values.
		 */
		fun build(): PlaybackProperties {
			return PlaybackProperties(
					preferredInitialBufferDurationMs,
					preferredMinBufferDurationMs,
					preferredMaxBufferDurationMs,
					preferredConnectTimeoutMs,
					preferredReadTimeoutMs,
					preferredBufferDurationAfterRebufferMs,
					preferredMinLoadableRetryCount,
					autoPlayOnLoad,
					initialStartTimeMs,
					monitorLiveStream,
					liveStreamMonitorConfiguration,
					asyncCodecProcessing,
					tunnelingMode,
					monitorVFPO,
					vfpoMonitoringRange,
					mediaSessionPlaybackActions,
					preferredInitialNetworkBandwidth,
					preferredMinDurationForQualityIncreaseMs,
					preferredMaxDurationForQualityDecreaseMs,
					preferredMinDurationToRetainAfterDiscardMs,
					preferredBandwidthFraction,
					preferredMaxPlaybackRecoveryRetryCount,
					preferredTargetLiveOffsetMs,
					preferredMinPlaybackSpeed,
					preferredMaxPlaybackSpeed,
					preferredBufferedFractionToLiveEdgeForQualityIncrease,
					preferredMinLiveStartPosition,
					preferredSeekForwardIncrementMs,
					preferredSeekBackIncrementMs,
					preferredBufferTimeoutMs,
					remoteStopLivePlaybackOnPause,
					handleAudioFocus,
					preferredFallbackMinPlaybackSpeed,
					preferredFallbackMaxPlaybackSpeed,
					preferredTargetLiveOffsetIncrementOnRebufferMs,
					preferredMaxBitrate,
					preferredMinBitrate,
					preferredBackBufferDurationMs,
					preferredRetainBackBufferFromKeyframe,
					recoverablePlayerErrors
			)
		}

		/**
		 * Returns Unit rather than the Builder, so it cannot be chained and must be called as a
		 * separate statement.
		 */
		fun handleAudioFocus(handleAudioFocus: Boolean) {
			this.handleAudioFocus = handleAudioFocus
		}

		/**
		 * The value is not checked; any Long is stored as given.
		 */
		fun initialStartTimeMs(initialStartTimeMs: Long): Builder {
			this.initialStartTimeMs = initialStartTimeMs
			return this
		}

		fun liveStreamMonitorConfiguration(liveStreamMonitorConfiguration: LiveStreamMonitorConfiguration): Builder {
			this.liveStreamMonitorConfiguration = liveStreamMonitorConfiguration
			return this
		}

		/**
		 * Stores the caller's array itself, so later writes to that array by the caller show up in
		 * built instances.
		 */
		fun mediaSessionPlaybackActions(mediaSessionPlaybackActions: Array<Long>): Builder {
			this.mediaSessionPlaybackActions = mediaSessionPlaybackActions
			return this
		}

		fun monitorLiveStream(monitorLiveStream: Boolean): Builder {
			this.monitorLiveStream = monitorLiveStream
			return this
		}

		fun monitorVFPO(monitorVFPO: Boolean): Builder {
			this.monitorVFPO = monitorVFPO
			return this
		}

		/**
		 * IntRange here is only a lint hint; the setter performs no check, so a negative value is
		 * stored as given.
		 */
		fun preferredBackBufferDurationMs(@IntRange(from = 0) backBufferDurationMs: Int): Builder {
			this.preferredBackBufferDurationMs = backBufferDurationMs
			return this
		}

		fun preferredBandwidthFraction(preferredBandwidthFraction: Float): Builder {
			this.preferredBandwidthFraction = preferredBandwidthFraction
			return this
		}

		fun preferredBufferDurationAfterRebufferMs(@IntRange(from = 0) preferredBufferDurationAfterRebufferMs: Int): Builder {
			this.preferredBufferDurationAfterRebufferMs = preferredBufferDurationAfterRebufferMs
			return this
		}

		/**
		 * Accepts null, which clears a value set earlier.
		 */
		fun preferredBufferTimeoutMs(bufferTimeoutMs: Long?): Builder {
			this.preferredBufferTimeoutMs = bufferTimeoutMs
			return this
		}

		/**
		 * Unlike preferredBufferTimeoutMs, this and the other Float and Long setters take non-null
		 * values, so they cannot clear a value once it is set.
		 */
		fun preferredBufferedFractionToLiveEdgeForQualityIncrease(preferredBufferedFractionToLiveEdgeForQualityIncrease: Float): Builder {
			this.preferredBufferedFractionToLiveEdgeForQualityIncrease = preferredBufferedFractionToLiveEdgeForQualityIncrease
			return this
		}

		fun preferredConnectTimeoutMs(@IntRange(from = 0) preferredConnectTimeoutMs: Int): Builder {
			this.preferredConnectTimeoutMs = preferredConnectTimeoutMs
			return this
		}

		fun preferredFallbackMaxPlaybackSpeed(preferredFallbackMaxPlaybackSpeed: Float): Builder {
			this.preferredFallbackMaxPlaybackSpeed = preferredFallbackMaxPlaybackSpeed
			return this
		}

		fun preferredFallbackMinPlaybackSpeed(preferredFallbackMinPlaybackSpeed: Float): Builder {
			this.preferredFallbackMinPlaybackSpeed = preferredFallbackMinPlaybackSpeed
			return this
		}

		fun preferredInitialBufferDurationMs(@IntRange(from = 0) preferredInitialBufferDurationMs: Int): Builder {
			this.preferredInitialBufferDurationMs = preferredInitialBufferDurationMs
			return this
		}

		fun preferredInitialNetworkBandwidth(preferredInitialNetworkBandwidth: Long): Builder {
			this.preferredInitialNetworkBandwidth = preferredInitialNetworkBandwidth
			return this
		}

		fun preferredMaxBitrate(preferredMaxBitrate: Int): Builder {
			this.preferredMaxBitrate = preferredMaxBitrate
			return this
		}

		fun preferredMaxBufferDurationMs(@IntRange(from = 0) preferredMaxBufferDurationMs: Int): Builder {
			this.preferredMaxBufferDurationMs = preferredMaxBufferDurationMs
			return this
		}

		fun preferredMaxDurationForQualityDecreaseMs(@IntRange(from = 0) preferredMaxDurationForQualityDecreaseMs: Int): Builder {
			this.preferredMaxDurationForQualityDecreaseMs = preferredMaxDurationForQualityDecreaseMs
			return this
		}

		fun preferredMaxPlaybackRecoveryRetryCount(@IntRange(from = 0) preferredMaxPlaybackRecoveryRetryCount: Int): Builder {
			this.preferredMaxPlaybackRecoveryRetryCount = preferredMaxPlaybackRecoveryRetryCount
			return this
		}

		fun preferredMaxPlaybackSpeed(preferredMaxPlaybackSpeed: Float): Builder {
			this.preferredMaxPlaybackSpeed = preferredMaxPlaybackSpeed
			return this
		}

		fun preferredMinBitrate(preferredMinBitrate: Int): Builder {
			this.preferredMinBitrate = preferredMinBitrate
			return this
		}

		fun preferredMinBufferDurationMs(@IntRange(from = 0) preferredMinBufferDurationMs: Int): Builder {
			this.preferredMinBufferDurationMs = preferredMinBufferDurationMs
			return this
		}

		fun preferredMinDurationForQualityIncreaseMs(@IntRange(from = 0) preferredMinDurationForQualityIncreaseMs: Int): Builder {
			this.preferredMinDurationForQualityIncreaseMs = preferredMinDurationForQualityIncreaseMs
			return this
		}

		fun preferredMinDurationToRetainAfterDiscardMs(@IntRange(from = 0) preferredMinDurationToRetainAfterDiscardMs: Int): Builder {
			this.preferredMinDurationToRetainAfterDiscardMs = preferredMinDurationToRetainAfterDiscardMs
			return this
		}

		fun preferredMinLiveStartPosition(preferredMinLiveStartPosition: Long): Builder {
			this.preferredMinLiveStartPosition = preferredMinLiveStartPosition
			return this
		}

		/**
		 * -1 is the lowest value the annotation allows, but like the others it is only a lint
		 * hint.
		 */
		fun preferredMinLoadableRetryCount(@IntRange(from = -1) preferredMinLoadableRetryCount: Int): Builder {
			this.preferredMinLoadableRetryCount = preferredMinLoadableRetryCount
			return this
		}

		fun preferredMinPlaybackSpeed(preferredMinPlaybackSpeed: Float): Builder {
			this.preferredMinPlaybackSpeed = preferredMinPlaybackSpeed
			return this
		}

		fun preferredReadTimeoutMs(@IntRange(from = 0) preferredReadTimeoutMs: Int): Builder {
			this.preferredReadTimeoutMs = preferredReadTimeoutMs
			return this
		}

		fun preferredRetainBackBufferFromKeyframe(retainBackBufferFromKeyframe: Boolean): Builder {
			this.preferredRetainBackBufferFromKeyframe = retainBackBufferFromKeyframe
			return this
		}

		/**
		 * The method name drops the Ms suffix of the field it sets; the value is still in
		 * milliseconds.
		 */
		fun preferredSeekBackIncrement(preferredSeekBackIncrementMs: Long): Builder {
			this.preferredSeekBackIncrementMs = preferredSeekBackIncrementMs
			return this
		}

		fun preferredSeekForwardIncrement(preferredSeekForwardIncrementMs: Long): Builder {
			this.preferredSeekForwardIncrementMs = preferredSeekForwardIncrementMs
			return this
		}

		fun preferredTargetLiveOffsetIncrementOnRebufferMs(preferredTargetLiveOffsetIncrementOnRebufferMs: Long): Builder {
			this.preferredTargetLiveOffsetIncrementOnRebufferMs = preferredTargetLiveOffsetIncrementOnRebufferMs
			return this
		}

		/**
		 * The annotation on a Long parameter is again only a lint hint; nothing is checked at
		 * runtime.
		 */
		fun preferredTargetLiveOffsetMs(@IntRange(from = 0) preferredTargetLiveOffsetMs: Long): Builder {
			this.preferredTargetLiveOffsetMs = preferredTargetLiveOffsetMs
			return this
		}

		fun recoverablePlayerErrors(recoverablePlayerErrors: Array<String>): Builder {
			// An empty array is kept as is; otherwise only supported error codes are retained
			this.recoverablePlayerErrors =
					if (recoverablePlayerErrors.size == 0) {
						recoverablePlayerErrors
					} else {
						// The input's order and duplicates are kept. Passing
						// MEDIA_PLAYBACK_FAILURE_ERROR together with an unsupported code keeps
						// only the former. An array holding only unsupported codes becomes empty,
						// the same result as passing an empty array.
						recoverablePlayerErrors.filter { it in SUPPORTED_RECOVERABLE_PLAYER_ERRORS }.toTypedArray()
					}
			return this
		}

		/**
		 * Returns Unit, like handleAudioFocus; passing null clears the setting.
		 */
		fun remoteStopLivePlaybackOnPause(remoteStopLivePlaybackOnPause: Boolean?) {
			this.remoteStopLivePlaybackOnPause = remoteStopLivePlaybackOnPause
		}

		fun tunnelingMode(tunnelingMode: Boolean): Builder {
			this.tunnelingMode = tunnelingMode
			return this
		}
	}

}
