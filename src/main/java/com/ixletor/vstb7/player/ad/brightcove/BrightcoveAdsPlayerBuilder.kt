package com.ixletor.vstb7.player.ad.brightcove

import android.app.Application
import android.content.Context

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.pal.PALFactory
import com.ixletor.vstb7.pal.PALSession
import com.ixletor.vstb7.pal.model.PALConfiguration
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.brightcove.internal.BrightcoveAdsPlayer
import com.ixletor.vstb7.player.ad.brightcove.internal.util.handleVMAPAndWebVTTSequentialDownloads
import com.ixletor.vstb7.player.ad.brightcove.model.BrightcoveAdCuePoint
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicy
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.util.WebVTTThumbnailMetadata

/**
 * A Builder used for instantiating a [BrightcovePlayer] instance.
 *
 * VMAP ad URL can be set by calling [vmapURL]
 *
 */
class BrightcoveAdsPlayerBuilder : PlayerBuilder() {

    //The default Ad Playback Policy
    private var adPlaybackPolicy: AdPlaybackPolicy = DefaultAdCuePointPlaybackPolicy()

    private var playbackPolicyHandler: PlaybackPolicyHandler? = null
    private var playbackPolicyHandlerListener: PlaybackPolicyHandler.Listener? = null
    /**
     * Passed to the PAL session factory together with the configuration.
     */
    private var allowPALSessionDataStorage: Boolean = false

    private var palConfiguration: PALConfiguration? = null
    /**
     * Null means no VMAP or WebVTT downloads are made and the media URL is played directly.
     */
    private var vmapURL: String? = null

    /**
     * Sets the ad playback policy for the playback policy handler when it is not explicitly specified
     *
     * @param adPlaybackPolicy provides the behavior to skip or play ads at certain cue points based on the provided time
     *
     * @return A reference to this builder to allow for method chaining
     */
    fun adPlaybackPolicy(adPlaybackPolicy: AdPlaybackPolicy) : BrightcoveAdsPlayerBuilder {
        // Used only when no handler is set through playbackPolicyHandler.
        this.adPlaybackPolicy = adPlaybackPolicy
        return this
    }

    /**
     * Sets the optional VMAP URL that should be loaded alongside the media
     */
    fun vmapURL(vmapURL: String) : BrightcoveAdsPlayerBuilder {
        this.vmapURL = vmapURL
        return this
    }

    /**
     * The optional [PALConfiguration] is required to dynamically replace the
     * [PAL_SESSION_NONCE_TOKEN_URL_QUERY_PARAM_TEMPLATE] placeholder inside media / VMAP URLs.
     *
     * The [allowPALSessionDataStorage] optional parameter needs only be defined if a retained PAL Session is desired.
     *
     */
    fun palConfiguration(
        palConfiguration: PALConfiguration,
        allowPALSessionDataStorage: Boolean = false
    ) : BrightcoveAdsPlayerBuilder {
        this.palConfiguration = palConfiguration
        this.allowPALSessionDataStorage = allowPALSessionDataStorage
        return this
    }

    //region Setters
    /**
     * Optionally sets [PlaybackPolicyHandler] to be used by the [BrightcovePlayer].
     * If not, it will set the default [DefaultAdCuePointPlaybackPolicyHandler] based on the policy provided through [adPlaybackPolicy]
     *
     * @param playbackPolicyHandler the playback policy handler to determine what should be restricted with regards to user interaction with the player
     *
     * @return A reference to this builder to allow for method chaining
     */
    fun playbackPolicyHandler(playbackPolicyHandler: PlaybackPolicyHandler) : BrightcoveAdsPlayerBuilder {
        this.playbackPolicyHandler = playbackPolicyHandler
        return this
    }

    /**
     * Sets [PlaybackPolicyHandler.Listener] to be notified of changes in the playback policy state on the [BrightcovePlayer].
     *
     * @param playbackPolicyHandlerListener the listener that will be notified of changes to the playback policy state
     *
     * @return A reference to this builder to allow for method chaining
     */
    fun playbackPolicyHandlerListener(playbackPolicyHandlerListener: PlaybackPolicyHandler.Listener) : BrightcoveAdsPlayerBuilder {
        this.playbackPolicyHandlerListener = playbackPolicyHandlerListener
        return this
    }
    //endregion

    //region Build Section
    /**
     * Creates a [BrightcovePlayer]
     *
     * Note that if [playbackPolicyHandler] is omitted, the default one ([DefaultAdCuePointPlaybackPolicyHandler])
     * will be instantiated using [adPlaybackPolicy]
     *
     * @param platformContext the platform context to use
     * @param logger the logger to use
     *
     * @return A reference to the built BrightcovePlayer otherwise returns an error on failure
     */
    suspend fun buildAsync(
        platformContext: Any,
        logger: Logger = defaultPlayerLogger
    ) : Result<BrightcovePlayer, Error> {

        try {
            // A non-Application context makes check throw, which becomes a Failure with code
            // 527619. The later cast to Context relies on this check.
            check(platformContext is Application)
        }
        catch (ex: Exception) {
            defaultPlayerLogger.trace { "Player Builder prerequisites error: ${ex.message}" }
            return Result.Failure(Error.create(527619,
                "Player build prerequisites check failure: ${ex.message}"))
        }

        // An empty media URL never counts as dynamic, even when a PAL configuration is set.
        val isMediaDynamicPALUrl = mediaURL.run {
            isNotEmpty() && contains(PAL_SESSION_NONCE_TOKEN_URL_QUERY_PARAM_TEMPLATE)
        }

        val isVmapDynamicPALUrl = vmapURL.run {
            this != null && contains(PAL_SESSION_NONCE_TOKEN_URL_QUERY_PARAM_TEMPLATE)
        }

        // Local copies let the compiler smart-cast these mutable properties after the null checks
        // below.
        @Suppress("NAME_SHADOWING")
        val palConfiguration = palConfiguration

        @Suppress("NAME_SHADOWING")
        val vmapURL = vmapURL

        // A session is created only when some URL holds the placeholder and a configuration was
        // given. Otherwise URLs keep any placeholder unchanged.
        val palSession =
            if ((isMediaDynamicPALUrl || isVmapDynamicPALUrl) && palConfiguration != null)
                PALFactory.createPALSession(platformContext as Context, palConfiguration, allowPALSessionDataStorage)
            else
                null

        //The Media URL with or without its nonce replaced.
        var dynamicPALMediaURL: String = mediaURL
        var dynamicPALVmapURL: String? = vmapURL

        if (palSession != null) {
           // A failed initialization is only logged. The build continues with the placeholder left
           // in both URLs, and the session is still handed to the player.
           val  result = palSession.initialize()

            when (result) {
                is Result.Success -> {
                    if (isMediaDynamicPALUrl) {
                        // Every occurrence of the placeholder is replaced with the nonce, not just
                        // the first.
                        dynamicPALMediaURL = mediaURL.replace(PAL_SESSION_NONCE_TOKEN_URL_QUERY_PARAM_TEMPLATE, result.value)
                    }
                    if (isVmapDynamicPALUrl) {
                        dynamicPALVmapURL = vmapURL?.replace(PAL_SESSION_NONCE_TOKEN_URL_QUERY_PARAM_TEMPLATE, result.value)
                    }
                }
                is Result.Failure -> defaultPlayerLogger.trace { result.value.toString() }
            }
        }

        var adCuePoints: List<BrightcoveAdCuePoint>? = null
        var webVTTThumbnailMetadata: List<WebVTTThumbnailMetadata>? = null

        //The content URL obtained from the VMAP downloads, used instead of the media URL when present.
        var contentURL: String? = null

        // VMAP and WebVTT downloads happen only when a VMAP URL was set. Any download error ends
        // the build with that error.
        dynamicPALVmapURL?.let { url ->

            val (downloads, error) = handleVMAPAndWebVTTSequentialDownloads(url, logger = logger)
            if (error != null) {
                defaultPlayerLogger.trace { error.toString() }
                return Result.Failure(error)
            }
            adCuePoints = downloads?.second
            webVTTThumbnailMetadata = downloads?.third
            contentURL = downloads?.first
            // With a VMAP URL, the downloads must yield a content URL. A null makes checkNotNull
            // throw, which becomes the same 527619 failure as above.
            try {
                checkNotNull(contentURL)
            }
            catch (ex: Exception) {
                defaultPlayerLogger.trace { "Player Builder prerequisites error: ${ex.message}" }
                return Result.Failure(Error.create(527619,
                    "Player build prerequisites check failure: ${ex.message}"))
            }
        }

        // A content URL from the VMAP downloads takes precedence over the media URL.
        val player = buildBrightcoveAdsPlayer(
                contentURL ?: dynamicPALMediaURL,
                adCuePoints,
                webVTTThumbnailMetadata,
                platformContext = platformContext,
                palSession = palSession,
                logger = logger
        )

        return Result.Success(player)
    }

    private fun buildBrightcoveAdsPlayer(
        contentURL: String,
        adCuePoints: List<BrightcoveAdCuePoint>?,
        webVTTThumbnailMetadata: List<WebVTTThumbnailMetadata>?,
        platformContext: Any,
        palSession: PALSession? = null,
        logger: Logger = defaultPlayerLogger) : BrightcoveAdsPlayer {

        // This writes the logger and resolved URL into the base builder's state, since super.build
        // reads them from there. The media URL held by this builder is overwritten.
        super.logger(logger)
        super.mediaURL(contentURL)

        val player = composablePlayerWith(super.build(platformContext))

        // The default handler is created for this player only and is not stored in this builder.
        val handler = playbackPolicyHandler
            ?: DefaultAdCuePointPlaybackPolicyHandler(player, adPlaybackPolicy)

        return BrightcoveAdsPlayer(
            player,
            adCuePoints,
            webVTTThumbnailMetadata,
            handler,
            playbackPolicyHandlerListener,
            palSession,
            logger
        )
    }

    //region Overriden Functions
    @Deprecated("Deprecated")
    override fun build(platformContext: Any): Player {
        return super.build(platformContext)
    }

}
