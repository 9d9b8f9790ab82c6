/*
 * Builds an audio-only player from the playlist items and settings gathered by the base builder,
 * taking the stream, download and DRM settings from the first playlist item. build() must be
 * called with an Application, and only after at least one item was added; the two setters here
 * return the builder, so they can be chained before it.
 */
package com.ixletor.vstb7.player.audio.browser

import android.app.Application
import com.ixletor.vstb7.player.MediaPlaylistPlayerBuilder
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerGlobalResources
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.model.DRMScheme

/**
 * Builder for an audio [Player].
 */
class AudioPlayerBuilder : MediaPlaylistPlayerBuilder() {
    private var isPlayerForHeadUnit: Boolean? = null
    private var playerNotificationProperties: PlayerNotificationProperties? = null

    override fun build(platformContext: Any): Player {
        // check throws IllegalStateException for any other context, such as an Activity.
        check(platformContext is Application)

        // An empty playlist fails here, before the first item is read below.
        check(!mediaPlaylistItems.isEmpty())

        val contentUrl = mediaPlaylistItems[0].baseConfiguration.contentURL
        // Without a download configuration, the content URL doubles as the download ID.
        val downloadId = mediaPlaylistItems[0].downloadConfiguration?.downloadID ?: contentUrl

        val mediaType = mediaPlaylistItems[0].baseConfiguration.mediaType
        val licenseURL = mediaPlaylistItems[0].drmConfiguration?.licenseURL
        // A missing DRM configuration gives a null license URL and the WIDEVINE scheme.
        val drmScheme = mediaPlaylistItems[0].drmConfiguration?.drmScheme ?: DRMScheme.WIDEVINE

        // Only the first item fixes the content URL, media type and DRM, while the full list is
        // still passed as mediaPlaylistItems. The player is marked audio-only and gets the
        // notification properties set on this builder, or null.
        return CorePlayer(
            looper = PlayerGlobalResources.playbackLooper,
            contentURL = contentUrl,
            mediaType = mediaType,
            licenseUrl = licenseURL,
            drmScheme = drmScheme,
            downloadID = downloadId,
            mediaPlaylistItems = mediaPlaylistItems,
            appContext = platformContext,
            playerLogger = logger,
            userAgent = userAgent,
            playbackProperties = playbackProperties,
            null,
            null,
            null,
            allowPlaybackOnInsecureDevice = allowPlaybackOnInsecureDevice,
            additionalSecurityPolicy = additionalSecurityPolicy,
            repeatPlaybackOnStreamEnd = repeatPlaybackOnStreamEnd,
            networkStack = networkStack,
            null,
            null,
            null,
            preferredSubtitleLanguage = preferredSubtitleLanguage,
            preferredAudioLanguage = preferredAudioLanguage,
            seekPreference = seekPreference,
            renderingView = renderingView,
            renderingSurface = renderingSurface,
            customHeaders = customHeaders,
            decoderConfiguration = decoderConfiguration,
            audioOnly = true,
            properties = playerNotificationProperties,
            excludeMediaSession = excludeMediaSession,
        )
    }

    fun isPlayerForHeadUnit(isPlayerForHeadUnit: Boolean = false): AudioPlayerBuilder {
        this.isPlayerForHeadUnit = isPlayerForHeadUnit
        return this
    }

    fun playerNotificationProperties(playerNotificationProperties: PlayerNotificationProperties): AudioPlayerBuilder {
        this.playerNotificationProperties = playerNotificationProperties
        return this
    }
}
