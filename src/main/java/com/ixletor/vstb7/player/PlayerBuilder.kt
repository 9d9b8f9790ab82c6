/*
 * Collects playback settings through chained setters that store values on the builder and return
 * it, then build hands them all to a CorePlayer in one constructor call. Fields start with
 * defaults (DASH media, Widevine, the built-in network stack, playback allowed on insecure
 * devices, no extra security policies), so callers set only what differs. Setters can be called in
 * any order, and a repeated call to the same setter generally replaces the earlier value. build
 * needs an Application as its context and passes PlayerGlobalResources.playbackLooper, which stays
 * null until acquirePlayerResources has run.
 */
package com.ixletor.vstb7.player

import android.app.Application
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
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig

import androidx.media3.common.MediaMetadata

open class PlayerBuilder {
    /**
     * Url of the media that needs to be set to the player.
     */
    protected var mediaURL: String = ""
    private var mediaType: MediaType = MediaType.DASH
    private var mediaMetadata: MediaMetadata? = null
    private var preferredVideoMimeTypes: Array<String>? = null
    private var preferredAudioMimeTypes: Array<String>? = null
    private var seekPreference: SeekPreference? = null
    private var drmLicenseURL: String? = null
    private var drmScheme: DRMScheme = DRMScheme.WIDEVINE
    /**
     * Blank by default; build only prefers it over mediaURL when isNotBlank is true, so a value of
     * only spaces still falls back to mediaURL.
     */
    private var downloadID: String = ""
    /**
     * A fresh PlaybackProperties instance is created for each builder unless playbackProperties
     * replaces it.
     */
    private var playbackProperties: PlaybackProperties = PlaybackProperties();
    private var logger: Logger = defaultCorePlayerLogger
    private var userAgent: String? = null
    private var thumbnailPreviewEndpointUrl: String? = null
    private var thumbnailPreviewConfig: ThumbnailPreviewConfig? = null
    private var maxConcurrentThumbnailDownloads: Int? = null
    /**
     * Only enableSecurityChecks changes this, and only to false; no setter turns it back to true.
     */
    private var allowPlaybackOnInsecureDevice: Boolean = true
    /**
     * Stays empty unless enableSecurityChecks receives a non-null list.
     */
    private var additionalSecurityPolicy: List<Int> = emptyList()
    private var repeatPlaybackOnStreamEnd: Boolean = false
    /**
     * View and surface are independent fields; build passes both to CorePlayer without choosing
     * between them.
     */
    private var renderingView: View? = null
    private var renderingSurface: Surface? = null
    private var networkStack: NetworkStack = NetworkStack.BUILT_IN
    private var customHeaders: Map<String,String>? = null
    private var decoderConfiguration: DecoderConfiguration = DecoderConfiguration()
    private var preferredSubtitleLanguage: String? = null
    private var preferredAudioLanguage: String? = null
    private var excludeMediaSession = false

    fun mediaURL(url: String): PlayerBuilder {
        mediaURL = url
        return this
    }

    fun mediaMetadata(mediaMetadata: MediaMetadata): PlayerBuilder {
        this.mediaMetadata = mediaMetadata
        return this
    }

    fun mediaType(type: MediaType): PlayerBuilder {
        mediaType = type
        return this
    }

    fun userAgent(agent: String): PlayerBuilder {
        userAgent = agent
        return this
    }

    fun seekPreference(seekPreference: SeekPreference): PlayerBuilder{
        this.seekPreference = seekPreference
        return this
    }

    fun drmLicenseURL(url: String): PlayerBuilder {
        drmLicenseURL = url
        return this
    }

    fun drmScheme(scheme: DRMScheme): PlayerBuilder {
        drmScheme = scheme
        return this
    }

    fun downloadID(id: String): PlayerBuilder {
        downloadID = id
        return this
    }

    fun logger(logger: Logger): PlayerBuilder {
        this.logger = logger
        return this
    }

    fun playbackProperties(properties: PlaybackProperties): PlayerBuilder {
        playbackProperties = properties
        return this;
    }

    /**
     * All three thumbnail values are written together, so omitting an optional argument resets an
     * earlier value to null.
     */
    fun thumbnailPreviewProperties(thumbnailPreviewEndpointUrl: String, maxConcurrentThumbnailDownloads: Int? = null , thumbnailPreviewConfig: ThumbnailPreviewConfig? = null): PlayerBuilder {
        this.thumbnailPreviewEndpointUrl = thumbnailPreviewEndpointUrl
        this.maxConcurrentThumbnailDownloads = maxConcurrentThumbnailDownloads
        this.thumbnailPreviewConfig = thumbnailPreviewConfig
        return this
    }

    /**
     * Flag to enable/disable playback on insecure device.
     *
     * @param additionalSecurityPolicies additionalSecurityPolicies to check device security.
     */
    fun enableSecurityChecks(additionalSecurityPolicies : List<Int>? = null): PlayerBuilder {
        // One-way switch: passing null keeps any policy list set by an earlier call while still
        // disabling insecure playback.
        allowPlaybackOnInsecureDevice = false
        additionalSecurityPolicies?.let {
            additionalSecurityPolicy = it
        }
        return this
    }

    fun preferredVideoMimeTypes(preferredVideoMimeTypes: Array<String>): PlayerBuilder {
        this.preferredVideoMimeTypes = preferredVideoMimeTypes
        return this
    }

    fun preferredAudioMimeTypes(preferredAudioMimeTypes: Array<String>): PlayerBuilder {
        this.preferredAudioMimeTypes = preferredAudioMimeTypes
        return this
    }

    fun preferredSubtitleLanguage(languageCode: String): PlayerBuilder {
        this.preferredSubtitleLanguage = languageCode
        return this
    }

    fun preferredAudioLanguage(languageCode: String): PlayerBuilder {
        this.preferredAudioLanguage = languageCode
        return this
    }

    fun repeatPlaybackOnStreamEnd(repeatPlayback: Boolean): PlayerBuilder {
        repeatPlaybackOnStreamEnd = repeatPlayback
        return this
    }

    /**
     * Setting this to true will prevent core player from setting player ins media session.
     * WARNING: EXTREME CAUTION SHOULD BE USED WHEN USING THIS. meaning you need to know what you are doing.
     */
    fun excludeMediaSession(excludeMediaSession: Boolean): PlayerBuilder {
        this.excludeMediaSession = excludeMediaSession
        return this
    }

    /**
     * The View which would be used by player to render content.
     */
    fun setRenderingView(view: View): PlayerBuilder{
        renderingView = view
        return this
    }

    /**
     * The Surface which would be used by player to render content.
     */
    fun setRenderingSurface(surface: Surface): PlayerBuilder{
        renderingSurface = surface
        return this
    }

    /**
     * Stack to be used in player to load media.
     */
    fun networkStack(networkStack: NetworkStack = NetworkStack.BUILT_IN): PlayerBuilder{
        // Calling with no argument resets the stack to BUILT_IN.
        this.networkStack = networkStack
        return this
    }

    /**
     * Custom Headers to be used when loading media.
     */
    fun setCustomHeaders(customHeaders: Map<String, String>?): PlayerBuilder {
        // Passing null clears any headers set earlier.
        this.customHeaders = customHeaders
        return this
    }

    /**
     * Configuration for the audio/video adapter.
     * Only for advanced use cases where we need fine customization of any of the
     * decoder configuration needed for playback. validations of the decoder configuration
     * is not performed and the validity of decoder configuration needs to be handled by the implementer.
     */
    fun setDecoderConfiguration(decoderConfiguration: DecoderConfiguration): PlayerBuilder {
        this.decoderConfiguration = decoderConfiguration
        return this
    }

    open fun build(platformContext: Any): Player {
        // check throws IllegalStateException for any non-Application context, before a player is
        // created.
        check(platformContext is Application)
        // For example, downloadID "abc" gives "abc", while "" or "  " gives mediaURL.
        val downloadedPlaybackUri = if (downloadID.isNotBlank()) {
            downloadID
        } else {
            mediaURL
        }

        // contentURL always receives mediaURL; only the downloadID argument gets the
        // download-or-URL choice made above.
        val player = CorePlayer(
            PlayerGlobalResources.playbackLooper,
            contentURL=mediaURL,
            mediaType = mediaType,
            licenseUrl = drmLicenseURL,
            drmScheme = drmScheme,
            downloadID = downloadedPlaybackUri,
            appContext = platformContext,
            playerLogger = logger,
            userAgent = userAgent,
            playbackProperties = playbackProperties,
            thumbnailPreviewURL = thumbnailPreviewEndpointUrl,
            maxConcurrentThumbnailDownloads = maxConcurrentThumbnailDownloads,
            thumbnailPreviewConfig = thumbnailPreviewConfig,
            allowPlaybackOnInsecureDevice = allowPlaybackOnInsecureDevice,
            additionalSecurityPolicy = additionalSecurityPolicy,
            repeatPlaybackOnStreamEnd = repeatPlaybackOnStreamEnd,
            networkStack = networkStack,
            mediaMetadata = mediaMetadata,
            preferredAudioMimeTypes = preferredAudioMimeTypes,
            preferredVideoMimeTypes = preferredVideoMimeTypes,
            preferredSubtitleLanguage = preferredSubtitleLanguage,
            preferredAudioLanguage = preferredAudioLanguage,
            seekPreference = seekPreference,
            renderingSurface = renderingSurface,
            renderingView = renderingView,
            customHeaders = customHeaders,
            decoderConfiguration = decoderConfiguration,
            excludeMediaSession = excludeMediaSession
        )

        // The builder is not reset, so calling build again creates another player with the same
        // settings.
        return player

    }
}
