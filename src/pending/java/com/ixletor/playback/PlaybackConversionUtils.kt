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

fun addMediaMetadata(
    playerConfigJS: ReadableMap,
    playerBuilder: PlayerBuilder
) {
    playerConfigJS.getMap(PLAYER_ARG_MEDIA_METADATA)?.also {
        playerBuilder.mediaMetadata(toMediaMetadata(it))
    }
}

fun configurePlaybackProperties(playerConfigJS: ReadableMap, builder: PlayerBuilder) {
    // No-op when the key is missing or holds null, so the builder's defaults apply.
    if (playerConfigJS.hasKey(PLAYER_ARG_PLAY_BACK_PROPERTIES) && playerConfigJS.getMap(
            PLAYER_ARG_PLAY_BACK_PROPERTIES
        ) != null
    ) {
        playerConfigJS.getMap(PLAYER_ARG_PLAY_BACK_PROPERTIES)?.also { playbackPropertiesConfig ->
            builder.playbackProperties(playbackPropertiesFrom(playbackPropertiesConfig))
        }
    }
}

fun configurePlayerNotificationProperties(playerConfigJS: ReadableMap): PlayerNotificationProperties {
    if (playerConfigJS.hasKey(AUDIO_PLAYER_PROPERTIES) && playerConfigJS.getMap(
            AUDIO_PLAYER_PROPERTIES
        ) != null
    ) {
        // The return inside also exits the function, so the default below is used only when the
        // map is missing or null.
        playerConfigJS.getMap(AUDIO_PLAYER_PROPERTIES)?.also { playbackPropertiesConfig ->
            return playerNotificationPropertiesFrom(playbackPropertiesConfig)
        }
    }
    return PlayerNotificationProperties()
}

fun playerBuilderFrom(playerConfigJS: ReadableMap): PlayerBuilder {
    // mediaURL and mediaType are mandatory. A missing one throws IllegalArgumentException.
    val mediaURL = requireNotNull(playerConfigJS.getString(PLAYER_ARG_MEDIA_URL))
    val mediaType = requireNotNull(playerConfigJS.getString(PLAYER_ARG_MEDIA_TYPE))
    val drmLicenseURL = playerConfigJS.getString(PLAYER_ARG_DRM_LICENSE_URL)
    val drmType = playerConfigJS.getString(PLAYER_ARG_DRM_TYPE)
    val preferredSubtitleLanguage = playerConfigJS.getString(PREFERRED_SUBTITLE_LANGUAGE)
    val preferredAudioLanguage = playerConfigJS.getString(PREFERRED_AUDIO_LANGUAGE)
    val playerBuilder = PlayerBuilder().apply {
        mediaURL(mediaURL)
        // valueOf needs the exact enum name: "HLS" works, but "hls" throws
        // IllegalArgumentException. toPlayerMediaType is the case-insensitive alternative.
        mediaType(PlayerMediaType.valueOf(mediaType))
        drmLicenseURL(drmLicenseURL ?: "")
        // Without a drmType the scheme is NONE. A value that is given must match a DRMScheme name
        // exactly or valueOf throws.
        drmScheme(drmType?.let { DRMScheme.valueOf(it) } ?: DRMScheme.NONE)
        preferredSubtitleLanguage?.let { preferredSubtitleLanguage(it) }
        preferredAudioLanguage?.let { preferredAudioLanguage(it) }
    }
    // Everything beyond media, DRM and language settings is applied by updatePlayerBuilderFrom.
    return updatePlayerBuilderFrom(playerBuilder, playerConfigJS)
}

fun playerNotificationPropertiesFrom(audioPlayerPropertiesJS: ReadableMap): PlayerNotificationProperties {
    val builder = PlayerNotificationProperties.Builder()

    if (audioPlayerPropertiesJS.hasKey(PLAYER_NOTIFICATION_ID)) {
        builder.playerNotificationId(audioPlayerPropertiesJS.getInt(PLAYER_NOTIFICATION_ID))
    }

    if (audioPlayerPropertiesJS.hasKey(PLAYER_NOTIFICATION_CHANNEL_ID)) {
        // A null channel id is passed as an empty string.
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
    // Security checks are added only when playback on insecure devices is explicitly disallowed.
    if (hasEnabledSecurityChecks(playerConfigJS)) {
        builder.enableSecurityChecks(getSecurityChecks(playerConfigJS))
    }

    builder.repeatPlaybackOnStreamEnd(repeatPlaybackOnStreamEnd)
    // The download ID is set only when the key holds a non-null string.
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
    // Thumbnail preview is configured only when a keyframe map is given. The extended thumbnail
    // config has no effect on its own.
    kfMetaData?.also {
        // The keyframe frequency is multiplied by 1 000, so 2 gives 2 000. Because the frequency
        // was truncated on read, 2.5 also gives 2 000.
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
