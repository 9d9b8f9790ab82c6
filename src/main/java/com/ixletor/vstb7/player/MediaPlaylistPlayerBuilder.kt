/*
 * Collects player settings through chained setters that each change this builder and return it,
 * then turns them into a CorePlayer in build(). At least one playlist item must be added before
 * build(). The first item alone supplies the content URL, media ID, media type, license URL and
 * DRM scheme. Every other field starts with a default, so build() works with only a playlist item
 * set. Items are appended across calls rather than replaced, so reusing one builder accumulates
 * them.
 */
package com.ixletor.vstb7.player

import android.app.Application
import android.content.Context
import android.view.Surface
import android.view.View
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.internal.defaultCorePlayerLogger
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.SeekPreference

/**
 * Open, as is build(), so a subclass can change how the player is created.
 */
open class MediaPlaylistPlayerBuilder {
    /**
     * Written only by mediaPlaylistItems(), which overwrites it on each call.
     */
    internal var playlistPreloadConfiguration: PlaylistPreloadConfiguration? = null

    internal var repeatPlaybackOnStreamEnd: Boolean = false

    internal var userAgent: String? = null

    internal var seekPreference: SeekPreference? = null

    internal var preferredAudioLanguage: String? = null

    internal var preferredSubtitleLanguage: String? = null

    internal var renderingSurface: Surface? = null

    internal var renderingView: View? = null

    internal var customHeaders: MutableMap<String, String>? = null

    internal var excludeMediaSession: Boolean = false

    internal var decoderConfiguration: DecoderConfiguration = DecoderConfiguration()

    /**
     * Only ever appended to; its order is the playlist order, and index 0 drives the values
     * build() derives.
     */
    internal var mediaPlaylistItems:MutableList<MediaPlaylistItem> = ArrayList()

    internal var playbackProperties:PlaybackProperties = PlaybackProperties()

    internal var logger: Logger = defaultCorePlayerLogger

    /**
     * True until enableSecurityChecks() is called; no setter sets it back to true.
     */
    internal var allowPlaybackOnInsecureDevice = true

    /**
     * Stays empty unless enableSecurityChecks() receives a non-null list.
     */
    internal var additionalSecurityPolicy = listOf<Int>()

    internal var networkStack: NetworkStack = NetworkStack.BUILT_IN

    /**
     * Checks its preconditions and reads playback details from the first playlist item. It then
     * passes them, with every builder field, to a CorePlayer on the shared playback looper.
     */
    open fun build(platformContext: Any): Player {
        // check() throws IllegalStateException for any other context, including null, which also
        // lets the later Context cast succeed.
        check(platformContext is Application)
        // An empty playlist throws here instead of failing at the index-0 reads below.
        check(mediaPlaylistItems.isNotEmpty())

        val playbackURL = mediaPlaylistItems[0].baseConfiguration.contentURL
        val mediaDownloaderID = mediaPlaylistItems[0].downloadConfiguration?.downloadID
        // A download ID takes precedence: an item with downloadID "d1" gives "d1", while one
        // without download configuration gives its contentURL.
        val mediaId = mediaDownloaderID ?: playbackURL
        val mediaType = mediaPlaylistItems[0].baseConfiguration.mediaType
        val licenseURL = mediaPlaylistItems[0].drmConfiguration?.licenseURL
        // Falls back to WIDEVINE when there is no DRM configuration or its scheme is null.
        val drmScheme = mediaPlaylistItems[0].drmConfiguration?.drmScheme?: DRMScheme.WIDEVINE


        return CorePlayer(
                looper = PlayerGlobalResources.playbackLooper,
                contentURL = playbackURL,
                mediaType = mediaType,
                licenseUrl = licenseURL,
                drmScheme = drmScheme,
                downloadID = mediaId,
                mediaPlaylistItems = mediaPlaylistItems,
                appContext = platformContext as Context,
                playerLogger = logger,
                userAgent = userAgent,
                playbackProperties = playbackProperties,
                allowPlaybackOnInsecureDevice = allowPlaybackOnInsecureDevice,
                additionalSecurityPolicy = additionalSecurityPolicy,
                repeatPlaybackOnStreamEnd = repeatPlaybackOnStreamEnd,
                networkStack = networkStack,
                preferredSubtitleLanguage = preferredSubtitleLanguage,
                preferredAudioLanguage = preferredAudioLanguage,
                seekPreference = seekPreference,
                renderingView = renderingView,
                renderingSurface = renderingSurface,
                customHeaders = customHeaders,
                decoderConfiguration = decoderConfiguration,
                excludeMediaSession = excludeMediaSession,
                playlistPreloadConfiguration = playlistPreloadConfiguration
        )
    }

    /**
     * Keeps the caller's map object, so changes the caller makes to it before build() are still
     * read there.
     */
    fun customHeaders(customHeaders: MutableMap<String, String>): MediaPlaylistPlayerBuilder {
        this.customHeaders = customHeaders
        return this
    }

    fun playbackProperties(properties: PlaybackProperties): MediaPlaylistPlayerBuilder {
        this.playbackProperties = properties
        return this
    }

    /**
     * Calling it with no argument keeps any earlier policy list; for example, listOf(1) followed
     * by a bare call still leaves [1].
     */
    fun enableSecurityChecks(policies: List<Int>? = null): MediaPlaylistPlayerBuilder {
        allowPlaybackOnInsecureDevice = false
        if (policies != null) {
            additionalSecurityPolicy = policies
        }
        return this
    }

    fun renderingView(view: View): MediaPlaylistPlayerBuilder {
        renderingView = view
        return this
    }

    fun renderingSurface(surface: Surface): MediaPlaylistPlayerBuilder {
        renderingSurface = surface
        return this
    }

    fun logger(logger: Logger): MediaPlaylistPlayerBuilder {
        this.logger = logger
        return this
    }

    fun repeatPlaybackOnStreamEnd(repeatPlayback: Boolean): MediaPlaylistPlayerBuilder {
        repeatPlaybackOnStreamEnd = repeatPlayback
        return this
    }

    /**
     * A call without an argument resets the stack to BUILT_IN.
     */
    fun networkStack(networkStack: NetworkStack = NetworkStack.BUILT_IN): MediaPlaylistPlayerBuilder {
        this.networkStack = networkStack
        return this
    }

    fun preferredAudioLanguage(languageCode: String): MediaPlaylistPlayerBuilder {
        preferredAudioLanguage = languageCode
        return this
    }

    fun preferredSubtitleLanguage(languageCode: String): MediaPlaylistPlayerBuilder {
        preferredSubtitleLanguage = languageCode
        return this
    }

    fun userAgent(agent: String): MediaPlaylistPlayerBuilder {
        userAgent = agent
        return this
    }

    fun seekPreference(seekPreference: SeekPreference): MediaPlaylistPlayerBuilder {
        this.seekPreference = seekPreference
        return this
    }

    fun decoderConfiguration(decoderConfiguration: DecoderConfiguration):MediaPlaylistPlayerBuilder {
        this.decoderConfiguration = decoderConfiguration
        return this
    }

    fun excludeMediaSession(excludeMediaSession: Boolean): MediaPlaylistPlayerBuilder {
        this.excludeMediaSession = excludeMediaSession
        return this
    }

    /**
     * Appends, so the same item added twice appears twice in the playlist.
     */
    fun mediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem): MediaPlaylistPlayerBuilder {
        this.mediaPlaylistItems.add(mediaPlaylistItem)
        return this
    }

    /**
     * Appends the items and always replaces the preload configuration, so omitting it clears one
     * set by an earlier call.
     */
    fun mediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>, playlistPreloadConfiguration: PlaylistPreloadConfiguration? = null): MediaPlaylistPlayerBuilder {
        this.mediaPlaylistItems.addAll(mediaPlaylistItems)
        this.playlistPreloadConfiguration = playlistPreloadConfiguration
        return this
    }
}
