/*
 * Converts between React Native bridge maps and the player library's configuration, metadata and
 * event types. Inbound, playerBuilderFrom reads the JS player config into a PlayerBuilder and
 * hands it to updatePlayerBuilderFrom, which adds network stack, security checks, decoder,
 * playback properties, thumbnails and media metadata through the helpers below. composedPlayerFor
 * then wraps the built Player and may attach bookmark, heartbeat or stream-concurrency managers
 * chosen from the same config. Outbound, the to...JS functions flatten player state, errors,
 * statistics, timeline events and cue-point metadata into WritableMaps for JS events. The
 * functions keep no state of their own: composedPlayerFor writes into the heartbeat-manager map it
 * is given and reads the PlatformAuthorizer singleton. Missing optional keys mostly fall back to
 * fixed defaults, while required keys are enforced with requireNotNull or enum valueOf, both of
 * which throw.
 */
@file:JvmName("PlaybackConversionUtils")

package com.ixletor.playback

import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.util.Base64
import android.util.Log
import android.view.View
import androidx.collection.ArrayMap
import androidx.media3.common.MediaMetadata
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableMapKeySetIterator
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.util.ReactFindViewUtil
import com.ixletor.nextEpisodeDetailsFromMap
import com.ixletor.platformClientFrom
import com.ixletor.toErrorJS
import com.ixletor.playback.model.KeyFrameMetaData
import com.ixletor.util.ArrayUtil
import com.ixletor.util.MapUtil
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.bookmarks.BookmarksFactory
import com.ixletor.vstb7.bookmarks.BookmarksManager
import com.ixletor.vstb7.bookmarks.BookmarksService
import com.ixletor.vstb7.bookmarks.internal.model.SortByType
import com.ixletor.vstb7.bookmarks.internal.model.SortOrderType
import com.ixletor.vstb7.bookmarks.model.BookmarksCount
import com.ixletor.vstb7.bookmarks.model.BookmarksPutRecord
import com.ixletor.vstb7.bookmarks.model.BookmarksRecord
import com.ixletor.vstb7.bookmarks.model.Mode
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.HeartbeatFactory
import com.ixletor.vstb7.heartbeat.HeartbeatManager
import com.ixletor.vstb7.heartbeat.internal.live.model.ProgramInfo
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.heartbeat.model.OverflowMode
import com.ixletor.vstb7.heartbeat.internal.defaultLogger as heartbeatLogger
import com.ixletor.vstb7.pal.model.PALConfiguration
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.player.AudioTrackRole
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ad.mediatailor.configuration.AvailSuppressionMode
import com.ixletor.vstb7.player.ad.mediatailor.configuration.OverlayAvailsMode
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.BlackoutAction
import com.ixletor.vstb7.player.event.BlackoutMetadata
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.BufferedRange
import com.ixletor.vstb7.player.info.playback.DecoderInfo
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.VideoResolution
import com.ixletor.vstb7.player.internal.exo.metadata.toMediaMetadataCompact
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.LiveStreamMonitorConfiguration
import com.ixletor.vstb7.player.model.MediaType as PlayerMediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig
import com.ixletor.vstb7.player.promo.Promo
import com.ixletor.vstb7.player.triton.model.AdCuePointMetadata
import com.ixletor.vstb7.player.triton.model.SweeperCuePointMetadata
import com.ixletor.vstb7.player.triton.model.TrackCuePointMetadata
import com.ixletor.vstb7.shorts.internal.model.ImageProvider
import com.ixletor.vstb7.shorts.model.Action as ShortsAction
import com.ixletor.vstb7.shorts.model.PlaybackState as ShortsPlaybackState
import com.ixletor.vstb7.streamconcurrency.StreamConcurrencyFactory
import com.ixletor.vstb7.streamconcurrency.StreamConcurrencyManager
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.Locale

/**
 * The string constants below form the contract with the JS side: each is looked up in, or written
 * to, a bridge map, so renaming a value here without changing the JS caller makes that field read
 * as absent. Some values repeat on purpose, e.g. both platform-client keys are platformClient,
 * because they are read from different nested maps.
 */
const val PLAYER_CATALOG_TYPE = "catalogType"
const val PLAYER_EVENT_RATE_CHANGE = "playerRateDidChange"
const val PLAYER_PRIMARY_CONTENT_ID = "primaryContentId"
const val PLAYER_ARG_FRIENDLY_OBSTRUCTIONS = "friendlyObstructions"
const val PLAYER_PARAMS = "playerParams"
const val PLAYER_ARG_ENABLE_HEARTBEAT = "enableHeartbeatService"
const val PLAYER_ARG_HEARTBEAT_CONFIG = "heartbeatConfig"
const val PLAYER_ARG_STREAM_CONCURRENCY_CONFIG = "streamConcurrencyConfig"
const val PLAYER_ARG_MEDIA_URL = "mediaURL"
const val PLAYER_ARG_MEDIA_ID = "contentID"
const val AUDIO_PLAYER_PROPERTIES = "audioPlayerProperties"
const val PLAYER_ARG_MEDIA_TYPE = "mediaType"
const val PRE_ROLL_AD_LOAD_TIME_MS = "preRollAdLoadTimeMs"
const val SSAI_STREAM_URL_FETCH_TIME_MS = "ssaiStreamUrlFetchTimeMs"
const val STREAM_CONCURRENCY_MAX_ALLOWED_FAILURES = "streamConcurrencyMaxAllowedFailures"
const val LICENSE_LOAD_TIME_MS = "licenseLoadTimeMs"
const val PLAYER_NOTIFICATION_CHANNEL_ID = "playerNotificationChannelId"
const val PLAYER_NOTIFICATION_ID = "playerNotificationId"
const val PENDING_INTENT = "pendingIntent"
const val SHOW_NEXT_ACTION = "showNextAction"
const val SHOW_PREVIOUS_ACTION = "showPreviousAction"
const val SHOW_FAST_FORWARD_ACTION = "showFastForwardAction"
const val SHOW_REWIND_ACTION = "showRewindAction"
const val SHOW_STOP_ACTION = "showStopAction"
const val SHOW_FAST_FORWARD_ACTION_IN_COMPACT_VIEW = "showFastForwardActionInCompactView"
const val SHOW_REWIND_ACTION_IN_COMPACT_VIEW = "showRewindActionInCompactView"
const val SHOW_STOP_ACTION_FOR_LIVE = "showStopActionForLive"
const val SHOW_PLAY_PAUSE_ACTIONS = "showPlayPauseActions"
const val SHOW_PLAY_PAUSE_ACTIONS_LIVE = "showPlayPauseActionsLive"
const val SHOW_POST_EVENT_SLATE_TIME_MS = "showPostEventSlateTimeMs"
const val STOP_PLAYER_ON_STREAM_TIMELINE_EVENT = "stopPlayerOnStreamTimelineEvent"
const val IMA_DAI_STREAM_LOAD_TIMEOUT_MS = "imaDAIStreamURLLoadTimeoutMs"
const val IMA_FALLBACK_MODE = "imaFallbackMode"
const val PREFERRED_SUBTITLE_LANGUAGE = "preferredSubtitleLanguage"
const val PREFERRED_AUDIO_LANGUAGE = "preferredAudioLanguage"
const val MEDIA_ID = "mediaId"
const val REPEAT_PLAYBACK_ON_STREAM_END = "repeatPlaybackOnStreamEnd"
const val REPEATING_MODE = "reportingMode"
const val PLAYER_ID = "playerID"
const val PLAYER_STREAM_CONCURRENCY_KEY_ENDPOINT = "streamConcurrencyServiceEndpoint"
const val PLAYER_HEARTBEAT_KEY_IS_PROGRAM_BLACKOUT = "isPgmBlackout"
const val PLAYER_HEARTBEAT_KEY_PROGRAM_END_TIME = "pgmEndTime"
const val PLAYER_HEARTBEAT_KEY_PROGRAM_START_TIME = "pgmStartTime"
const val PLAYER_HEARTBEAT_KEY_PROGRAM_CUSTOM = "custom"
const val PLAYER_HEARTBEAT_KEY_PROGRAM_ID = "pgmId"
const val PLAYER_HEARTBEAT_KEY_LIVE_360_END_TIME = "live360EndTime"
const val PLAYER_HEARTBEAT_KEY_LIVE_360_START_TIME = "live360StartTime"
const val PLAYER_HEARTBEAT_TOKEN = "heartbeatToken"
const val PLAYER_TRACK_VIEWERS_COUNT = "trackViewersCount"
const val PLAYER_ARG_MEDIA_METADATA = "mediaMetadata"
/**
 * toMediaMetadata puts this prefix in front of each incoming key before matching, so JS sends
 * short names: a key of TITLE becomes android.media.metadata.TITLE and matches
 * MEDIA_METADATA_TITLE below.
 */
const val PLAYER_MEDIA_METADATA_PREFIX = "android.media.metadata."
const val MEDIA_METADATA_TITLE = "android.media.metadata.TITLE"
const val MEDIA_METADATA_DISPLAY_TITLE = "android.media.metadata.DISPLAY_TITLE"
const val MEDIA_METADATA_DISPLAY_DESCRIPTION = "android.media.metadata.DISPLAY_DESCRIPTION"
const val MEDIA_METADATA_ARTIST = "android.media.metadata.ARTIST"
const val MEDIA_METADATA_TRACK_NUMBER = "android.media.metadata.TRACK_NUMBER"
const val MEDIA_METADATA_COMPOSER = "android.media.metadata.COMPOSER"
const val MEDIA_METADATA_DISC_NUMBER = "android.media.metadata.DISC_NUMBER"
const val MEDIA_METADATA_COMPILATION = "android.media.metadata.COMPILATION"
const val MEDIA_METADATA_ART_URI = "android.media.metadata.ART_URI"
const val MEDIA_METADATA_GENRE = "android.media.metadata.GENRE"
const val MEDIA_METADATA_ALBUM_ARTIST = "android.media.metadata.ALBUM_ARTIST"
const val MEDIA_METADATA_DISPLAY_SUBTITLE = "android.media.metadata.DISPLAY_SUBTITLE"
const val MEDIA_METADATA_DATE = "android.media.metadata.DATE"
const val MEDIA_METADATA_WRITER = "android.media.metadata.WRITER"
const val MEDIA_METADATA_DURATION = "android.media.metadata.DURATION"
const val MEDIA_METADATA_YEAR = "android.media.metadata.YEAR"
const val PLAYER_HEARTBEAT_MULTISTREAM_MODE = "multiStreamMode"
const val PLAYER_HEARTBEAT_KEY_ENDPOINT = "heartbeatServiceEndpoint"
const val PLAYER_HEARTBEAT_KEY_PLATFORM_CLIENT = "platformClient"
const val PLAYER_HEARTBEAT_KEY_SYNC_INTERVAL_MS = "heartbeatSyncIntervalMs"
const val PLAYER_STREAM_CONCURRENCY_KEY_PLATFORM_CLIENT = "platformClient"
const val PLAYER_STREAM_CONCURRENCY_KEY_SYNC_INTERVAL_MS = "streamConcurrencySyncIntervalMs"
const val PLAYER_STREAM_CONCURRENCY_KEY_HEARTBEAT_TOKEN = "heartbeatToken"
const val PLAYER_HEARTBEAT_LIVE_EVENT_TYPE = "liveEventType"
const val PLAYER_HEARTBEAT_OVERFLOW_MODE = "overflowMode"
const val PLAYBACK_RATE = "rate"
const val MODE = "mode"
const val VALUE = "value"
const val CONTENT_ID = "id"
const val CONTENT_TITLE = "title"
const val CONTENT_SUBTITLE = "subtitle"
const val CONTENT_URI = "iconUri"
const val CONTENT_URL = "contentURL"
const val CONTENT_BITMAP = "iconBitmap"
const val RECORD_BOOKMARK = "recordBookmark"
const val RESERVE_STREAM_ON_PLAYER_LOAD = "reserveStreamOnPlayerLoad"
const val HEARTBEAT_MAX_ALLOWED_FAILURES = "heartbeatMaxAllowedFailures"
const val PLAYER_ARG_LOAD_MEDIA_TIME_OUT = "loadMediaTimeout"
const val PLAYER_LIVE_START_TIME = "liveStartTime"
const val PLAYER_LIVE_END_TIME = "liveEndTime"
const val PLAYER_HEARTBEAT_HEADERS = "heartbeatHeaders"
const val HANDLE_AUDIO_FOCUS = "handleAudioFocus"
const val PLAYER_ARG_CUSTOM_METADATA = "customMetadata"
const val PLAYER_ARG_IS_TRITON_AUDIO_STREAM = "isTritonAudioStream"
const val PLAYER_ARG_MEDIA_TAILOR_SESSION_URL = "mediaTailorSessionURL"
const val MEDIA_TAILOR_SESSION_CONFIGURATION = "mtSessionConfiguration"
const val PLAYER_ARG_DRM_LICENSE_REFRESH_TOKEN = "drmLicenseRefreshToken"
const val SHOULD_CLEANUP_PREVIOUS_PLAYERS = "shouldCleanupPreviousPlayers"
const val CLOSED_CAPTION = "CLOSED CAPTION"
const val TEXT_TRACK = "TEXT"
const val PLAYER_ARG_VIDEO_ID = "videoID"
const val PLAYER_ARG_VIDEO_WIDTH = "videoWidth"
const val PLAYER_ARG_VIDEO_HEIGHT = "videoHeight"
const val PLAYER_ARG_DELIVERY_TYPE = "deliveryType"
const val PLAYER_ARG_DRM_TYPE = "drmType"
const val PLAYER_ARG_DRM_LICENSE_URL = "drmLicenseURL"
const val PLAYER_ARG_MEDIA_NAME = "mediaName"
const val PLAYER_ARG_DOWNLOAD_ID = "downloadID"
const val PLAYER_ARG_CONTENT_SOURCE_ID = "contentSourceID"
const val PLAYER_ARG_SSAI_ENABLED_KEY = "isSSAIEnabled"
const val PLAYER_ARG_SBM_URL = "sbmUrl"
const val PLAYER_ARG_SBM_CONNECTION_RETRIES = "sidebandMetadataConnectionRetries"
const val PLAYER_ARG_SRC_RETRY_DELAY_FACTOR = "sidebandMetadataConnectionRetryDelayFactorMs"
const val PLAYER_ARG_PROMO_METADATA = "promos"
const val PLAYER_ARG_PAL_CONFIGURATION = "palConfiguration"
const val PLAYER_ARG_WILL_AD_AUTO_PLAY = "willAdAutoPlay"
const val PLAYER_ARG_WILL_AD_PLAY_MUTED = "willAdPlayMuted"
const val PLAYER_ARG_CONTINUOUS_PLAYBACK = "continuousPlayback"
const val PLAYER_ARG_ICONS_SUPPORTED = "iconsSupported"
const val PLAYER_ARG_NONCE_LENGTH_LIMIT = "nonceLengthLimit"
const val PLAYER_ARG_OMID_PARTNER_NAME = "omidPartnerName"
const val PLAYER_ARG_OMID_PARTNER_VERSION = "omidPartnerVersion"
const val PLAYER_ARG_PLAYER_TYPE = "playerType"
const val PLAYER_ARG_PLAYER_VERSION = "playerVersion"
const val PLAYER_ARG_PPID = "ppid"
const val PLAYER_ARG_LANGUAGE_TAG = "languageTag"
const val PLAYER_ARG_OMID_VERSION = "omidVersion"
const val PLAYER_AD_PARAMS = "adsParams"
const val PLAYER_ARG_AD_TAG_PARAMETERS = "adTagParameters"
const val PLAYER_ARG_AD_TYPE = "adType"
const val AD_SIGNALLING = "adSignaling"
const val PLAYER_ARG_VMAP_URL = "vmapURL"
const val PLAYER_ARG_AD_URL = "adTagUrl"
const val PLAYER_KEY_FRAME = "keyframe"
const val PLAYER_THUMBNAIL_PREFETCH = "isPrefetchRequired"
const val PLAYER_THUMBNAIL_MAX_CONCURRENT_DOWNLOADS = "maxConcurrentThumbnailDownloads"
const val PLAYER_THUMBNAIL_EXTENDED_CONFIG = "thumbnailExtendedConfig"
const val PLAYER_THUMBNAIL_DELETE_ON_EXIT = "shouldDeleteFromDiskOnExit"
const val KEY_FRAME_NAME = "name"
const val KEY_FRAME_COLUMNS = "columns"
const val KEY_FRAME_ROWS = "rows"
const val KEY_FRAME_WIDTH = "width"
const val KEY_FRAME_HEIGHT = "height"
const val KEY_FRAME_FREQUENCY = "frequency"
const val PLAYER_BOOKMARK_KEY_ENDPOINT = "bookmarkServiceEndpoint"
const val PLAYER_BOOKMARK_KEY_SYNC_INTERVAL_MS = "bookmarkSyncIntervalMs"
const val PLAYER_BOOKMARK_KEY_DELETE_THRESHOLD = "bookmarkDeleteThreshold"
const val PLAYER_BOOKMARK_KEY_THRESHOLD_PLAYBACK_POSITION_MS = "thresholdPlaybackPositionMs"
const val PLAYER_BOOKMARK_KEY_ASSET_ID = "bookmarkAssetID"
const val PLAYER_BOOKMARK_KEY_SEASON_ID = "seasonId"
const val PLAYER_BOOKMARK_KEY_EPISODE_ID = "episodeId"
const val PLAYER_BOOKMARK_KEY_MUSIC_ID = "musicId"
const val PLAYER_BOOKMARK_KEY_SEASON_NUMBER = "seasonNumber"
const val PLAYER_BOOKMARK_KEY_EPISODE_NUMBER = "episodeNumber"
const val PLAYER_BOOKMARK_KEY_CONTENT_TYPE = "contentType"
const val PLAYER_BOOKMARK_KEY_MODE = "mode"
const val PLAYER_CONTENT_ID = "contentId"
const val PLAYER_ORIGIN_PARAMS = "originParams"
const val PLAYER_MANIFEST_PARAMS = "manifestParams"
const val PLAYER_ARG_BOOKMARK_CONFIG = "bookmarkConfig"
const val PREFERRED_DRM_LICENSE_RETRY_COUNT = "preferredDrmLicenseRetryCount"
const val PLAYER_ARG_PLAY_BACK_PROPERTIES = "playbackProperties"
const val SECURITY_CONFIG = "securityConfig"
const val ADDITIONAL_SECURITY_CHECKS = "additionalSecurityChecksAndroid"
const val ALLOW_PLAYBACK_ON_INSECURE_DEVICE = "allowPlaybackOnInsecureDevice"
const val PLAYER_ARG_NETWORK_STACK = "networkStack"
const val DECODER_CONFIGURATION = "decoderConfiguration"
const val REMOTE_STOP_LIVE_PLAYBACK_ON_PAUSE = "remoteStopLivePlaybackOnPause"
const val ENABLE_DECODER_FALLBACK = "enableDecoderFallback"
const val RELEASE_DECODER_BACKGROUND = "releaseDecoderOnBackground"
const val LOW_END = "LOW_END"
const val MID_RANGE = "MID_RANGE"
const val HIGH_END = "HIGH_END"
const val PLAYER_EVENT_BANNER_VIEW_DID_PRESENT_AD = "bannerViewDidPresentAd"
const val PLAYER_EVENT_BANNER_VIEW_DID_CLICK = "bannerViewDidClick"
const val PLAYER_EVENT_BANNER_VIEW_FAILED = "bannerViewFailed"
const val AD_OVERLAY_UI_SCOPES_ID = "id"
const val AD_OVERLAY_UI_SCOPES_OBSTRUCTION_ID = "obstructionID"
const val AD_OVERLAY_UI_SCOPES_OBSTRUCTION_TYPE = "type"
const val AD_OVERLAY_UI_SCOPES_PURPOSE = "purpose"
const val SET_IMA_AD_UI_ELEMENT_OPTION = "imaAdUiOption"
const val PLAYER_ARG_ASSET_KEY = "assetKey"
const val NET_INFO_OBSERVED_BANDWIDTH = "observedBandwidth"
const val NET_INFO_OBSERVED_BANDWIDTH_ESTIMATE = "bandwidthEstimate"
const val NET_INFO_BYTES_LOADED = "bytesLoaded"
const val NET_INFO_DATA_SPEC = "dataSpec"
const val NET_INFO_DATA_TYPE = "dataType"
const val NET_INFO_ELAPSED_REAL_TIME_MS = "elapsedRealtimeMs"
const val NET_INFO_FORMAT_BITRATE = "formatBitrate"
const val NET_INFO_FORMAT_ID = "formatId"
const val NET_INFO_FORMAT_AVERAGE_BITRATE = "formatAverageBitrate"
const val NET_INFO_FORMAT_INFORMATION = "formatInformation"
const val NET_INFO_PEAK_BITRATE = "formatPeakBitrate"
const val NET_INFO_LOAD_DURATION_MS = "loadDurationMs"
const val NET_INFO_MEDIA_START_TIME_MS = "mediaStartTimeMs"
const val NET_INFO_TRACK_TYPE = "trackType"
const val STREAM_INFO_BUFFERED_RANGE = "bufferedRange"
const val BUFFER_INFO_DURATION = "duration"
const val BUFFER_INFO_START_TIME = "startTime"
const val DECODER_INFO_CODEC_NAME = "codecName"
const val DECODER_INFO_CODEC_TYPE = "codecType"
const val STREAM_INFO_START_UP_TIME = "startupTime"
const val VIDEO_RESOLUTION_HEIGHT = "height"
const val VIDEO_RESOLUTION_WIDTH = "width"
const val STREAM_INFO_VIDEO_RESOLUTION = "videoResolution"
const val STREAM_INFO_AUDIO_DECODER_INFO = "audioDecoderInfo"
const val STREAM_INFO_VIDEO_DECODER_INFO = "videoDecoderInfo"
const val STREAM_INFO_DECODED_FRAME_RATE = "decodedFrameRate"
const val STREAM_INFO_DISPLAYED_FRAME_RATE = "displayedFrameRate"
const val STREAM_INFO_DROPPED_DECODED_FRAME_COUNT = "droppedDecodedFrameCount"
const val STREAM_INFO_DROPPED_DISPLAYABLE_FRAME_COUNT = "droppedDisplayableFrameCount"
const val STREAM_INFO_VIDEO_FRAME_PROCESSING_OFFSET_AVERAGE = "videoFrameProcessingOffsetAverage"
const val STREAM_INFO_DROPPED_TO_KEY_FRAME_COUNT = "droppedToKeyframeCount"
const val STREAM_INFO_TOTAL_PLAY_TIME_MS = "totalPlayTimeMs"
const val STREAM_INFO_PROGRAM_WATCHED_DURATION_MS = "programWatchedDurationMs"
const val STREAM_INFO_TOTAL_PAUSED_TIME_MS = "totalPausedTimeMs"
const val STREAM_INFO_NUMBER_OF_STALLS = "numberOfStalls"
const val STREAM_INFO_STALL_RATE = "stallRate"
const val STREAM_INFO_TOTAL_STALL_TIME_MS = "totalStallTime"
const val STREAM_INFO_STALL_WAIT_RATIO = "stallWaitRatio"
const val STREAM_INFO_TIME_WEIGHTED_INDICATED_BITRATE = "timeWeightedIBR"
const val OVERLAY_AVAILS = "overlayAvails"
const val AVAIL_SUPPRESSION = "availSuppression"
/**
 * Private keys for maps built in this file and sent to JS. toAdCuepoints and toAdCuepointsInfoJs
 * use the same keys in both directions, so an ad cue-point map read from JS is written back out
 * with the same shape.
 */
private const val PE_PLAYBACK_ERROR_STATUS_SUCCESS = "Success"
private const val PE_PLAYBACK_ERROR_STATUS_FAILURE = "Failure"
private const val PE_PLAYBACK_RECOVERY_ERROR = "error"
private const val PE_PLAYBACK_STATUS = "recoveryStatus"
private const val PE_PLAYBACK_RECOVERY_CURRENT_RETRY_ATTEMPT = "currentRetryAttempt"
private const val PE_PLAYBACK_RECOVERY_TOTAL_RETRY_ATTEMPTS = "totalRetryAttempts"
private const val PE_PLAYBACK_RECOVERY_RECOVERED_DURATION = "recoveryAttemptsDurationMs"
private const val PE_PLAYBACK_RECOVERY_REPORTING_EVENT_PAYLOAD = "reportingEventPayload"
private const val PE_AD_EVENT_TITLE = "adTitle"
private const val PE_AD_EVENT_DURATION_MS = "adDurationMs"
private const val PE_AD_EVENT_ID = "adID"
private const val PE_AD_EVENT_AD_TYPE = "adType"
private const val PE_AD_EVENT_VAST_INLINE = "vastInline"
private const val PE_AD_EVENT_VAST_REMOTE = "vastRemote"
private const val PE_SWEEPER_TITLE = "sweeperTitle"
private const val PE_SWEEPER_DURATION_MS = "sweeperDurationMs"
private const val PE_SWEEPER_ID = "sweeperID"
private const val PE_SWEEPER_TYPE = "sweeperType"
private const val PE_TRACK_ALBUM_NAME = "trackAlbumName"
private const val PE_TRACK_ALBUM_PUBLISHER = "trackAlbumPublisher"
private const val PE_TRACK_ALBUM_YEAR = "trackAlbumYear"
private const val PE_TRACK_ARTIST_NAME = "trackArtistName"
private const val PE_TRACK_COVER_URL = "trackCoverURL"
private const val PE_TRACK_DISPLAY_DURATION_MS = "trackDisplayDurationMs"
private const val PE_TRACK_DISPLAY_TITLE = "trackDisplayTitle"
private const val PE_TRACK_ID = "trackID"
private const val IMA_CUE_POINT = "cuePoint"

/**
 * Maps a JS suggested-action string to Action by exact, case-sensitive match; any other value,
 * including a differently cased one such as StartPlayback, becomes Action.NONE instead of failing.
 */
fun toAction(suggestedAction: String): Action {
    return when (suggestedAction) {
        "startPlayback" -> Action.START_PLAYBACK
        "stopPlayback" -> Action.STOP_PLAYBACK
        else -> Action.NONE
    }
}

/**
 * Null in gives null out. The when is an expression over an enum, so it must cover every
 * ShortsAction constant; adding a constant stops this from compiling until a JS string is chosen
 * for it.
 */
fun toAction(action: ShortsAction?): String? {
    if (action == null) return null
    return when (action) {
        ShortsAction.EXPLORE_MORE -> "explore_more"
        ShortsAction.EXPLORE_PLANS -> "explore_plans"
    }
}

/**
 * Builds a media3 MediaMetadata from a JS map whose values are strings. Each key gets
 * PLAYER_MEDIA_METADATA_PREFIX in front and is compared with the MEDIA_METADATA_* constants; keys
 * matching none are ignored, so a misspelled key drops that field with no error. Numeric fields
 * arrive as text and are parsed here.
 */
fun toMediaMetadata(readableMap: ReadableMap): MediaMetadata {
    val metaDataBuilder = MediaMetadata.Builder()
    val iterator = readableMap.keySetIterator()
    while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        val value = "${PLAYER_MEDIA_METADATA_PREFIX}$key"
        when (value) {
            // Duration is handled before the blank check below and then leaves this loop pass with
            // continue, so it never reaches the second when. Example: {DURATION: "90000"} sets a
            // duration of 90000 ms, while a blank or null value leaves the duration unset.
            MEDIA_METADATA_DURATION -> {
                // Milliseconds
                if (readableMap.getString(key).isNullOrBlank().not() &&
                    readableMap.getString(key).isNullOrEmpty().not()
                ) {
                    // toLong parses a decimal integer string, so JS has to send whole milliseconds
                    // such as 90000.
                    metaDataBuilder.setDurationMs(readableMap.getString(key)?.toLong())
                }
                continue
            }
        }
        // Every other field is set only when its text is non-null and not whitespace-only, so an
        // empty title from JS leaves the title unset rather than setting an empty one.
        val mediaMetaEntryValue = readableMap.getString(key)
        if (mediaMetaEntryValue?.trim()?.isNotEmpty() == true) {
            when (value) {
                MEDIA_METADATA_TITLE ->
                    metaDataBuilder.setTitle(
                        readableMap.getString(key)
                    )

                MEDIA_METADATA_DISPLAY_TITLE ->
                    metaDataBuilder.setDisplayTitle(
                        readableMap.getString(key)
                    )

                MEDIA_METADATA_DISPLAY_DESCRIPTION ->
                    metaDataBuilder.setDescription(
                        readableMap.getString(key)
                    )

                MEDIA_METADATA_ARTIST ->
                    metaDataBuilder.setArtist(
                        readableMap.getString(key)
                    )

                // Track number, disc number, release day and release year are parsed with toInt,
                // so these strings must hold plain integers such as 3; the let only guards against
                // null.
                MEDIA_METADATA_TRACK_NUMBER ->
                    readableMap.getString(key)?.let {
                        metaDataBuilder.setTrackNumber(it.toInt())
                    }

                MEDIA_METADATA_COMPOSER ->
                    metaDataBuilder.setComposer(
                        readableMap.getString(key)
                    )

                MEDIA_METADATA_DISC_NUMBER ->
                    readableMap.getString(key)?.let {
                        metaDataBuilder.setDiscNumber(it.toInt())
                    }

                MEDIA_METADATA_COMPILATION ->
                    metaDataBuilder.setCompilation(
                        readableMap.getString(key)
                    )

                // Uri.parse wraps the string as given; it does not check that the artwork address
                // is reachable.
                MEDIA_METADATA_ART_URI ->
                    metaDataBuilder.setArtworkUri(
                        Uri.parse(
                            readableMap.getString(key)
                        )
                    )

                MEDIA_METADATA_GENRE ->
                    metaDataBuilder.setGenre(
                        readableMap.getString(key)
                    )

                MEDIA_METADATA_ALBUM_ARTIST ->
                    metaDataBuilder.setAlbumArtist(
                        readableMap.getString(key)
                    )

                MEDIA_METADATA_DISPLAY_SUBTITLE ->
                    metaDataBuilder.setSubtitle(
                        readableMap.getString(key)
                    )

                // The DATE key feeds setReleaseDay as an integer, so JS sends a day number here
                // rather than a full date string.
                MEDIA_METADATA_DATE ->
                    readableMap.getString(key)?.let {
                        metaDataBuilder.setReleaseDay(it.toInt())
                    }

                MEDIA_METADATA_YEAR ->
                    readableMap.getString(key)?.let {
                        metaDataBuilder.setReleaseYear(it.toInt())
                    }

                MEDIA_METADATA_WRITER ->
                    metaDataBuilder.setWriter(
                        readableMap.getString(key)
                    )
            }
        }
    }
    return metaDataBuilder.build()
}

/**
 * Turns a MediaMetadata into a flat map for JS by first converting it with toMediaMetadataCompact
 * and reading MediaMetadataCompat keys, so the JS field names follow that compat key set rather
 * than the media3 getters. String fields absent from the compat object are written as null.
 */
fun toMediaMetadataInfoJs(mediaMetadata: MediaMetadata): WritableMap {
    val metaDataMap = Arguments.createMap()
    val customMetadata = mediaMetadata.toMediaMetadataCompact()
    metaDataMap.putString(
        "DISPLAY_TITLE",
        customMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
    )
    metaDataMap.putString(
        "DISPLAY_SUBTITLE",
        customMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
    )
    metaDataMap.putString(
        "TITLE",
        customMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
    )
    metaDataMap.putString(
        "ARTIST",
        customMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
    )
    // MediaMetadataCompat.getLong returns 0 for a missing key, so an unknown duration reaches JS
    // as 0 rather than null; the Long is widened to a double because bridge maps have no long
    // type.
    metaDataMap.putDouble(
        "DURATION",
        customMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toDouble()
    )
    metaDataMap.putString(
        "ALBUM",
        customMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
    )
    metaDataMap.putString(
        "AUTHOR",
        customMetadata.getString(MediaMetadataCompat.METADATA_KEY_AUTHOR)
    )
    // Bitmaps are sent inline as Base64 PNG text through convertBitmapToBase64. A missing bitmap
    // still produces the encoding of zero bytes, not null, so JS receives a string even when no
    // artwork exists.
    metaDataMap.putString(
        "ART",
        convertBitmapToBase64(customMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART))
    )
    metaDataMap.putString(
        "ART_URI",
        customMetadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)
    )
    metaDataMap.putString(
        "ALBUM_ART",
        convertBitmapToBase64(customMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))
    )
    metaDataMap.putString(
        "ALBUM_ART_URI",
        customMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
    )
    metaDataMap.putString(
        "DISPLAY_ICON",
        convertBitmapToBase64(customMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON))
    )
    metaDataMap.putString(
        "DISPLAY_ICON_URI",
        customMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)
    )
    metaDataMap.putString(
        "MEDIA_ID",
        customMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
    )
    metaDataMap.putString(
        "MEDIA_URI",
        customMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
    )
    return metaDataMap
}

/**
 * Sets media metadata only when the config carries a non-null mediaMetadata map; otherwise the
 * builder is left untouched. updatePlayerBuilderFrom calls this as its last step.
 */
fun addMediaMetadata(
    playerConfigJS: ReadableMap,
    playerBuilder: PlayerBuilder
) {
    playerConfigJS.getMap(PLAYER_ARG_MEDIA_METADATA)?.also {
        playerBuilder.mediaMetadata(toMediaMetadata(it))
    }
}

/**
 * Reads the same bookmarkConfig fields as composedPlayerFor, but instead of handing
 * BookmarksFactory the PlatformAuthorizer it supplies its own BookmarksService whose writes are
 * forwarded to JS as putBookmark and deleteBookmark events tagged with playerID. When
 * bookmarkConfig is null nothing is created. The manager returned by the factory is not stored
 * here.
 */
fun bookmarkForRpc(
    playerConfigJS: ReadableMap,
    reactContext: ReactApplicationContext,
    player: ComposablePlayer,
    playerID: Int
) {

    playerConfigJS.getMap(PLAYER_ARG_BOOKMARK_CONFIG)?.also { bookmarkConfig ->
        val endpoint: String = requireNotNull(bookmarkConfig.getString(PLAYER_BOOKMARK_KEY_ENDPOINT)) {
            "Invalid bookmark endpoint"
        }
        val bookMarkAssetId: String =
            requireNotNull((bookmarkConfig.getString(PLAYER_BOOKMARK_KEY_ASSET_ID))) {
                "Invalid bookmark Asset ID"
            }
        // getLongValue returns the default when the value is not a number, so the sync interval
        // falls back to 10 * 1000 = 10000 ms.
        val syncIntervalMs: Long = getLongValue(bookmarkConfig, PLAYER_BOOKMARK_KEY_SYNC_INTERVAL_MS, 10 * 1000L)
        // A threshold outside 0..1 is replaced by 1F: 1.5 or -0.2 become 1.0, while 0.9 is kept.
        // The bounds themselves, 0 and 1, pass unchanged.
        var deleteThreshold: Float = bookmarkConfig.getDouble(PLAYER_BOOKMARK_KEY_DELETE_THRESHOLD).toFloat()
        if (deleteThreshold < 0 || deleteThreshold > 1) {
            // Setting to the default value
            deleteThreshold = 1F
        }
        // Stays null unless the key exists and holds a number, so a position sent as text is
        // ignored rather than parsed.
        val thresholdPlaybackPositionMs : Long? = getThresholdPlaybackPosition(bookmarkConfig)
        val seasonId = bookmarkConfig.getString(PLAYER_BOOKMARK_KEY_SEASON_ID)
        val episodeId = bookmarkConfig.getString(PLAYER_BOOKMARK_KEY_EPISODE_ID)
        // Season and episode numbers are optional; hasKey keeps them null when absent instead of
        // letting them default to 0.
        val seasonNumInt: Int? = if (bookmarkConfig.hasKey(PLAYER_BOOKMARK_KEY_SEASON_NUMBER)
        ) bookmarkConfig.getInt(PLAYER_BOOKMARK_KEY_SEASON_NUMBER) else null
        val episodeNumInt: Int? = if (bookmarkConfig.hasKey(PLAYER_BOOKMARK_KEY_EPISODE_NUMBER)
        ) bookmarkConfig.getInt(PLAYER_BOOKMARK_KEY_EPISODE_NUMBER) else null
        // Mode text is matched case-insensitively by getModeFrom and any unknown text becomes
        // EPISODE; only an absent key or a null value leaves the mode null.
        val modeString: Mode? = if (bookmarkConfig.hasKey(PLAYER_BOOKMARK_KEY_MODE)
        ) bookmarkConfig.getString(PLAYER_BOOKMARK_KEY_MODE)?.let { getModeFrom(it) } else null
        val musicId = bookmarkConfig.getString(PLAYER_BOOKMARK_KEY_MUSIC_ID)
        val bookmarkConfiguration = BookmarksManager.BookmarksConfiguration(
            assetID = bookMarkAssetId,
            bookmarksEndPointURL = endpoint,
            bookmarkSyncIntervalMs = syncIntervalMs,
            bookmarkDeleteThreshold = deleteThreshold,
            bookmarkDeleteThresholdPositionMs = thresholdPlaybackPositionMs,
            seasonId = seasonId,
            episodeId = episodeId,
            seasonNumber = seasonNumInt,
            episodeNumber = episodeNumInt,
            musicId = musicId,
            mode = modeString,
            contentType = getContentType(bookmarkConfig)
        )
        // Create BookmarkManger To Post Bookmark
        BookmarksFactory.createBookmarksManager(
            player,
            bookmarkConfiguration,
            object: BookmarksService {

                override suspend fun getBookmarks(
                    offset: Int ,
                    limit: Int ,
                    sortBy: SortByType ,
                    sortOrder: SortOrderType ,
                ): Result<List<BookmarksRecord> , Error> {
                    TODO("Not yet implemented")
                }

                // Calls no remote service: packs the arguments into a map under putBookmark, emits
                // it to JS as an event and reports success at once, so the manager sees success
                // whether or not JS goes on to store the bookmark.
                override suspend fun putBookmark(itemId :String ,
                                                 offset :Long ,
                                                 seasonId :String? ,
                                                 episodeId :String? ,
                                                 seasonNumber :Int? ,
                                                 episodeNumber :Int? ,
                                                 musicId :String? ,
                                                 mode :Mode? ,
                                                 contentType :String? ): Result<Unit , Error> {
                    var putBookmarkData = Arguments.createMap()
                    putBookmarkData.putString("itemId", itemId)
                    // offset is a Long but bridge maps carry doubles; whole-millisecond positions
                    // stay exact up to 2^53.
                    putBookmarkData.putDouble("offset", offset.toDouble())
                    putBookmarkData.putString("seasonId", seasonId)
                    putBookmarkData.putString("episodeId", episodeId)
                    putBookmarkData.putString("musicId", musicId)
                    // mode.toString() on a null Mode yields the text null, so JS receives that
                    // string instead of a missing field; seasonNumber, episodeNumber and
                    // contentType, by contrast, are left out of the map when null.
                    putBookmarkData.putString("mode", mode.toString())
                    seasonNumber?.let {
                        putBookmarkData.putInt("seasonNumber", it) }
                    episodeNumber?.let {
                        putBookmarkData.putInt("episodeNumber", it) }
                    contentType?.let {
                        putBookmarkData.putString("contentType", it) }
                    val putBookmarkMap = Arguments.createMap()
                    putBookmarkMap.putMap("putBookmark", putBookmarkData)
                    // sendEvent adds playerID to the payload so JS can route the event to the
                    // matching player instance; a null context drops the event silently.
                    reactContext.sendEvent(
                        eventName = "putBookmark" ,
                        params = putBookmarkMap ,
                        playerID = playerID
                    )
                    return Result.Success(Unit)
                }

                override suspend fun deleteBookmark(
                    itemId: String,
                    episodeId: String?,
                    mode: Mode?,
                ): Result<Unit , Error> {
                    // Deletion follows the same event pattern under deleteBookmark, with the same
                    // text handling of a null mode, and also returns success without waiting for
                    // JS.
                    var deleteData = Arguments.createMap()
                    deleteData.putString("itemId", itemId)
                    deleteData.putString("episodeId", episodeId)
                    deleteData.putString("mode", mode.toString())
                    val deleteMap = Arguments.createMap()
                    deleteMap.putMap("deleteBookmark", deleteData)
                    reactContext.sendEvent(
                        eventName = "deleteBookmark",
                        params = deleteMap,
                        playerID = playerID
                    )
                    return Result.Success(Unit)
                }

                override suspend fun getBookmark(itemId : String): Result<BookmarksRecord , Error> {
                    TODO("Not yet implemented")
                }

                override suspend fun getBookmarksCount(): Result<BookmarksCount , Error> {
                    TODO("Not yet implemented")
                }

                override suspend fun getSeriesBookmarks( // By Series Id
                    seriesId : String ,
                    offset : Int ,
                    limit : Int ,
                    sortBy : SortByType ,
                    sortOrder : SortOrderType ,
                ): Result<List<BookmarksRecord> , Error> {
                    TODO("Not yet implemented")
                }
            }
         )
    }
}

/**
 * Shared by both bookmark paths; the double is truncated toward zero, so 1500.9 becomes 1500 ms.
 */
private fun getThresholdPlaybackPosition(bookmarkConfig :ReadableMap) :Long? {
    if (bookmarkConfig.hasKey(PLAYER_BOOKMARK_KEY_THRESHOLD_PLAYBACK_POSITION_MS)
        && bookmarkConfig.getType(PLAYER_BOOKMARK_KEY_THRESHOLD_PLAYBACK_POSITION_MS) == ReadableType.Number) {
        return bookmarkConfig.getDouble(PLAYER_BOOKMARK_KEY_THRESHOLD_PLAYBACK_POSITION_MS).toLong()
    } else {
        return null
    }
}

/**
 * Builds a PALConfiguration from the optional palConfiguration sub-map. mediaURL becomes
 * descriptionUrl through java.net.URL, whose constructor throws MalformedURLException for a string
 * without a known protocol, so a bad media URL fails here even when the sub-map is absent.
 */
fun buildPALConfiguration(playerConfig: ReadableMap, mediaURL: String): PALConfiguration {
    // Defaults used when the sub-map is absent: null for the three ad flags, video size and nonce
    // limit, false for iconsSupported, empty text for partner fields and ppid, and fixed player
    // type and version strings.
    var willAdAutoPlay: Boolean? = null
    var willAdPlayMuted: Boolean? = null
    var continuousPlayback: Boolean? = null
    var ppid = ""
    var videoHeight: Int? = null
    var videoWidth: Int? = null
    var playerVersion = "7.1.57"
    var playerType = "FL Player"
    var iconsSupported = false
    var omidPartnerVersion = ""
    var omidPartnerName = ""
    var nonceLengthLimit: Int? = null
    // When the sub-map exists every field is read without a hasKey check; string fields fall back
    // to the same defaults as above when they come back null.
    playerConfig.getMap(PLAYER_ARG_PAL_CONFIGURATION)?.also {
        willAdAutoPlay = it.getBoolean(PLAYER_ARG_WILL_AD_AUTO_PLAY)
        willAdPlayMuted = it.getBoolean(PLAYER_ARG_WILL_AD_PLAY_MUTED)
        continuousPlayback = it.getBoolean(PLAYER_ARG_CONTINUOUS_PLAYBACK)
        iconsSupported = it.getBoolean(PLAYER_ARG_ICONS_SUPPORTED)
        nonceLengthLimit = it.getInt(PLAYER_ARG_NONCE_LENGTH_LIMIT)
        omidPartnerName = it.getString(PLAYER_ARG_OMID_PARTNER_NAME) ?: ""
        omidPartnerVersion = it.getString(PLAYER_ARG_OMID_PARTNER_VERSION) ?: ""
        playerType = it.getString(PLAYER_ARG_PLAYER_TYPE) ?: "FL Player"
        playerVersion = it.getString(PLAYER_ARG_PLAYER_VERSION) ?: "7.1.57"
        ppid = it.getString(PLAYER_ARG_PPID) ?: ""
        videoHeight = it.getInt(PLAYER_ARG_VIDEO_HEIGHT)
        videoWidth = it.getInt(PLAYER_ARG_VIDEO_WIDTH)
    }
    return PALConfiguration(
        willAdAutoPlay = willAdAutoPlay,
        willAdPlayMuted = willAdPlayMuted,
        continuousPlayback = continuousPlayback,
        descriptionUrl = URL(mediaURL),
        iconsSupported = iconsSupported,
        nonceLengthLimit = nonceLengthLimit,
        omidPartnerName = omidPartnerName,
        omidPartnerVersion = omidPartnerVersion,
        playerType = playerType,
        playerVersion = playerVersion,
        ppid = ppid,
        videoHeight = videoHeight,
        videoWidth = videoWidth
    )
}

/**
 * Wraps a built Player in a ComposablePlayer and, depending on the config, attaches a bookmarks
 * manager, a heartbeat manager or a stream-concurrency manager. The managers are created inside
 * apply on the new ComposablePlayer, so this refers to the wrapper, not the raw player. Of the
 * three, only the heartbeat manager is stored, in heartBeatManagerList under playerID.
 */
fun composedPlayerFor(
    playerConfigJS: ReadableMap,
    player: Player,
    playerID: Int,
    heartBeatManagerList: ArrayMap<Int, HeartbeatManager>
): ComposablePlayer {
    // The authorizer is consulted only when at least one of bookmarkConfig,
    // streamConcurrencyConfig or heartbeatConfig is present; with none of them the player is
    // wrapped bare in the outer else branch.
    val composablePlayer = if (hasBookmarkConfig(playerConfigJS) || hasStreamConcurrencyConfig(playerConfigJS) || hasHeartbeatConfig(playerConfigJS)) {
        val platformAuthorizer = PlatformAuthorizer.instance
        // Without a configured PlatformAuthorizer the wrapped player is still returned, but
        // nothing is attached and only an error is logged, so callers get playback without these
        // features rather than an exception.
        if (platformAuthorizer == null) {
           composablePlayerWith(player).apply {
                Log.e(
                    "QpNxgPlayer" ,
                    "PlatformAuthorizer not yet configured. Heartbeat, StreamConcurrency, Bookmark features will not work."
                )
            }
        } else {
            composablePlayerWith(player).apply {
                // Same field reading as bookmarkForRpc, plus nextEpisodeDetails, but the manager
                // is created with platformAuthorizer instead of a JS-backed BookmarksService. A
                // missing endpoint or asset ID throws here before the heartbeat or
                // stream-concurrency step runs.
                playerConfigJS.getMap(PLAYER_ARG_BOOKMARK_CONFIG)?.also { bookmarkConfig ->
                    val endpoint: String = requireNotNull(bookmarkConfig.getString(PLAYER_BOOKMARK_KEY_ENDPOINT)) {
                        "Invalid bookmark endpoint"
                    }
                    val bookMarkAssetId: String =
                        requireNotNull((bookmarkConfig.getString(PLAYER_BOOKMARK_KEY_ASSET_ID))) {
                            "Invalid bookmark Asset ID"
                        }
                    val syncIntervalMs: Long = getLongValue(bookmarkConfig, PLAYER_BOOKMARK_KEY_SYNC_INTERVAL_MS, 10 * 1000L)
                    var deleteThreshold: Float = bookmarkConfig.getDouble(PLAYER_BOOKMARK_KEY_DELETE_THRESHOLD).toFloat()
                    if (deleteThreshold < 0 || deleteThreshold > 1) {
                        // Setting to the default value
                        deleteThreshold = 1F
                    }
                    val seasonId = bookmarkConfig.getString(PLAYER_BOOKMARK_KEY_SEASON_ID)
                    val episodeId = bookmarkConfig.getString(PLAYER_BOOKMARK_KEY_EPISODE_ID)
                    // nextEpisodeDetailsFromMap receives the whole bookmarkConfig, and is called
                    // only when the nextEpisodeDetails key exists.
                    val nextEpisodeDetails :BookmarksPutRecord? = if (bookmarkConfig.hasKey("nextEpisodeDetails")) nextEpisodeDetailsFromMap(bookmarkConfig) else null
                    val seasonNumInt: Int? = if (bookmarkConfig.hasKey(PLAYER_BOOKMARK_KEY_SEASON_NUMBER)
                    ) bookmarkConfig.getInt(PLAYER_BOOKMARK_KEY_SEASON_NUMBER) else null
                    val episodeNumInt: Int? = if (bookmarkConfig.hasKey(PLAYER_BOOKMARK_KEY_EPISODE_NUMBER)
                    ) bookmarkConfig.getInt(PLAYER_BOOKMARK_KEY_EPISODE_NUMBER) else null
                    val modeString: Mode? = if (bookmarkConfig.hasKey(PLAYER_BOOKMARK_KEY_MODE)
                    ) bookmarkConfig.getString(PLAYER_BOOKMARK_KEY_MODE)?.let { getModeFrom(it) } else null
                    val musicId = bookmarkConfig.getString(PLAYER_BOOKMARK_KEY_MUSIC_ID)
                    val thresholdPlaybackPositionMs : Long? = getThresholdPlaybackPosition(bookmarkConfig)
                    val bookmarkConfiguration = BookmarksManager.BookmarksConfiguration(
                        assetID = bookMarkAssetId,
                        bookmarksEndPointURL = endpoint,
                        bookmarkSyncIntervalMs = syncIntervalMs,
                        bookmarkDeleteThreshold = deleteThreshold,
                        bookmarkDeleteThresholdPositionMs = thresholdPlaybackPositionMs,
                        seasonId = seasonId,
                        episodeId = episodeId,
                        seasonNumber = seasonNumInt,
                        episodeNumber = episodeNumInt,
                        musicId = musicId,
                        mode = modeString,
                        nextEpisodeDetails = nextEpisodeDetails,
                        contentType = getContentType(bookmarkConfig)
                    )
                    // Create BookmarkManger To Post Bookmark
                    BookmarksFactory.createBookmarksManager(this, platformAuthorizer, bookmarkConfiguration)
                }
                // Heartbeat and stream concurrency are exclusive here: when enableHeartbeatService
                // is true the heartbeat branch runs and any streamConcurrencyConfig is ignored; a
                // true flag without a heartbeatConfig map attaches neither.
                if (hasEnabledHeartbeatService(playerConfigJS)) {
                    playerConfigJS.getMap(PLAYER_ARG_HEARTBEAT_CONFIG)?.also { heartbeatConfig ->
                        val heartbeatEndpoint: String =
                            requireNotNull((heartbeatConfig.getString(
                                PLAYER_HEARTBEAT_KEY_ENDPOINT
                            ))) {
                                "Invalid Heartbeat endpoint "
                            }
                        // The stream-concurrency endpoint is optional in this branch and is passed
                        // into HeartbeatConfiguration, unlike the standalone branch below where it
                        // is required.
                        val streamConcurrencyEndpoint: String? =
                            (heartbeatConfig.getString(
                                PLAYER_STREAM_CONCURRENCY_KEY_ENDPOINT
                            ))
                        // The platform client's id becomes the deviceId given to the heartbeat
                        // factory.
                        val platformClient: PlatformClient =
                            heartbeatConfig.getMap(PLAYER_HEARTBEAT_KEY_PLATFORM_CLIENT).platformClientFrom()
                        // Heartbeat sync interval falls back to 1 * 60 * 1000 = 60000 ms when the
                        // value is not a number.
                        val heartbeatSyncIntervalMs = getLongValue(
                            heartbeatConfig,
                            PLAYER_HEARTBEAT_KEY_SYNC_INTERVAL_MS,
                            1 * 60 * 1000L
                        )
                        val multiStreamMode = if (heartbeatConfig.hasKey(
                                PLAYER_HEARTBEAT_MULTISTREAM_MODE
                            )
                        ) heartbeatConfig.getBoolean(
                            PLAYER_HEARTBEAT_MULTISTREAM_MODE
                        ) else false
                        // contentId and heartbeatToken are required; a missing one throws
                        // IllegalArgumentException after any bookmarks manager above has already
                        // been created, and no heartbeat manager is stored for this player.
                        val contentID = requireNotNull(heartbeatConfig.getString("contentId"))
                        val liveStartTime: String? = heartbeatConfig.getString(
                            PLAYER_LIVE_START_TIME

                        )
                        val liveEndTime: String? = heartbeatConfig.getString(
                            PLAYER_LIVE_END_TIME
                        )
                        val platformId = platformClient.id
                        val heartbeatToken = requireNotNull(heartbeatConfig.getString(
                            PLAYER_HEARTBEAT_TOKEN
                        ))
                        val startTime : String? = heartbeatConfig.getString(
                            PLAYER_HEARTBEAT_KEY_LIVE_360_START_TIME
                        )
                        val endTime :String? = heartbeatConfig.getString(
                            PLAYER_HEARTBEAT_KEY_LIVE_360_END_TIME
                        )
                        val programStartTime :String? = heartbeatConfig.getString(
                            "pgmStartTime"
                        )
                        val programEndTime :String? = heartbeatConfig.getString(
                            "pgmEndTime"
                        )
                        val liveEventType :String? = heartbeatConfig.getString(
                            "liveEventType"
                        )
                        val overflowMode: String? = heartbeatConfig.getString(
                            PLAYER_HEARTBEAT_OVERFLOW_MODE
                        )
                        // Optional flags use hasKey so an absent key takes its default:
                        // trackViewersCount, recordBookmark and multiStreamMode default to false,
                        // stopPlayerOnStreamTimelineEvent to true.
                        val enableTrackViewersCount: Boolean =
                            if (heartbeatConfig.hasKey(PLAYER_TRACK_VIEWERS_COUNT)) heartbeatConfig.getBoolean(
                                PLAYER_TRACK_VIEWERS_COUNT
                            ) else false
                        val heartbeatMaxAllowedFailures: Int? =
                            if (heartbeatConfig.hasKey(HEARTBEAT_MAX_ALLOWED_FAILURES))
                                heartbeatConfig.getInt(HEARTBEAT_MAX_ALLOWED_FAILURES) else null
                        val recordBookmark: Boolean = if (heartbeatConfig.hasKey(
                                RECORD_BOOKMARK
                            )
                        ) heartbeatConfig.getBoolean(
                            RECORD_BOOKMARK
                        ) else false
                        // Slate time is read as a double and truncated; when absent, the
                        // configuration below uses 15 * 60 * 1000 = 900000 ms.
                        val showPostEventSlateTimeMs: Long? =
                            if (heartbeatConfig.hasKey(SHOW_POST_EVENT_SLATE_TIME_MS))
                                heartbeatConfig.getDouble(SHOW_POST_EVENT_SLATE_TIME_MS)
                                    .toLong() else null
                        val stopPlayerOnStreamTimelineEvent =
                            if (heartbeatConfig.hasKey(STOP_PLAYER_ON_STREAM_TIMELINE_EVENT))
                                heartbeatConfig.getBoolean(
                                    STOP_PLAYER_ON_STREAM_TIMELINE_EVENT
                                ) else true
                        // Null-coalescing fills the remaining defaults, e.g. 2 allowed heartbeat
                        // failures when none is given.
                        val heartbeatConfiguration = HeartbeatConfiguration(
                            streamConcurrencyEndPointURL = streamConcurrencyEndpoint,
                            heartbeatEndPointURL = heartbeatEndpoint,
                            heartbeatSyncIntervalMs = heartbeatSyncIntervalMs,
                            heartbeatMaxAllowedFailures = heartbeatMaxAllowedFailures
                                ?: 2,
                            recordBookmark = recordBookmark,
                            showPostEventSlateTimeMs = showPostEventSlateTimeMs
                                ?: (15 * 60 * 1000L),
                            stopPlayerOnStreamTimelineEvent = stopPlayerOnStreamTimelineEvent,
                            multiStreamMode = multiStreamMode,
                            trackViewersCount = enableTrackViewersCount
                        )
                        // catalogType and primaryContentId come from the top-level player config,
                        // not from heartbeatConfig.
                        val catalogType =
                            playerConfigJS.getString(PLAYER_CATALOG_TYPE)
                        val primaryContentId =
                            playerConfigJS.getString(PLAYER_PRIMARY_CONTENT_ID)
                        // Each header value is turned into text with toString, so a null header
                        // value is sent as the literal string null instead of being left out.
                        val additionalHeaders = HashMap<String, String>()
                        heartbeatConfig.getMap(PLAYER_HEARTBEAT_HEADERS)?.also { headerMap ->
                            headerMap.keySetIterator().let {
                                while (it.hasNextKey()) {
                                    val key = it.nextKey()
                                    additionalHeaders[key] = headerMap.getString(key).toString()
                                }
                            }
                        }
                        // The arguments after liveEndTime are positional, so their order must
                        // match the factory's parameter list exactly. The logger sits between the
                        // headers and catalogType.
                        val heartbeatManager = HeartbeatFactory.createHeartbeatManager(
                            contentId = contentID,
                            deviceId = platformId,
                            heartbeatToken = heartbeatToken,
                            heartbeatConfiguration = heartbeatConfiguration,
                            platformAuthorizer = platformAuthorizer,
                            player = this,
                            liveStartTime = liveStartTime,
                            liveEndTime = liveEndTime,
                            programStartTime,
                            programEndTime,
                            liveEventType,
                            toOverflowMode(overflowMode),
                            additionalHeaders,
                            heartbeatLogger,
                            catalogType,
                            primaryContentId,
                            startTime,
                            endTime)
                        // ArrayMap.put replaces any manager already stored for this playerID, so
                        // reusing an ID drops the map's reference to the earlier heartbeat
                        // manager.
                        heartBeatManagerList.put(playerID, heartbeatManager)
                    }
                } else {
                    // Reached only when the heartbeat service is not enabled; does nothing without
                    // a streamConcurrencyConfig map, and a missing endpoint throws
                    // IllegalArgumentException.
                    playerConfigJS.getMap(PLAYER_ARG_STREAM_CONCURRENCY_CONFIG)
                        ?.also { streamConcurrencyConfig ->
                            // Create a StreamConcurrencyManager instance with StreamConcurrencyConfiguration
                            val streamConcurrencyServiceEndpoint: String = requireNotNull((streamConcurrencyConfig.getString(
                                PLAYER_STREAM_CONCURRENCY_KEY_ENDPOINT
                            ))) {
                                "Invalid streamConcurrency endpoint "
                            }
                            val platformClient =
                                streamConcurrencyConfig.getMap(PLAYER_STREAM_CONCURRENCY_KEY_PLATFORM_CLIENT)
                                    .platformClientFrom()
                            // Stream-concurrency defaults: sync every 5 * 1000 = 5000 ms, 5
                            // allowed failures and no reservation on player load; the heartbeat
                            // token here may be null.
                            val streamConcurrencySyncIntervalMs = getLongValue(
                                streamConcurrencyConfig, PLAYER_STREAM_CONCURRENCY_KEY_SYNC_INTERVAL_MS, 5 * 1000L
                            )
                            val heartbeatToken =
                                streamConcurrencyConfig.getString(PLAYER_STREAM_CONCURRENCY_KEY_HEARTBEAT_TOKEN)
                            val maxAllowedFailures =
                                if (streamConcurrencyConfig.hasKey(STREAM_CONCURRENCY_MAX_ALLOWED_FAILURES)) streamConcurrencyConfig.getInt(
                                    STREAM_CONCURRENCY_MAX_ALLOWED_FAILURES
                                ) else null
                            val reserveStreamOnPlayerLoad =
                                if (streamConcurrencyConfig.hasKey(RESERVE_STREAM_ON_PLAYER_LOAD)) streamConcurrencyConfig.getBoolean(
                                    RESERVE_STREAM_ON_PLAYER_LOAD
                                ) else false
                            val streamConcurrencyConfiguration =
                                StreamConcurrencyManager.StreamConcurrencyConfiguration(
                                    streamConcurrencyEndPointURL = streamConcurrencyServiceEndpoint,
                                    platformClient = platformClient,
                                    streamConcurrencySyncIntervalMs = streamConcurrencySyncIntervalMs,
                                    streamConcurrencyMaxAllowedFailures = maxAllowedFailures ?: 5,
                                    reserveStreamOnPlayerLoad = reserveStreamOnPlayerLoad
                                )
                            // The returned manager is not stored, unlike the heartbeat manager
                            // above.
                            StreamConcurrencyFactory.createStreamConcurrencyManager(
                                player = this,
                                platformAuthorizer = platformAuthorizer,
                                streamConcurrencyConfiguration = streamConcurrencyConfiguration,
                                heartbeatToken = heartbeatToken
                            )
                        }
                }
            }
        }
    } else {
        composablePlayerWith(player)
    }
    return composablePlayer
}

/**
 * Passes playbackProperties to the builder only when the key exists and holds a non-null map;
 * otherwise the builder keeps its own defaults.
 */
fun configurePlaybackProperties(playerConfigJS: ReadableMap, builder: PlayerBuilder) {
    if (playerConfigJS.hasKey(PLAYER_ARG_PLAY_BACK_PROPERTIES) && playerConfigJS.getMap(
            PLAYER_ARG_PLAY_BACK_PROPERTIES
        ) != null
    ) {
        playerConfigJS.getMap(PLAYER_ARG_PLAY_BACK_PROPERTIES)?.also { playbackPropertiesConfig ->
            builder.playbackProperties(playbackPropertiesFrom(playbackPropertiesConfig))
        }
    }
}

/**
 * The return inside also leaves the whole function because also is inline, so the default
 * PlayerNotificationProperties() is built only when audioPlayerProperties is missing or null.
 */
fun configurePlayerNotificationProperties(playerConfigJS: ReadableMap): PlayerNotificationProperties {
    if (playerConfigJS.hasKey(AUDIO_PLAYER_PROPERTIES) && playerConfigJS.getMap(
            AUDIO_PLAYER_PROPERTIES
        ) != null
    ) {
        playerConfigJS.getMap(AUDIO_PLAYER_PROPERTIES)?.also { playbackPropertiesConfig ->
            return playerNotificationPropertiesFrom(playbackPropertiesConfig)
        }
    }
    return PlayerNotificationProperties()
}

/**
 * Encodes a bitmap as PNG at quality 100 and returns its Base64 text with the DEFAULT flag, which
 * wraps long output into lines. A null bitmap skips compress but the empty stream is still
 * encoded; null comes back only when an exception is caught.
 */
fun convertBitmapToBase64(bitmap: Bitmap?): String? {
    var encodedImage: String? = null
    try {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val arrayByteArray = byteArrayOutputStream.toByteArray()
        encodedImage = Base64.encodeToString(arrayByteArray, Base64.DEFAULT)
    } catch (e : Exception) {

    }
    return encodedImage
}

/**
 * Copies only entries whose getString result is non-null, so the result can hold fewer entries
 * than the input map.
 */
fun convertReadableMapToMap(readableMap : ReadableMap): Map<String, String> {
    val map = mutableMapOf<String, String>()
    val iterator: ReadableMapKeySetIterator = readableMap.keySetIterator()

    while (iterator.hasNextKey()) {
        val key: String = iterator.nextKey()
        val value: String? = readableMap.getString(key)
        if (value != null) {
            map[key] = value
        }
    }
    return map
}

/**
 * Content type stays null unless the key is present.
 */
private fun getContentType(bookmarkConfig: ReadableMap): String?{
    return if(bookmarkConfig.hasKey(PLAYER_BOOKMARK_KEY_CONTENT_TYPE)){ bookmarkConfig.getString(PLAYER_BOOKMARK_KEY_CONTENT_TYPE) } else{null }
}

/**
 * Reads a numeric value as Long, truncating any fraction (2500.9 gives 2500), and returns
 * defaultValue when the value's type is not Number, for instance text or null.
 */
fun getLongValue(config: ReadableMap, key: String, defaultValue: Long): Long {
    if (ReadableType.Number == config.getType(key)) {
        return config.getDouble(key).toLong()
    }

    return defaultValue
}

/**
 * Case-insensitive: series or SERIES give Mode.SERIES, episode gives EPISODE, and any other text
 * also falls back to EPISODE.
 */
fun getModeFrom(mode: String): Mode {
    return when (mode.lowercase()) {
        Mode.EPISODE.name.lowercase() -> Mode.EPISODE
        Mode.SERIES.name.lowercase() -> Mode.SERIES
        else -> Mode.EPISODE
    }
}

/**
 * Builds promos from the promos array; a missing or empty array returns an empty list. Entries
 * without contentId or catalogType are skipped, so the list may be shorter than the array.
 */
fun getPromos(playerConfigJS: ReadableMap): List<Promo> {
    val promoConfigs: MutableList<Promo> = mutableListOf()
    var promoCounter = 0
    val promosJsArray: ReadableArray = playerConfigJS.getArray(
        PLAYER_ARG_PROMO_METADATA
    ) ?: return promoConfigs
    if (promosJsArray.size() == 0) {
        return promoConfigs
    }
    while (promoCounter < promosJsArray.size()) {
        val promo = promosJsArray.getMap(promoCounter)
        val contentId = promo.getString("contentId")
        // Numeric and boolean fields are read without hasKey checks, so each promo entry is
        // expected to carry duration, end, start, skippable and skipOffset.
        val duration = promo.getDouble("duration")
        val catalogType = promo.getString("catalogType")
        val end = promo.getDouble("end")
        val start = promo.getDouble("start")
        val skippable = promo.getBoolean("skippable")
        val skipOffset = promo.getDouble("skipOffset")
        if(contentId != null && catalogType != null){
            promoConfigs.add(Promo(contentId,catalogType,duration,start,end,skippable,skipOffset))
        }
        promoCounter++
    }
    return promoConfigs
}

/**
 * Returns the additionalSecurityChecksAndroid integers from securityConfig, or an empty list when
 * either the map or the array is missing.
 */
fun getSecurityChecks(playerConfigJS: ReadableMap): List<Int> {
    val securityChecksFlagsMapToInt =
        emptyList<Int>()
    val securityConfigMap =
        playerConfigJS.getMap(SECURITY_CONFIG) ?: return securityChecksFlagsMapToInt
    return if (securityConfigMap.getArray(ADDITIONAL_SECURITY_CHECKS) != null) {
        securityChecksArrayFrom(securityConfigMap.getArray(ADDITIONAL_SECURITY_CHECKS))
    } else securityChecksFlagsMapToInt
}

fun hasBookmarkConfig(playerConfigJS: ReadableMap): Boolean {
    return playerConfigJS.hasKey(PLAYER_ARG_BOOKMARK_CONFIG)
}

/**
 * Builds a configuration only when the decoderConfiguration key is present; a present key with a
 * null map still yields one, with the defaults enableDecoderFallback true and
 * releaseDecoderOnBackground false. An absent key returns null so the builder is not touched.
 */
fun hasDecoderConfiguration(playerConfigJS : ReadableMap): DecoderConfiguration? {
    if (playerConfigJS.hasKey(DECODER_CONFIGURATION)) {
        val decoderConfigurationJSMap = playerConfigJS.getMap(DECODER_CONFIGURATION)
        val enableDecoderFallback = if (decoderConfigurationJSMap != null && decoderConfigurationJSMap.hasKey(
                ENABLE_DECODER_FALLBACK
            )) decoderConfigurationJSMap.getBoolean(
            ENABLE_DECODER_FALLBACK
        ) else true
        val releaseDecoderOnBackground = if (decoderConfigurationJSMap != null && decoderConfigurationJSMap.hasKey(RELEASE_DECODER_BACKGROUND))
            decoderConfigurationJSMap.getBoolean(RELEASE_DECODER_BACKGROUND) else false
        return DecoderConfiguration(
            enableDecoderFallback = enableDecoderFallback, releaseDecoderOnBackground = releaseDecoderOnBackground
        )
    } else {
        return null
    }
}

/**
 * Heartbeat stays off unless enableHeartbeatService is present and true.
 */
fun hasEnabledHeartbeatService(playerConfigJS: ReadableMap): Boolean {
    return if (playerConfigJS.hasKey(PLAYER_ARG_ENABLE_HEARTBEAT)) {
        playerConfigJS.getBoolean(PLAYER_ARG_ENABLE_HEARTBEAT)
    } else {
        false
    }
}

/**
 * Checks are enabled only when securityConfig holds allowPlaybackOnInsecureDevice set to false;
 * true, an absent key or an absent map leaves them off. Example: {allowPlaybackOnInsecureDevice:
 * false} returns true.
 */
fun hasEnabledSecurityChecks(playerConfigJS: ReadableMap): Boolean {
    var enableSecurityChecks = false
    if (hasSecurityChecksConfig(playerConfigJS)) {
        val securityConfigMap = playerConfigJS.getMap(SECURITY_CONFIG )
        if (securityConfigMap != null && securityConfigMap.hasKey(ALLOW_PLAYBACK_ON_INSECURE_DEVICE)) {
            enableSecurityChecks = !securityConfigMap.getBoolean(ALLOW_PLAYBACK_ON_INSECURE_DEVICE)
        }
    }
    return enableSecurityChecks
}

fun hasHeartbeatConfig(playerConfigJS: ReadableMap): Boolean {
    return playerConfigJS.hasKey(PLAYER_ARG_HEARTBEAT_CONFIG)
}

/**
 * True only for a non-empty promos array; a missing array counts as size 0.
 */
fun hasPromosEnabled(playerConfigJS: ReadableMap): Boolean {
    return (playerConfigJS.getArray(PLAYER_ARG_PROMO_METADATA)?.size() ?: 0) > 0
}

fun hasSecurityChecksConfig(playerConfigJS: ReadableMap): Boolean {
    return playerConfigJS.hasKey(SECURITY_CONFIG) && playerConfigJS.getMap(
        SECURITY_CONFIG
    ) != null
}

fun hasStreamConcurrencyConfig(playerConfigJS: ReadableMap): Boolean {
    return playerConfigJS.hasKey(PLAYER_ARG_STREAM_CONCURRENCY_CONFIG)
}

/**
 * Thumbnail sheet description: name is required, and frequency is truncated to a whole number
 * before updatePlayerBuilderFrom multiplies it by 1000.
 */
fun keyframeMetaDataFrom(keyframeMetaJS: ReadableMap): KeyFrameMetaData {
    return KeyFrameMetaData(
        keyFrameUrl = requireNotNull(keyframeMetaJS.getString(KEY_FRAME_NAME)),
        noOfColumns = keyframeMetaJS.getInt(KEY_FRAME_COLUMNS),
        noOfRows = keyframeMetaJS.getInt(KEY_FRAME_ROWS),
        thumbnailHeight = keyframeMetaJS.getInt(KEY_FRAME_HEIGHT),
        thumbnailWidth = keyframeMetaJS.getInt(KEY_FRAME_WIDTH),
        frequency = keyframeMetaJS.getDouble(KEY_FRAME_FREQUENCY).toLong()
    )
}

/**
 * Each threshold is optional; missing ones default to a 10_000 ms monitoring interval and
 * thresholds of 20 and 40.
 */
fun liveStreamMonitorConfigurationFrom(liveStreamMonitorConfigurationJS: ReadableMap): LiveStreamMonitorConfiguration {
    val monitoringTimeIntervalMs =
        if (liveStreamMonitorConfigurationJS.hasKey("monitoringTimeIntervalMs")) liveStreamMonitorConfigurationJS.getInt(
            "monitoringTimeIntervalMs"
        ) else null
    val liveEdgePositionThreshold =
        if (liveStreamMonitorConfigurationJS.hasKey("liveEdgePositionThreshold")) liveStreamMonitorConfigurationJS.getInt(
            "liveEdgePositionThreshold"
        ) else null
    val currentWindowBufferedPositionThreshold =
        if (liveStreamMonitorConfigurationJS.hasKey("currentWindowBufferedPositionThreshold")) liveStreamMonitorConfigurationJS.getInt(
            "currentWindowBufferedPositionThreshold"
        ) else null

    return LiveStreamMonitorConfiguration(
        monitoringTimeIntervalMs = monitoringTimeIntervalMs ?: 10_000,
        liveEdgePositionThreshold = liveEdgePositionThreshold ?: 20,
        currentWindowBufferedPositionThreshold = currentWindowBufferedPositionThreshold ?: 40

    )

}

/**
 * Copies each recognised key from the JS map into PlaybackProperties.Builder; an absent key leaves
 * the builder's own default. Some values are read with getInt and then widened to Long, so they
 * must fit in an Int on the JS side, while others are read as doubles and truncated.
 */
fun playbackPropertiesFrom(playbackPropertiesJS: ReadableMap): PlaybackProperties {
    val builder = PlaybackProperties.Builder()

    if (playbackPropertiesJS.hasKey("preferredMaxPlaybackRecoveryRetryCount")) {
        builder.preferredMaxPlaybackRecoveryRetryCount(playbackPropertiesJS.getInt("preferredMaxPlaybackRecoveryRetryCount"))
    }

    if (playbackPropertiesJS.hasKey("initialStartTimeMillis")) {
        builder.initialStartTimeMs(playbackPropertiesJS.getDouble("initialStartTimeMillis").toLong())
    }

    if (playbackPropertiesJS.hasKey("autoPlayOnLoad")) {
        builder.autoPlayOnLoad(playbackPropertiesJS.getBoolean("autoPlayOnLoad"))
    }

    if (playbackPropertiesJS.hasKey("preferredBufferDurationAfterRebufferMs")) {
        builder.preferredBufferDurationAfterRebufferMs(playbackPropertiesJS.getInt("preferredBufferDurationAfterRebufferMs"))
    }

    if (playbackPropertiesJS.hasKey("preferredMaxBufferDurationMs")) {
        builder.preferredMaxBufferDurationMs(playbackPropertiesJS.getInt("preferredMaxBufferDurationMs"))
    }

    if (playbackPropertiesJS.hasKey("preferredMinLoadableRetryCountMs")) {
        builder.preferredMinLoadableRetryCount(playbackPropertiesJS.getInt("preferredMinLoadableRetryCountMs"))
    }

    if (playbackPropertiesJS.hasKey("preferredInitialBufferDurationMs")) {
        builder.preferredInitialBufferDurationMs(playbackPropertiesJS.getInt("preferredInitialBufferDurationMs"))
    }

    if (playbackPropertiesJS.hasKey("preferredMinBufferDurationMs")) {
        builder.preferredMinBufferDurationMs(playbackPropertiesJS.getInt("preferredMinBufferDurationMs"))
    }

    if (playbackPropertiesJS.hasKey("preferredInitialNetworkBandwidth")) {
        // Bandwidth is read with getInt, so values above Int.MAX_VALUE, about 2.1e9, cannot be
        // passed even though the builder takes a Long.
        builder.preferredInitialNetworkBandwidth(playbackPropertiesJS.getInt("preferredInitialNetworkBandwidth").toLong())
    }

    if (playbackPropertiesJS.hasKey("preferredMinDurationForQualityIncreaseMs")) {
        builder.preferredMinDurationForQualityIncreaseMs(playbackPropertiesJS.getInt("preferredMinDurationForQualityIncreaseMs"))
    }

    if (playbackPropertiesJS.hasKey("preferredMaxDurationForQualityDecreaseMs")) {
        builder.preferredMaxDurationForQualityDecreaseMs(playbackPropertiesJS.getInt("preferredMaxDurationForQualityDecreaseMs"))
    }
    if (playbackPropertiesJS.hasKey("preferredMinDurationToRetainAfterDiscardMs")) {
        builder.preferredMinDurationToRetainAfterDiscardMs(playbackPropertiesJS.getInt("preferredMinDurationToRetainAfterDiscardMs"))
    }

    if (playbackPropertiesJS.hasKey("preferredBandwidthFraction")){
        // Fractions and speeds are read as doubles and narrowed to Float.
        builder.preferredBandwidthFraction(playbackPropertiesJS.getDouble("preferredBandwidthFraction").toFloat())
    }
    if (playbackPropertiesJS.hasKey("monitorLiveStream")) {
        builder.monitorLiveStream(playbackPropertiesJS.getBoolean("monitorLiveStream"))
    }
    
    if (playbackPropertiesJS.hasKey("tunnelingMode")) {
        builder.tunnelingMode(playbackPropertiesJS.getBoolean("tunnelingMode"))
    }

    if (playbackPropertiesJS.hasKey("monitorVFPO")) {
        builder.monitorVFPO(playbackPropertiesJS.getBoolean("monitorVFPO"))
    }

    if (playbackPropertiesJS.hasKey("preferredTargetLiveOffsetMs")) {
        builder.preferredTargetLiveOffsetMs(playbackPropertiesJS.getInt("preferredTargetLiveOffsetMs").toLong())
    }

    if (playbackPropertiesJS.hasKey("preferredMinPlaybackSpeed")) {
        builder.preferredMinPlaybackSpeed(playbackPropertiesJS.getDouble("preferredMinPlaybackSpeed").toFloat())
    }

    if (playbackPropertiesJS.hasKey("preferredMaxPlaybackSpeed")) {
        builder.preferredMaxPlaybackSpeed(playbackPropertiesJS.getDouble("preferredMaxPlaybackSpeed").toFloat())
    }

    if (playbackPropertiesJS.hasKey("preferredBufferedFractionToLiveEdgeForQualityIncrease")) {
        builder.preferredBufferedFractionToLiveEdgeForQualityIncrease(playbackPropertiesJS.getDouble("preferredBufferedFractionToLiveEdgeForQualityIncrease").toFloat())
    }
    if (playbackPropertiesJS.hasKey("preferredMinLiveStartPosition")) {
        builder.preferredMinLiveStartPosition(playbackPropertiesJS.getInt("preferredMinLiveStartPosition").toLong())
    }
    if (playbackPropertiesJS.hasKey("preferredSeekForwardIncrementMs")) {
        builder.preferredSeekForwardIncrement(playbackPropertiesJS.getInt("preferredSeekForwardIncrementMs").toLong())
    }
    if (playbackPropertiesJS.hasKey("preferredSeekBackIncrementMs")) {
        builder.preferredSeekBackIncrement(playbackPropertiesJS.getInt("preferredSeekBackIncrementMs").toLong())
    }
    if (playbackPropertiesJS.hasKey("remoteStopLivePlaybackOnPause")) {
        builder.remoteStopLivePlaybackOnPause(playbackPropertiesJS.getBoolean("remoteStopLivePlaybackOnPause"))
    }
    if (playbackPropertiesJS.hasKey("mediaSessionPlaybackActions")) {
        // Action codes arrive as a JS array and are converted with ArrayUtil.toLongArray; a null
        // array is skipped.
        playbackPropertiesJS.getArray("mediaSessionPlaybackActions")?.let {
            builder.mediaSessionPlaybackActions(ArrayUtil.toLongArray(it))
        }
    }
    if (playbackPropertiesJS.hasKey("vfpoMonitoringRange")) {
        playbackPropertiesJS.getMap("vfpoMonitoringRange")?.let {
            // Builds an inclusive IntRange: {start: 10, endInclusive: 50} gives 10..50, which
            // covers 41 values.
            builder.vfpoMonitoringRange(it.getInt("start")..it.getInt("endInclusive"))
        }
    }

    if (playbackPropertiesJS.hasKey(HANDLE_AUDIO_FOCUS)) {
        builder.handleAudioFocus(playbackPropertiesJS.getBoolean(HANDLE_AUDIO_FOCUS))
    }

    if (playbackPropertiesJS.hasKey("preferredFallbackMinPlaybackSpeed")) {
        builder.preferredFallbackMinPlaybackSpeed(playbackPropertiesJS.getDouble("preferredFallbackMinPlaybackSpeed").toFloat())
    }

    if (playbackPropertiesJS.hasKey("preferredFallbackMaxPlaybackSpeed")) {
        builder.preferredFallbackMaxPlaybackSpeed(playbackPropertiesJS.getDouble("preferredFallbackMaxPlaybackSpeed").toFloat())
    }

    if (playbackPropertiesJS.hasKey("preferredTargetLiveOffsetIncrementOnRebufferMs")) {
        builder.preferredTargetLiveOffsetIncrementOnRebufferMs(playbackPropertiesJS.getDouble("preferredTargetLiveOffsetIncrementOnRebufferMs").toLong())
    }

    if (playbackPropertiesJS.hasKey("recoverablePlayerErrors")) {
        // A null value under the key gives a null jsArray, and null entries become empty strings
        // through readableArrayToStringArray.
        val array = playbackPropertiesJS.getArray("recoverablePlayerErrors")
        val jsArray = readableArrayToStringArray(array)
        when {
            jsArray == null -> {
                // If no array is provided, the default list of error codes will be used
                Log.e("QpNxgPlayer", "recoverablePlayerErrors array is null; using default values.")
            }
            jsArray.isEmpty() -> {
                // If an empty array is provided, pass an empty array to disable all recoverable errors
                Log.i("QpNxgPlayer", "recoverablePlayerErrors array is empty; recoverable errors will be reinitialized to empty, preventing recovery")
                builder.recoverablePlayerErrors(arrayOf())
            }
            else -> {
                builder.recoverablePlayerErrors(jsArray)
            }
        }
    }

    if (playbackPropertiesJS.hasKey("preferredBufferTimeoutMs")) {
        builder.preferredBufferTimeoutMs(playbackPropertiesJS.getDouble("preferredBufferTimeoutMs").toLong())
    }

    if (playbackPropertiesJS.hasKey("liveStreamMonitorConfiguration")) {
        // The nested map goes through liveStreamMonitorConfigurationFrom, whose own defaults fill
        // any missing thresholds.
        playbackPropertiesJS.getMap("liveStreamMonitorConfiguration")?.let {
            val liveStreamMonitorConfiguration = liveStreamMonitorConfigurationFrom(it)
            builder.liveStreamMonitorConfiguration(liveStreamMonitorConfiguration)
        }
    }
    if (playbackPropertiesJS.hasKey("preferredMinBitrate")) {
        builder.preferredMinBitrate(playbackPropertiesJS.getInt("preferredMinBitrate"))
    }
    if (playbackPropertiesJS.hasKey("preferredMaxBitrate")) {
        builder.preferredMaxBitrate(playbackPropertiesJS.getInt("preferredMaxBitrate"))
    }
    if (playbackPropertiesJS.hasKey("preferredBackBufferDurationMs")) {
        builder.preferredBackBufferDurationMs(playbackPropertiesJS.getInt("preferredBackBufferDurationMs"))
    }
    if (playbackPropertiesJS.hasKey("preferredRetainBackBufferFromKeyframe")) {
        builder.preferredRetainBackBufferFromKeyframe(playbackPropertiesJS.getBoolean("preferredRetainBackBufferFromKeyframe"))
    }
    if (playbackPropertiesJS.hasKey("preferredConnectTimeoutMs")) {
        builder.preferredConnectTimeoutMs(playbackPropertiesJS.getInt("preferredConnectTimeoutMs"))
    }
    if (playbackPropertiesJS.hasKey("preferredReadTimeoutMs")) {
        builder.preferredReadTimeoutMs(playbackPropertiesJS.getInt("preferredReadTimeoutMs"))
    }
    if (playbackPropertiesJS.hasKey("asyncCodecProcessing")) {
        builder.asyncCodecProcessing(playbackPropertiesJS.getBoolean("asyncCodecProcessing"))
    }
    return builder.build()
}

/**
 * Entry point for building a player from JS config: mediaURL and mediaType are required, and
 * mediaType goes through PlayerMediaType.valueOf, so it must match an enum name exactly (HLS, not
 * hls), unlike the lenient toPlayerMediaType.
 */
fun playerBuilderFrom(playerConfigJS: ReadableMap): PlayerBuilder {
    val mediaURL = requireNotNull(playerConfigJS.getString(PLAYER_ARG_MEDIA_URL))
    val mediaType = requireNotNull(playerConfigJS.getString(PLAYER_ARG_MEDIA_TYPE))
    val drmLicenseURL = playerConfigJS.getString(PLAYER_ARG_DRM_LICENSE_URL)
    val drmType = playerConfigJS.getString(PLAYER_ARG_DRM_TYPE)
    val preferredSubtitleLanguage = playerConfigJS.getString(PREFERRED_SUBTITLE_LANGUAGE)
    val preferredAudioLanguage = playerConfigJS.getString(PREFERRED_AUDIO_LANGUAGE)
    val playerBuilder = PlayerBuilder().apply {
        mediaURL(mediaURL)
        mediaType(PlayerMediaType.valueOf(mediaType))
        // A missing license URL becomes empty text and a missing drmType selects DRMScheme.NONE; a
        // present drmType must match a DRMScheme name exactly or valueOf throws
        // IllegalArgumentException.
        drmLicenseURL(drmLicenseURL ?: "")
        drmScheme(drmType?.let { DRMScheme.valueOf(it) } ?: DRMScheme.NONE)
        // Languages are set only when provided, leaving the builder's defaults otherwise.
        preferredSubtitleLanguage?.let { preferredSubtitleLanguage(it) }
        preferredAudioLanguage?.let { preferredAudioLanguage(it) }
    }
    // The shared tail sets every option that does not depend on the media fields.
    return updatePlayerBuilderFrom(playerBuilder, playerConfigJS)
}

/**
 * Each notification option is copied only when its key exists; a null channel ID becomes empty
 * text.
 */
fun playerNotificationPropertiesFrom(audioPlayerPropertiesJS: ReadableMap): PlayerNotificationProperties {
    val builder = PlayerNotificationProperties.Builder()

    if (audioPlayerPropertiesJS.hasKey(PLAYER_NOTIFICATION_ID)) {
        builder.playerNotificationId(audioPlayerPropertiesJS.getInt(PLAYER_NOTIFICATION_ID))
    }

    if (audioPlayerPropertiesJS.hasKey(PLAYER_NOTIFICATION_CHANNEL_ID)) {
        builder.playerNotificationChannelId(
            audioPlayerPropertiesJS.getString(PLAYER_NOTIFICATION_CHANNEL_ID) ?: ""
        )
    }

    if (audioPlayerPropertiesJS.hasKey(SHOW_NEXT_ACTION)) {
        builder.showNextAction(audioPlayerPropertiesJS.getBoolean(SHOW_NEXT_ACTION))
    }

    if (audioPlayerPropertiesJS.hasKey(SHOW_PREVIOUS_ACTION)) {
        builder.showPreviousAction(audioPlayerPropertiesJS.getBoolean(SHOW_PREVIOUS_ACTION))
    }

    if (audioPlayerPropertiesJS.hasKey(SHOW_FAST_FORWARD_ACTION)) {
        builder.showFastForwardAction(audioPlayerPropertiesJS.getBoolean(SHOW_FAST_FORWARD_ACTION))
    }

    if (audioPlayerPropertiesJS.hasKey(SHOW_REWIND_ACTION)) {
        builder.showRewindAction(audioPlayerPropertiesJS.getBoolean(SHOW_REWIND_ACTION))
    }

    if (audioPlayerPropertiesJS.hasKey(SHOW_STOP_ACTION)) {
        builder.showStopAction(audioPlayerPropertiesJS.getBoolean(SHOW_STOP_ACTION))
    }

    if (audioPlayerPropertiesJS.hasKey(SHOW_FAST_FORWARD_ACTION_IN_COMPACT_VIEW)) {
        builder.showFastForwardActionInCompactView(audioPlayerPropertiesJS.getBoolean(SHOW_FAST_FORWARD_ACTION_IN_COMPACT_VIEW))
    }

    if (audioPlayerPropertiesJS.hasKey(SHOW_PLAY_PAUSE_ACTIONS)) {
        builder.showPlayPauseActions(audioPlayerPropertiesJS.getBoolean(SHOW_PLAY_PAUSE_ACTIONS))
    }

    if (audioPlayerPropertiesJS.hasKey(SHOW_PLAY_PAUSE_ACTIONS_LIVE)) {
        builder.showPlayPauseActionsLive(audioPlayerPropertiesJS.getBoolean(SHOW_PLAY_PAUSE_ACTIONS_LIVE))
    }

    if (audioPlayerPropertiesJS.hasKey(SHOW_REWIND_ACTION_IN_COMPACT_VIEW)) {
        builder.showRewindActionInCompactView(audioPlayerPropertiesJS.getBoolean(SHOW_REWIND_ACTION_IN_COMPACT_VIEW))
    }

    if (audioPlayerPropertiesJS.hasKey(SHOW_STOP_ACTION_FOR_LIVE)) {
        builder.showStopActionForLive(audioPlayerPropertiesJS.getBoolean(SHOW_STOP_ACTION_FOR_LIVE))
    }

    return builder.build()
}

/**
 * Null in gives null out, so callers can tell a missing array from an empty one; null entries
 * become empty strings, so the result always has the same length as the input.
 */
fun readableArrayToStringArray(array: ReadableArray?): Array<String>? {
    if (array == null) return null
    val result = Array(array.size()) { "" }
    for (i in result.indices) {
        result[i] = array.getString(i) ?: ""
    }
    return result
}


/**
 * Reads every element as an Int; a null or empty array gives emptyList.
 */
fun securityChecksArrayFrom(securityChecksJS: ReadableArray?): List<Int> {
    if (securityChecksJS != null && securityChecksJS.size() != 0) {
        val securityChecksJSList: MutableList<Int> = ArrayList()
        var i = 0
        while (i < securityChecksJS.size()) {
            securityChecksJSList.add(securityChecksJS.getInt(i))
            i++
        }
        return securityChecksJSList
    }
    return emptyList()
}

/**
 * Extension on a nullable ReactContext: with null it returns at once and the event is lost.
 * playerID is written into params before emitting, so the caller's map is changed in place.
 */
private fun ReactContext?.sendEvent(eventName: String, params: WritableMap, playerID: Int) {
    if (this == null){
        return
    }
    Log.d("QpNxgPlayer", "sendEvent: >>$eventName<<")

    params.putInt(PLAYER_ID, playerID)
    // Events go out through RCTDeviceEventEmitter, which JS listeners subscribe to by eventName.
    this
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, params)
}

/**
 * Reads ad cue-point fields from JS: the title falls back to empty text, the other strings to
 * null, and the duration comes from the trackDisplayDurationMs key, 0.0 when missing, truncated to
 * Long (15000.7 gives 15000).
 */
fun toAdCuepoints(cuePointMetadataInfoJs: ReadableMap): AdCuePointMetadata {
    val adID: String? =
        if (cuePointMetadataInfoJs.hasKey(PE_AD_EVENT_ID)) cuePointMetadataInfoJs.getString(
            PE_AD_EVENT_ID
        ) else null
    val adTitle: String = cuePointMetadataInfoJs.getString(PE_AD_EVENT_TITLE) ?: ""
    val adType: String? =
        if (cuePointMetadataInfoJs.hasKey(PE_AD_EVENT_AD_TYPE)) cuePointMetadataInfoJs.getString(
            PE_AD_EVENT_AD_TYPE
        ) else null
    val adDurationMs: Double =
        if (cuePointMetadataInfoJs.hasKey(PE_TRACK_DISPLAY_DURATION_MS)) cuePointMetadataInfoJs.getDouble(
            PE_TRACK_DISPLAY_DURATION_MS
        ) else 0.0
    val vastInline: String? =
        if (cuePointMetadataInfoJs.hasKey(PE_AD_EVENT_VAST_INLINE)) cuePointMetadataInfoJs.getString(
            PE_AD_EVENT_VAST_INLINE
        ) else null
    val vastRemote: String? =
        if (cuePointMetadataInfoJs.hasKey(PE_AD_EVENT_VAST_REMOTE)) cuePointMetadataInfoJs.getString(
            PE_AD_EVENT_VAST_REMOTE
        ) else null

    // Values are passed positionally, so reordering them here changes which field each one lands
    // in.
    return AdCuePointMetadata(
        adID,
        adType,
        adTitle,
        adDurationMs.toLong(),
        vastInline,
        vastRemote
    )
}

/**
 * Writes duration under the same trackDisplayDurationMs key that toAdCuepoints reads, so the two
 * functions round-trip.
 */
fun toAdCuepointsInfoJs(cuePointMetadata: AdCuePointMetadata): WritableMap {
    val cuePointMetaData = Arguments.createMap()
    cuePointMetaData.putDouble(
        PE_TRACK_DISPLAY_DURATION_MS,
        cuePointMetadata.adDurationMs.toDouble()
    )
    cuePointMetaData.putString(PE_AD_EVENT_ID, cuePointMetadata.adID)
    cuePointMetaData.putString(PE_AD_EVENT_AD_TYPE, cuePointMetadata.adType)
    cuePointMetaData.putString(PE_AD_EVENT_TITLE, cuePointMetadata.adTitle)
    cuePointMetaData.putString(PE_AD_EVENT_VAST_INLINE, cuePointMetadata.vastInline)
    cuePointMetaData.putString(PE_AD_EVENT_VAST_REMOTE, cuePointMetadata.vastRemote)
    return cuePointMetaData
}

/**
 * Collects friendly-obstruction views for ad overlays from the friendlyObstructions array. Each
 * entry needs an obstructionID map with a type and id, plus a purpose; entries whose view is not
 * found or that lack a purpose are skipped, so the list may be shorter than the array.
 */
fun toAdOverlayUIScopes(
    playerConfig: ReadableMap,
    reactContext: ReactApplicationContext
): List<AdOverlayUIScope> {
    val adOverlayUIScopeList = mutableListOf<AdOverlayUIScope>()
    playerConfig.getArray(PLAYER_ARG_FRIENDLY_OBSTRUCTIONS)?.also { itemsJsArray ->
        for (index in 0 until itemsJsArray.size()) {
            // Reset for each entry so a view found for one obstruction is never carried over to
            // the next.
            var obstructionView: View? = null
            // The current activity's decor view is the search root for nativeID lookups; without a
            // current activity it is null and those entries are skipped silently.
            val reactInstanceDecorView: View? =
                reactContext.currentActivity?.window?.decorView
            itemsJsArray.getMap(index)?.also { item ->
                val purpose: String? =
                    if (item.hasKey(AD_OVERLAY_UI_SCOPES_PURPOSE)) item.getString(
                        AD_OVERLAY_UI_SCOPES_PURPOSE
                    ) else null

                item.getMap(AD_OVERLAY_UI_SCOPES_OBSTRUCTION_ID)?.also { obstructionId ->
                    val type =
                        if(obstructionId.hasKey(AD_OVERLAY_UI_SCOPES_OBSTRUCTION_TYPE)) obstructionId.getString(
                            AD_OVERLAY_UI_SCOPES_OBSTRUCTION_TYPE
                        ) else null
                    if (type != null) {
                        when (type) {
                            "nativeID" -> {
                                val id = obstructionId.getString(AD_OVERLAY_UI_SCOPES_ID)
                                if (id == null) {
                                    Log.e("QpNxgPlayer", "nativeID is null")
                                } else {
                                    reactInstanceDecorView?.let {
                                        obstructionView = ReactFindViewUtil.findView(it, id)
                                        if(obstructionView == null){
                                            Log.e("QpNxgPlayer", "View not found for nativeID: $id")
                                        }
                                    }
                                }
                            }
                            // For view ID
                            "viewID" -> {
                                // viewID entries treat the id as a numeric React view tag and
                                // resolve it through UIManagerModule; a missing module leaves the
                                // view null.
                                val uiManager: UIManagerModule? =
                                    reactContext.getNativeModule(UIManagerModule::class.java)
                                val nativeId: Int = obstructionId.getInt(AD_OVERLAY_UI_SCOPES_ID)
                                obstructionView = uiManager?.resolveView(nativeId)
                            }
                        }

                        // toUIScope always returns a number, so uiScope is null only when purpose
                        // is absent.
                        obstructionView?.let { nonNullObstructionView ->
                            val uiScope: Int? =
                                purpose?.let { toUIScope(it) }
                            uiScope?.let {
                                val adOverlayUIScope = AdOverlayUIScope(
                                    nonNullObstructionView,
                                    uiScope
                                )
                                adOverlayUIScopeList.add(adOverlayUIScope)
                            }
                        }
                    }
                }
            }
        }
    }
    return adOverlayUIScopeList
}

/**
 * Exact, case-sensitive match; any other string, including lower-case variants, switches
 * suppression OFF.
 */
fun toAvailSuppressionMode(availSuppressionMode: String): AvailSuppressionMode {
    return when (availSuppressionMode) {
        "BEHIND_LIVE_EDGE" -> {
            AvailSuppressionMode.BEHIND_LIVE_EDGE
        }
        "AFTER_LIVE_EDGE_PARTIAL_AVAIL" -> {
            AvailSuppressionMode.AFTER_LIVE_EDGE_PARTIAL_AVAIL
        }
        "AFTER_LIVE_EDGE_FULL_AVAIL_ONLY" -> {
            AvailSuppressionMode.AFTER_LIVE_EDGE_FULL_AVAIL_ONLY
        }
        else -> AvailSuppressionMode.OFF
    }
}

/**
 * Only allow and allowWithUpgrade are recognised; every other string, including differently cased
 * ones, yields DENY.
 */
fun toBlackoutAction(blackoutAction: String): BlackoutAction {
    return when (blackoutAction) {
        "allow" -> {
            BlackoutAction.ALLOW
        }
        "allowWithUpgrade" -> {
            BlackoutAction.ALLOW_WITH_UPGRADE
        }
        else -> {
            BlackoutAction.DENY
        }
    }
}

/**
 * Inverse of toBlackoutAction; any BlackoutAction constant beyond these three maps to empty text.
 */
fun toBlackoutActionJS(blackoutAction: BlackoutAction): String {
    return when (blackoutAction) {
        BlackoutAction.ALLOW -> "allow"
        BlackoutAction.DENY -> "deny"
        BlackoutAction.ALLOW_WITH_UPGRADE -> "allowWithUpgrade"
        else -> {""}
    }
}

fun toBlackoutMetadataJS(blackoutMetadata: BlackoutMetadata): WritableMap {
    val cuePointMetaData = Arguments.createMap()
    cuePointMetaData.putString(
        "blackoutUrl",
        blackoutMetadata.blackoutUrl
    )
    cuePointMetaData.putString(
        "blackoutAction",
        toBlackoutActionJS(blackoutMetadata.blackoutAction)
    )
    return cuePointMetaData
}

/**
 * Duration and start time are widened to doubles for the bridge.
 */
fun toBufferedInfoInfoJS(bufferedRange: BufferedRange): WritableMap {
    val bufferedInfoJS = Arguments.createMap()
    bufferedInfoJS.putDouble(
        BUFFER_INFO_DURATION,
        bufferedRange.duration.toDouble()
    )
    bufferedInfoJS.putDouble(
        BUFFER_INFO_START_TIME,
        bufferedRange.startTime.toDouble()
    )

    return bufferedInfoJS
}

/**
 * Wraps one cue-point position under the cuePoint key; as a double it stays exact up to 2^53.
 */
fun toCuePointJS(item: Long): WritableMap {
    val cuePointInfoJS = Arguments.createMap()
    cuePointInfoJS.putDouble(
        IMA_CUE_POINT,
        item.toDouble()
    )

    return cuePointInfoJS
}

fun toDecoderInfoJS(decoderInfo: DecoderInfo): WritableMap {

    return Arguments.createMap().also { decoderInfoJsMap ->
        decoderInfoJsMap.putString(
            DECODER_INFO_CODEC_NAME,
            decoderInfo.codecName
        )
        decoderInfoJsMap.putString(
            DECODER_INFO_CODEC_TYPE,
            decoderInfo.codecType.toString()
        )
    }
}

/**
 * Lower-cases with Locale.ROOT so matching does not depend on the device locale; playready and
 * none are recognised in any case, and any other text selects WIDEVINE.
 */
fun toDrmType(drmType: String): DrmType {
    return when (drmType.lowercase(Locale.ROOT)) {
        DrmType.PLAYREADY.name.lowercase() -> {
            DrmType.PLAYREADY
        }
        DrmType.NONE.name.lowercase() -> {
            DrmType.NONE
        }
        else -> {
            DrmType.WIDEVINE
        }
    }
}

/**
 * Case-insensitive match against the one named provider; everything else is OTHER.
 */
fun toImageProvider(
    provider: String
): ImageProvider {
    return when (provider.lowercase()) {
        ImageProvider.QUICKPLAY.name.lowercase() -> ImageProvider.QUICKPLAY
        else -> ImageProvider.OTHER
    }
}

/**
 * Builds a playlist item from JS: missing contentURL, adTagUrl and downloadID become empty text, a
 * missing mediaType becomes OTHER, and mediaMetadata goes through toMediaMetadata. The two null
 * constructor arguments leave those configurations unset.
 */
fun toMediaPlaylistItem(mediaPlaylistItemJS: ReadableMap): MediaPlaylistItem {
    val contentURL = mediaPlaylistItemJS.getString("contentURL") ?: ""
    val mediaTypeString = mediaPlaylistItemJS.getString("mediaType")
    val mediaType =
        if (mediaTypeString != null) toPlayerMediaType(
            mediaTypeString
        ) else PlayerMediaType.OTHER
    val mediaId = mediaPlaylistItemJS.getString("mediaId")
    val customMetadata = mediaPlaylistItemJS.getString("customMetadata")
    val mediaMetadata = mediaPlaylistItemJS.getMap("mediaMetadata")
    var metaData: MediaMetadata? = null
    if (mediaMetadata != null) {
        metaData = toMediaMetadata(mediaMetadata)
    }
    val adTag = mediaPlaylistItemJS.getString("adTagUrl") ?: ""
    val downloadID = mediaPlaylistItemJS.getString("downloadID") ?: ""

    val baseConfiguration =
        MediaPlaylistItem.BaseConfiguration(
            contentURL = contentURL,
            mediaType = mediaType,
            mediaId = mediaId,
            mediaMetadata = metaData,
            customMetadata = customMetadata
        )
    val adRequest = MediaPlaylistItem.AdsConfiguration.AdRequest(adTagUrl = adTag)
    val adsConfiguration = MediaPlaylistItem.AdsConfiguration(adRequest = adRequest)
    val downloadConfiguration = MediaPlaylistItem.DownloadConfiguration(downloadID = downloadID)
    return MediaPlaylistItem(
        baseConfiguration,
        null,
        adsConfiguration,
        downloadConfiguration,
        null
    )
}

/**
 * Inverse of toMediaPlaylistItem for JS; mediaType is sent as the enum's toString, and metadata
 * goes through toMediaMetadataInfoJs or is written as null when absent.
 */
fun toMediaPlaylistItemInfoJS(mediaPlaylistItem: MediaPlaylistItem): WritableMap {

    val mediaPlaylistItemJs = Arguments.createMap()
    mediaPlaylistItemJs.putString(
        "contentURL",
        mediaPlaylistItem.baseConfiguration.contentURL
    )
    mediaPlaylistItemJs.putString(
        "mediaType",
        mediaPlaylistItem.baseConfiguration.mediaType.toString()
    )
    mediaPlaylistItemJs.putString(
        "adTagUrl",
        mediaPlaylistItem.adsConfiguration?.adRequest?.adTagUrl
    )
    mediaPlaylistItemJs.putString(
        "mediaId",
        mediaPlaylistItem.baseConfiguration.mediaId
    )
    mediaPlaylistItemJs.putString(
        "downloadID",
        mediaPlaylistItem.downloadConfiguration?.downloadID
    )
    mediaPlaylistItemJs.putMap(
        "mediaMetadata",
        mediaPlaylistItem.baseConfiguration.mediaMetadata?.let { toMediaMetadataInfoJs(it) }
    )
    mediaPlaylistItemJs.putString(
        "customMetadata",
        mediaPlaylistItem.baseConfiguration.customMetadata
    )

    return mediaPlaylistItemJs
}

/**
 * Maps to the platform MediaType, not the player one: hls, mp4, ss and smooth_streaming are
 * recognised case-insensitively, and every other value falls to DASH. Compare toPlayerMediaType,
 * whose fallback is OTHER.
 */
fun toMediaType(mediaType: String): MediaType {

    return when (mediaType.lowercase()) {
        "hls" -> {
            MediaType.HLS
        }
        "mp4" -> {
            MediaType.MP4
        }
        "ss" -> {
            MediaType.SMOOTH_STREAMING
        }
        "smooth_streaming" -> {
            MediaType.SMOOTH_STREAMING
        }
        else -> {
            MediaType.DASH }
    }
}

/**
 * Int fields are sent as ints; Long fields are widened to doubles.
 */
fun toNetworkInfoInfoJS(networkInformation: NetworkInformation): WritableMap {
    val networkInformationJS = Arguments.createMap()
    networkInformationJS.putInt(
        NET_INFO_OBSERVED_BANDWIDTH,
        networkInformation.observedBandwidth
    )
    networkInformationJS.putDouble(
        NET_INFO_OBSERVED_BANDWIDTH_ESTIMATE,
        networkInformation.bandwidthEstimate.toDouble()
    )
    networkInformationJS.putDouble(
        NET_INFO_BYTES_LOADED,
        networkInformation.bytesLoaded.toDouble()
    )
    networkInformationJS.putString(NET_INFO_DATA_SPEC, networkInformation.dataSpec)
    networkInformationJS.putString(NET_INFO_DATA_TYPE, networkInformation.dataType)
    networkInformationJS.putDouble(
        NET_INFO_ELAPSED_REAL_TIME_MS,
        networkInformation.elapsedRealtimeMs.toDouble()
    )
    networkInformationJS.putInt(
        NET_INFO_FORMAT_BITRATE,
        networkInformation.formatBitrate
    )
    networkInformationJS.putString(NET_INFO_FORMAT_ID, networkInformation.formatId)
    networkInformationJS.putInt(
        NET_INFO_FORMAT_AVERAGE_BITRATE,
        networkInformation.formatAverageBitrate
    )
    networkInformationJS.putString(
        NET_INFO_FORMAT_INFORMATION,
        networkInformation.formatInformation
    )
    networkInformationJS.putInt(
        NET_INFO_PEAK_BITRATE,
        networkInformation.formatPeakBitrate
    )
    networkInformationJS.putDouble(
        NET_INFO_LOAD_DURATION_MS,
        networkInformation.loadDurationMs.toDouble()
    )
    networkInformationJS.putDouble(
        NET_INFO_MEDIA_START_TIME_MS,
        networkInformation.mediaStartTimeMs.toDouble()
    )
    networkInformationJS.putString(NET_INFO_TRACK_TYPE, networkInformation.trackType)

    return networkInformationJS
}

/**
 * Case-insensitive; an absent value or any unrecognised name gives BUILT_IN, so OK_HTTP gives
 * OK_HTTP while okhttp gives BUILT_IN.
 */
fun toNetworkStackJS(playerConfigJS: ReadableMap): NetworkStack {
    val networkStackString = playerConfigJS.getString(PLAYER_ARG_NETWORK_STACK)
    return networkStackString?.let {
        when (networkStackString.lowercase()) {
            "ok_http" -> {
                NetworkStack.OK_HTTP
            }
            "cronet_gps" -> {
                NetworkStack.CRONET_GPS
            }
            else -> {
                NetworkStack.BUILT_IN
            }
        }
    } ?: run { NetworkStack.BUILT_IN }
}

/**
 * Exact match including the space, so PRE EVENT works but PRE_EVENT or pre event give null, which
 * is what the heartbeat factory then receives.
 */
fun toOverflowMode(
    overflowMode: String?
): OverflowMode? {
    return when (overflowMode) {
        "EVENT" -> OverflowMode.EVENT
        "PRE EVENT" -> OverflowMode.PRE_EVENT
        "POST EVENT" -> OverflowMode.POST_EVENT
        else -> null
    }
}

/**
 * Only lower-case on enables overlay avails; everything else, including ON, is OFF.
 */
fun toOverlayAvails(overlayAvail: String): OverlayAvailsMode {
    return when (overlayAvail) {
        "on" -> {
            OverlayAvailsMode.ON
        }
        else -> {
            OverlayAvailsMode.OFF
        }
    }
}

/**
 * Reports a playback recovery attempt to JS. Both result branches write the carried value through
 * toErrorJS under the error key; only the recoveryStatus text differs, Success or Failure.
 */
fun toPlaybackRecoveryStatusJS(status: PlaybackRecoveryStatus): WritableMap {
    val playbackErrorStatus = Arguments.createMap()
    when (val localStatus = status.result) {
        is Result.Success -> {
            playbackErrorStatus.putString(
                PE_PLAYBACK_STATUS,
                PE_PLAYBACK_ERROR_STATUS_SUCCESS
            )
            playbackErrorStatus.putMap(
                PE_PLAYBACK_RECOVERY_ERROR,
                localStatus.value.toErrorJS()
            )
        }
        is Result.Failure -> {
            playbackErrorStatus.putString(
                PE_PLAYBACK_STATUS,
                PE_PLAYBACK_ERROR_STATUS_FAILURE
            )
            playbackErrorStatus.putMap(
                PE_PLAYBACK_RECOVERY_ERROR,
                localStatus.value.toErrorJS()
            )
        }
    }

    playbackErrorStatus.putInt(
        PE_PLAYBACK_RECOVERY_CURRENT_RETRY_ATTEMPT,
        status.currentRetryAttempt
    )
    playbackErrorStatus.putInt(
        PE_PLAYBACK_RECOVERY_TOTAL_RETRY_ATTEMPTS,
        status.totalRetryAttempts
    )
    Arguments.createArray().also {
        for (timeDurationMs in status.recoveryAttemptsDurationMs) {
            it.pushDouble(
                timeDurationMs.toLong().toDouble()
            )
        }
        playbackErrorStatus.putArray(
            PE_PLAYBACK_RECOVERY_RECOVERED_DURATION,
            it
        )
    }
    playbackErrorStatus.putString(
        PE_PLAYBACK_RECOVERY_REPORTING_EVENT_PAYLOAD,
        status.reportingEventPayload
    )

    return playbackErrorStatus
}

/**
 * Sends the three state enums by constant name, so JS compares against those exact names.
 */
fun toPlaybackStateJS(
    playbackState: PlaybackState,
    bufferingState: BufferingState,
    seekingState: SeekingState
): WritableMap {
    val playbackStateMap = Arguments.createMap()
    playbackStateMap.putString("playbackState", playbackState.name)
    playbackStateMap.putString("bufferingState", bufferingState.name)
    playbackStateMap.putString("seekingState", seekingState.name)
    return playbackStateMap
}

fun toPlayerErrorJS(error: Error): WritableMap {
    val playerError = Arguments.createMap()
    playerError.putMap("error", error.toErrorJS())
    return playerError
}

/**
 * Builds a timeline event for JS and attaches metadata when its runtime type is one of five known
 * kinds. Each match writes the same streamTimelineMetadata key, so for an object matching more
 * than one check the last match would win; an unmatched type is sent without metadata.
 */
fun toPlayerEventJS(
    streamTimelineEvent: StreamTimelineEvent,
    suggestedAction: Action,
    streamTimelineMetadata: StreamTimelineMetadata? = null
): WritableMap {
    val playerEvent = Arguments.createMap()
    playerEvent.putString(
        "streamTimelineEvent",
        streamTimelineEvent.eventString
    )
    playerEvent.putString(
        "suggestedAction",
        suggestedAction.actionString
    )
    streamTimelineMetadata?.also {
        (streamTimelineMetadata as? BlackoutMetadata)?.let {
            val streamTimeLineMetaData = toBlackoutMetadataJS(it)
            playerEvent.putMap(
                "streamTimelineMetadata",
                streamTimeLineMetaData
            )
        }
        (streamTimelineMetadata as? TrackCuePointMetadata)?.let {
            val streamTimeLineMetaData: TrackCuePointMetadata = it
            playerEvent.putMap(
                "streamTimelineMetadata",
                toTrackCuePoints(streamTimeLineMetaData)
            )
        }
        (streamTimelineMetadata as? AdCuePointMetadata)?.let {
            val streamTimeLineMetaData = toAdCuepointsInfoJs(it)
            playerEvent.putMap(
                "streamTimelineMetadata",
                streamTimeLineMetaData
            )
        }
        (streamTimelineMetadata as? SweeperCuePointMetadata)?.let {
            val streamTimeLineMetaData = toSweeperCuepointsInfoJs(it)
            playerEvent.putMap(
                "streamTimelineMetadata",
                streamTimeLineMetaData
            )
        }
        (streamTimelineMetadata as? ProgramInfo)?.let {
            val streamTimeLineMetaData = toProgramInfoJS(it)
            playerEvent.putMap(
                "streamTimelineMetadata",
                streamTimeLineMetaData
            )
        }
    }
    return playerEvent
}

/**
 * Case-insensitive mapping from JS media type; ss is an alias for SMOOTH_STREAMING and anything
 * unrecognised, mp4 included, is OTHER.
 */
fun toPlayerMediaType(mediaType: String): PlayerMediaType {
    return when (mediaType.lowercase()) {
        PlayerMediaType.HLS.name.lowercase() -> {
            PlayerMediaType.HLS
        }
        PlayerMediaType.DASH.name.lowercase() -> {
            PlayerMediaType.DASH
        }
        "ss", PlayerMediaType.SMOOTH_STREAMING.name.lowercase() -> {
            PlayerMediaType.SMOOTH_STREAMING
        }
        else -> {
            PlayerMediaType.OTHER
        }
    }
}

/**
 * Every other constant maps to OTHER.
 */
fun toPlayerMediaTypeJS(mediaType: PlayerMediaType): String {
    return when (mediaType) {
        PlayerMediaType.DASH -> {
            "DASH"
        }
        PlayerMediaType.HLS -> {
            "HLS"
        }
        PlayerMediaType.SMOOTH_STREAMING -> {
            "SMOOTH_STREAMING"
        }
        else -> {"OTHER"}
    }
}

/**
 * Exhaustive when over the short-form playback state; adding a state stops compilation until it is
 * mapped.
 */
fun toPlayerStateJS(playbackState: ShortsPlaybackState): String {
    return when (playbackState) {
        ShortsPlaybackState.PLAYING -> {
            "playing"
        }
        ShortsPlaybackState.PAUSED -> {
            "paused"
        }
        ShortsPlaybackState.ENDED -> {
            "ended"
        }
        ShortsPlaybackState.BUFFERING -> {
            "buffering"
        }
        ShortsPlaybackState.ERROR -> {
            "error"
        }
    }
}

/**
 * Custom program data is converted with MapUtil.toReadableMap and written only when present, so
 * otherwise the custom key is missing rather than null.
 */
fun toProgramInfoJS(programInfo: ProgramInfo): WritableMap {
    val programInfoMap = Arguments.createMap()
    programInfoMap.putString(
        PLAYER_HEARTBEAT_KEY_PROGRAM_ID,
        programInfo.programId
    )
    programInfoMap.putString(
        PLAYER_HEARTBEAT_KEY_PROGRAM_START_TIME,
        programInfo.programStartTime
    )
    programInfoMap.putString(
        PLAYER_HEARTBEAT_KEY_PROGRAM_END_TIME,
        programInfo.programEndTime
    )
    programInfoMap.putBoolean(
        PLAYER_HEARTBEAT_KEY_IS_PROGRAM_BLACKOUT,
        programInfo.isBlackout
    )
    programInfo.custom?.let { customMap ->
        programInfoMap.putMap(
            PLAYER_HEARTBEAT_KEY_PROGRAM_CUSTOM,
            MapUtil.toReadableMap(customMap)
        )

    }
    return programInfoMap
}

/**
 * Positions are narrowed with toInt, which keeps only the low 32 bits, so values above
 * Int.MAX_VALUE ms (about 24.8 days) would wrap. playerContext defaults to MAIN.
 */
fun toProgressUpdateJS(
    currentTimeInWindowMillis: Long,
    currentWindowDurationMillis: Long,
    playerContext: String? = "MAIN"
): WritableMap {
    val progressUpdate = Arguments.createMap()
    progressUpdate.putInt(
        "currentPosition",
        currentTimeInWindowMillis.toInt()
    )
    progressUpdate.putInt(
        "duration",
        currentWindowDurationMillis.toInt()
    )
    progressUpdate.putString("playerContext", playerContext)
    return progressUpdate
}

/**
 * Exact comparison against enum names; null, unknown or differently cased roles become
 * AudioTrackRole.NONE.
 */
private fun toRole(role: String?): AudioTrackRole {
    return if (role == AudioTrackRole.MAIN.name) AudioTrackRole.MAIN else if (role == AudioTrackRole.DESCRIBES_VIDEO.name) AudioTrackRole.DESCRIBES_VIDEO else AudioTrackRole.NONE
}

/**
 * Flattens playback statistics for JS; buffered range, decoder info and resolution become nested
 * maps. programWatchedDurationMs is included only when isLive is true.
 */
fun toStreamInfoInfoJS(streamInformation: StreamInformation, isLive: Boolean): WritableMap {
    return Arguments.createMap().also { streamInfoJsMap ->
        streamInfoJsMap.putDouble(
            STREAM_INFO_START_UP_TIME,
            streamInformation.startupTimeMs.toDouble()
        )
        streamInfoJsMap.putMap(
            STREAM_INFO_BUFFERED_RANGE,
            toBufferedInfoInfoJS(streamInformation.bufferedRange)
        )
        streamInfoJsMap.putInt(
            STREAM_INFO_DECODED_FRAME_RATE,
            streamInformation.decodedFrameRate
        )
        streamInfoJsMap.putInt(
            STREAM_INFO_DISPLAYED_FRAME_RATE,
            streamInformation.displayedFrameRate
        )
        streamInfoJsMap.putInt(
            STREAM_INFO_DROPPED_DECODED_FRAME_COUNT,
            streamInformation.droppedDecodedFrameCount
        )
        streamInfoJsMap.putInt(
            STREAM_INFO_DROPPED_DISPLAYABLE_FRAME_COUNT,
            streamInformation.droppedDisplayableFrameCount
        )
        streamInfoJsMap.putMap(
            STREAM_INFO_AUDIO_DECODER_INFO,
            toDecoderInfoJS(streamInformation.audioDecoderInfo)
        )
        streamInfoJsMap.putMap(
            STREAM_INFO_VIDEO_DECODER_INFO,
            toDecoderInfoJS(streamInformation.videoDecoderInfo)
        )
        streamInfoJsMap.putInt(
            STREAM_INFO_DROPPED_TO_KEY_FRAME_COUNT,
            streamInformation.droppedToKeyframeCount
        )
        streamInfoJsMap.putDouble(
            STREAM_INFO_TOTAL_PLAY_TIME_MS,
            streamInformation.totalPlayTimeMs.toDouble()
        )
        streamInfoJsMap.putDouble(
            STREAM_INFO_TOTAL_PAUSED_TIME_MS,
            streamInformation.totalPausedTimeMs.toDouble()
        )
        streamInfoJsMap.putInt(
            STREAM_INFO_NUMBER_OF_STALLS,
            streamInformation.numberOfStalls
        )
        streamInfoJsMap.putDouble(
            STREAM_INFO_STALL_RATE,
            streamInformation.stallRate.toDouble()
        )
        streamInfoJsMap.putDouble(
            STREAM_INFO_STALL_WAIT_RATIO,
            streamInformation.stallWaitRatio.toDouble()
        )
        streamInfoJsMap.putDouble(
            STREAM_INFO_TIME_WEIGHTED_INDICATED_BITRATE,
            streamInformation.timeWeightedIndicatedBitRate.toDouble()
        )
        streamInfoJsMap.putDouble(
            STREAM_INFO_TOTAL_STALL_TIME_MS,
            streamInformation.totalStallTimeMs.toDouble()
        )
        streamInfoJsMap.putDouble(
            STREAM_INFO_VIDEO_FRAME_PROCESSING_OFFSET_AVERAGE,
            streamInformation.videoFrameProcessingOffsetAverage.toDouble()
        )
        streamInfoJsMap.putMap(
            STREAM_INFO_VIDEO_RESOLUTION,
            toVideoResolution(streamInformation.videoResolution)
        )

        if (isLive) streamInfoJsMap.putDouble(
            STREAM_INFO_PROGRAM_WATCHED_DURATION_MS,
            streamInformation.programWatchedDurationMs.toDouble()
        )

        // The startup timing breakdown comes from streamStartUpTimeData and is sent as three flat
        // fields next to the others.
        streamInfoJsMap.putDouble(
            LICENSE_LOAD_TIME_MS,
            streamInformation.streamStartUpTimeData.licenseLoadTimeMs.toDouble()
        )

        streamInfoJsMap.putDouble(
            PRE_ROLL_AD_LOAD_TIME_MS,
            streamInformation.streamStartUpTimeData.preRollAdLoadTimeMs.toDouble()
        )

        streamInfoJsMap.putDouble(
            SSAI_STREAM_URL_FETCH_TIME_MS,
            streamInformation.streamStartUpTimeData.ssaiStreamUrlFetchTimeMs.toDouble()
        )
    }
}

/**
 * Exact, case-sensitive event names; anything else becomes UNKNOWN.
 */
fun toStreamTimelineEvent(streamTimelineEvent: String) : StreamTimelineEvent {
    return when(streamTimelineEvent) {
        "liveEventStart"  -> StreamTimelineEvent.LIVE_EVENT_START
        "liveProgramStart" -> StreamTimelineEvent.LIVE_PROGRAM_START
        "liveEventEnd" -> StreamTimelineEvent.LIVE_EVENT_END
        "liveProgramEnd" -> StreamTimelineEvent.LIVE_PROGRAM_END
        "overflowEventEnd" -> StreamTimelineEvent.OVERFLOW_EVENT_END
        "blackout" -> StreamTimelineEvent.BLACKOUT
        "gameEvent" -> StreamTimelineEvent.GAME_EVENT
        "gameInfo" -> StreamTimelineEvent.GAME_INFO
        else -> StreamTimelineEvent.UNKNOWN
    }
}

/**
 * Only blackout metadata is recognised: without a blackoutAction key the result is null. A missing
 * blackoutUrl becomes empty text, and a null blackoutAction value leaves the result null.
 */
fun toStreamTimelineMetadata(streamTimelineMetadata: ReadableMap) : StreamTimelineMetadata? {

    var blackoutMetadata: StreamTimelineMetadata? = null

    if (streamTimelineMetadata.hasKey("blackoutAction")) {
        val blackoutUrl = if (streamTimelineMetadata.hasKey("blackoutUrl")) streamTimelineMetadata.getString("blackoutUrl") else ""
        val blackoutAction = if (streamTimelineMetadata.hasKey("blackoutAction")) streamTimelineMetadata.getString("blackoutAction")?.let { toBlackoutAction(it) } else BlackoutAction.DENY
        blackoutAction?.let { nonNullBlackoutAction ->
            blackoutMetadata = BlackoutMetadata(
                blackoutAction = nonNullBlackoutAction,
                blackoutUrl = blackoutUrl)
        }
    }

    return blackoutMetadata
}

/**
 * Sweeper type is sent by enum name, or null when absent.
 */
fun toSweeperCuepointsInfoJs(sweeperCuePointMetadata: SweeperCuePointMetadata): WritableMap {
    val cuePointMetaData = Arguments.createMap()
    cuePointMetaData.putString(
        PE_SWEEPER_ID,
        sweeperCuePointMetadata.sweeperID
    )
    cuePointMetaData.putString(
        PE_SWEEPER_TITLE,
        sweeperCuePointMetadata.sweeperTitle
    )
    cuePointMetaData.putDouble(
        PE_SWEEPER_DURATION_MS,
        sweeperCuePointMetadata.sweeperDurationMs.toDouble()
    )
    cuePointMetaData.putString(PE_SWEEPER_TYPE, sweeperCuePointMetadata.sweeperType?.name)
    return cuePointMetaData
}

/**
 * Track duration is written only when set, so JS sees the key missing rather than null.
 */
fun toTrackCuePoints(trackCuePointMetadata: TrackCuePointMetadata): WritableMap {
    val cuePointMetaData = Arguments.createMap()
    cuePointMetaData.putString(
        PE_TRACK_ALBUM_NAME,
        trackCuePointMetadata.trackAlbumName
    )
    cuePointMetaData.putString(
        PE_TRACK_ALBUM_PUBLISHER,
        trackCuePointMetadata.trackAlbumPublisher
    )
    cuePointMetaData.putString(
        PE_TRACK_ALBUM_YEAR,
        trackCuePointMetadata.trackAlbumYear
    )
    cuePointMetaData.putString(
        PE_TRACK_ARTIST_NAME,
        trackCuePointMetadata.trackArtistName
    )
    cuePointMetaData.putString(
        PE_TRACK_COVER_URL,
        trackCuePointMetadata.trackCoverURL
    )
    trackCuePointMetadata.trackDisplayDurationMs?.also {
        cuePointMetaData.putDouble(
            PE_TRACK_DISPLAY_DURATION_MS,
            it.toDouble()
        )
    }
    cuePointMetaData.putString(
        PE_TRACK_DISPLAY_TITLE,
        trackCuePointMetadata.trackDisplayTitle
    )
    cuePointMetaData.putString(PE_TRACK_ID, trackCuePointMetadata.trackID)
    return cuePointMetaData
}

/**
 * Describes one track variant for JS and adds a displayName: the language's name in that language,
 * first letter capitalised, so fr gives Français.
 */
fun toTrackVariantInfoJS(variantInfo: TrackVariantInfo): WritableMap {
    val trackVariantInfo = Arguments.createMap()
    trackVariantInfo.putString("languageCode", variantInfo.languageCode)
    trackVariantInfo.putString("mimeType", variantInfo.mimeType)
    trackVariantInfo.putString("type", variantInfo.type.name)
    trackVariantInfo.putInt("bitRate", variantInfo.bitRate)
    trackVariantInfo.putInt("channelCount", variantInfo.channelCount)
    trackVariantInfo.putString("codecs", variantInfo.codecs)
    trackVariantInfo.putInt("sampleRate", variantInfo.sampleRate)
    trackVariantInfo.putString("id", variantInfo.id)
    trackVariantInfo.putInt("height", variantInfo.height)
    trackVariantInfo.putInt("width", variantInfo.width)

    // Java's getDisplayLanguage returns the code itself when it has no name for it.
    val localeObj = Locale(variantInfo.languageCode)
    val localeName =
        localeObj.getDisplayLanguage(localeObj).replaceFirstChar { it.titlecase(Locale.ROOT) }
    trackVariantInfo.putString("displayName", localeName)
    trackVariantInfo.putString("isoLanguageCode", variantInfo.iso3LanguageCode)
    val roleArray = Arguments.createArray()
    for (role in variantInfo.roles) {
        roleArray.pushString(role.name)
    }
    trackVariantInfo.putArray("role", roleArray)
    return trackVariantInfo
}

// Maps the JS obstruction purpose to the ad overlay UI scope value
fun toUIScope(uiScopeString: String): Int {
    // Purposes other than the three listed give 2: closeAd gives 1, and an unknown purpose such as
    // other gives 2.
    return when (uiScopeString) {
        "playbackControls" -> 0
        "closeAd" -> 1
        "notVisible" -> 3
        else -> 2
    }
}

fun toVariantInfoJS(variantInfo: TrackVariantInfo?): WritableMap {
    val trackVariantInfoJS = Arguments.createMap()

    return trackVariantInfoJS
}

fun toVideoResolution(videoResolution: VideoResolution): WritableMap {
    val videoResolutionJS = Arguments.createMap()
    videoResolutionJS.putInt(
        VIDEO_RESOLUTION_HEIGHT,
        videoResolution.height
    )
    videoResolutionJS.putInt(
        VIDEO_RESOLUTION_WIDTH,
        videoResolution.width
    )
    return videoResolutionJS
}

/**
 * Rebuilds a TrackVariantInfo from JS: languageCode, mimeType and type are required, with type
 * matched exactly by valueOf; optional numbers are set only when present, and each role string
 * goes through toRole.
 */
fun trackVariantInfoFrom(variantInfoJS: ReadableMap): TrackVariantInfo {
    val builder = TrackVariantInfo.Builder()
    builder
        .languageCode(requireNotNull(variantInfoJS.getString("languageCode")))
        .mimeType(requireNotNull(variantInfoJS.getString("mimeType")))
        .type(
            TrackVariantInfo.Type.valueOf(
                requireNotNull(
                    variantInfoJS.getString(
                        "type"
                    )
                )
            )
        )
    if (variantInfoJS.hasKey("channelCount")) builder.channelCount(
        variantInfoJS.getInt("channelCount")
    )
    if (variantInfoJS.hasKey("sampleRate")) builder.sampleRate(
        variantInfoJS.getInt(
            "sampleRate"
        )
    )
    if (variantInfoJS.hasKey("height")) builder.height(
        variantInfoJS.getInt("height")
    )
    if (variantInfoJS.hasKey("width")) builder.width(
        variantInfoJS.getInt("width")
    )
    variantInfoJS.getString("codecs")?.let { codecs ->
        builder.codecs(codecs)
    }

    variantInfoJS.getString("id")?.let { id ->
        builder.id(id)
    }

    // Roles keep their array order; unknown names become NONE instead of being dropped.
    variantInfoJS.getArray("role")?.let { rolesJS ->
        val size = rolesJS.size()
        val roles = ArrayList<AudioTrackRole>(size)
        for ( i in 0 until size) {
            roles.add(toRole(rolesJS.getString(i)))
        }
        builder.roles(roles)
    }
    return builder.build()
}

/**
 * Applies the config options shared by all players to a builder whose media fields are already
 * set, ending with media metadata, and returns the same builder instance.
 */
fun updatePlayerBuilderFrom(builder: PlayerBuilder, playerConfigJS: ReadableMap): PlayerBuilder {
    builder.networkStack(toNetworkStackJS(playerConfigJS))
    // Download ID
    val downloadID = if (playerConfigJS.hasKey(PLAYER_ARG_DOWNLOAD_ID)) playerConfigJS.getString(
        PLAYER_ARG_DOWNLOAD_ID
    ) else null
    val decoderConfiguration = hasDecoderConfiguration(playerConfigJS)
    // Repeat Playback On Stream End
    val repeatPlaybackOnStreamEnd =
        if (playerConfigJS.hasKey(REPEAT_PLAYBACK_ON_STREAM_END)) playerConfigJS.getBoolean(
            REPEAT_PLAYBACK_ON_STREAM_END
        ) else false
    // Turned on only through hasEnabledSecurityChecks; the check list may then be empty when the
    // array is missing.
    if (hasEnabledSecurityChecks(playerConfigJS)) {
        builder.enableSecurityChecks(getSecurityChecks(playerConfigJS))
    }

    builder.repeatPlaybackOnStreamEnd(repeatPlaybackOnStreamEnd)
    if (downloadID != null) {
        builder.downloadID(downloadID)
    }
    if(decoderConfiguration != null) {
        builder.setDecoderConfiguration(decoderConfiguration)
    }

    configurePlaybackProperties(playerConfigJS, builder)
    // Thumbnail KeyFrame
    val keyframeMetaJS =
        if (playerConfigJS.hasKey(PLAYER_KEY_FRAME)) playerConfigJS.getMap(
            PLAYER_KEY_FRAME
        ) else null
    // Thumbnail preview is configured only when a keyframe map is present; the extended config
    // values stay null when their map or key is missing.
    val kfMetaData =
        keyframeMetaJS?.let { keyframeMetaDataFrom(it) }
    // Thumbnail Preview Props.
    val thumbnailExtendedConfig =
        playerConfigJS.getMap(PLAYER_THUMBNAIL_EXTENDED_CONFIG)
    val noOfMinPreFetchedDownloadThumbs =
        if (thumbnailExtendedConfig?.hasKey(PLAYER_THUMBNAIL_MAX_CONCURRENT_DOWNLOADS) == true) thumbnailExtendedConfig.getInt(
            PLAYER_THUMBNAIL_MAX_CONCURRENT_DOWNLOADS
        ) else null
    val isPrefetchRequired =
        if (thumbnailExtendedConfig?.hasKey(PLAYER_THUMBNAIL_PREFETCH) == true) thumbnailExtendedConfig.getBoolean(
            PLAYER_THUMBNAIL_PREFETCH
        ) else null
    val thumbnailDeleteOnExit =
        if (thumbnailExtendedConfig?.hasKey(PLAYER_THUMBNAIL_DELETE_ON_EXIT) == true) thumbnailExtendedConfig.getBoolean(
            PLAYER_THUMBNAIL_DELETE_ON_EXIT
        ) else null
    kfMetaData?.also {
        // keyframeDurationMs multiplies the truncated frequency by 1_000: a frequency of 10 gives
        // 10000 ms, and 2.5, already truncated to 2, gives 2000 ms.
        builder.thumbnailPreviewProperties(
            thumbnailPreviewEndpointUrl = kfMetaData.keyFrameUrl,
            maxConcurrentThumbnailDownloads = noOfMinPreFetchedDownloadThumbs,
            thumbnailPreviewConfig = ThumbnailPreviewConfig(
                noOfColumns = kfMetaData.noOfColumns,
                noOfRows = kfMetaData.noOfRows,
                thumbnailHeight = kfMetaData.thumbnailHeight,
                thumbnailWidth = kfMetaData.thumbnailWidth,
                keyframeDurationMs = kfMetaData.frequency * 1_000,
                isPrefetchRequired = isPrefetchRequired,
                shouldDeleteFromDiskOnExit = thumbnailDeleteOnExit
            )
        )
    }

    // Media Metadata
    addMediaMetadata(playerConfigJS, builder)

    return builder
}
