package com.ixletor.vstb7.player.ad.mediatailor

import android.app.Application
import android.content.Context
import android.net.Uri

import com.ixletor.vstb7.HttpClientConfiguration
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.pal.PALFactory
import com.ixletor.vstb7.pal.PALSession
import com.ixletor.vstb7.pal.model.PALConfiguration
import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicy
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.ad.mediatailor.configuration.SessionConfiguration
import com.ixletor.vstb7.player.ad.mediatailor.internal.MediaTailorAdsPlayer
import com.ixletor.vstb7.player.ad.mediatailor.internal.MediaTailorSessionImpl
import com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model.MediaTailorAdCuePoint
import com.ixletor.vstb7.player.composablePlayerWith

/**
 * # MediaTailorAdsPlayerBuilder
 * A builder class to facilitate the creation of a [MediaTailorPlayer] instance.
 */
class MediaTailorAdsPlayerBuilder : PlayerBuilder() {

    /** Whether to allow the storing of PAL session data. Default value is `false`. */
    private var allowPALSessionDataStorage : Boolean = false

    /** The Content URL of a last resort content media of the session to be played. */
    private var contentURL : String? = null

    /** AD break's cue points playback configuration */
    private var adPlaybackPolicy : AdPlaybackPolicy = DefaultAdCuePointPlaybackPolicy()

    /** [HttpClientConfiguration] for the HTTP calls made on the MediaTailor session */
    private var httpClientConfig = HttpClientConfiguration(
        DEFAULT_TIMEOUT_SECONDS, DEFAULT_TIMEOUT_SECONDS, null, TURN_ON_RETRY_ON_FAILURE,
        MAX_NETWORK_FAILURE_RETRY_COUNT, BASE_NETWORK_FAILURE_RETRY_DELAY_MILLISECONDS, emptyList()
    )

    /** The [PALConfiguration]. */
    private var palConfiguration : PALConfiguration? = null

    /** The [PlaybackPolicyHandler]. */
    private var playbackPolicyHandler : PlaybackPolicyHandler? = null
    private var playbackPolicyHandlerListener : PlaybackPolicyHandler.Listener? = null
    private var sessionConfiguration : SessionConfiguration? = null

    /** The Session URL of the session to be played. */
    private var sessionURL : String? = null

    /**
     * A getter, so each access creates a new Error. It is used both when no usable URL remains and
     * when session creation returns neither Success nor Failure.
     */
    private val sessionUrlError: Error
        get() = Error.create(
            528645,
            "Player build prerequisites check failure: Require Session URL."
        )

    /**
     * These rules apply only to the default policy created with the builder. A policy passed later
     * through adPlaybackPolicy() replaces the whole object and does not receive these rules.
     */
    init {
        // Default ad playback rules
        adPlaybackPolicy.setAdPlaybackRules(102, 203, 302, 400, 501)
    }

    /**
     * Async method to build [Player] on calling the API.
     *
     * @param [platformContext] [Any]
     * @param logger [Logger]
     *
     * @return [Result] - [Success] [MediaTailorPlayer] / [Failure] [Error]
     */
    suspend fun buildAsync(platformContext : Any, logger : Logger = defaultPlayerLogger): Result<out MediaTailorPlayer, out Error> {
        //1. Verify that the platform context is an Application
        try {
            // check() throws when the context is not an Application. The catch below turns that
            // into a Failure with code 528645, so a wrong context type is returned as a result
            // rather than thrown.
            check(platformContext is Application)
        } catch (e: Exception) {
            defaultPlayerLogger.trace { "Player Builder prerequisites error: ${e.message}" }
            val errorMsg = "Player build prerequisites check failure: ${e.message}"
            val error = Error.create(528645, errorMsg)
            return Result.Failure(error)
        }

        //2. Fetch PAL token
        var palTokenFetchStartTime = System.currentTimeMillis()

        // PAL is optional. Without a palConfiguration there is no session and no token, and the
        // player receives a null palSession.
        val palSession = palConfiguration?.let {
            PALFactory.createPALSession(platformContext as Context, it, allowPALSessionDataStorage)
        }
        val palTokenResult = palSession?.initialize()

        // A PAL failure is only traced. The build goes on without a token, and the session is
        // still created with a null palToken.
        val palToken: String? = when (palTokenResult) {
            null -> { null }
            is Result.Success -> { palTokenResult.value }
            is Result.Failure -> {
                defaultPlayerLogger.trace { palTokenResult.value.toString() }
                null
            }

        }

        var palTokenFetchEndTime = System.currentTimeMillis()
        // Wall-clock time spent creating and initializing the PAL session, for example 1350 - 1000
        // = 350 ms. It is 0 when PAL is not configured.
        var palTokenFetchTimeInMS =
            if (palConfiguration != null) palTokenFetchEndTime - palTokenFetchStartTime else 0L

        //3. Fetch MediaTailor Session URL and ads cue points from the Tracking API
        val adBreakBeans = ArrayList<MediaTailorAdCuePoint>()
        // awsSessionId is set only after session creation succeeds. The session object is kept
        // even when a later step fails, so the player receives the stream-loading error recorded
        // on it.
        var mediaTailorSession : MediaTailorSession? = null
        var fallbackURL = false
        var awsSessionId : String? = null
        var sessionURL = null ?: sessionURL
        // Only a non-empty session URL whose session creation and tracking call both succeed plays
        // the MediaTailor URL with its cue points. A null or empty session URL, or any failed
        // step, plays contentURL and sets fallbackURL.
        var mediaURL = when {
            sessionURL == null -> {
                fallbackURL = true
                null ?: contentURL
            }
            sessionURL.isNotEmpty() -> {
                val session = MediaTailorSessionImpl(sessionURL!!, palToken, sessionConfiguration, httpClientConfig)
                mediaTailorSession = session
                //create MediaTailor Media session and get back session URL
                val mediaTailorSessionResult = mediaTailorSession.create()
                defaultPlayerLogger.debug { "MediaTailorSession result $mediaTailorSessionResult" }

                // A result that is neither Success nor Failure records sessionUrlError as the
                // stream-loading error.
                if (mediaTailorSessionResult !is Result.Success) {
                    mediaTailorSession.streamLoadingErrorInner =
                        when (mediaTailorSessionResult) {
                            is Result.Failure -> {
                                mediaTailorSessionResult.value
                            }
                            else -> { sessionUrlError }
                        }
                    fallbackURL = true
                    null ?: contentURL
                } else {

                    // Taken from the "aws.sessionId" query parameter of the returned session URL.
                    // It is null when that parameter is absent.
                    awsSessionId = Uri.parse(mediaTailorSessionResult.value).getQueryParameter(AWS_SESSION_ID)
                    //fetch ad break beans from MediaTailor Tracking API
                    val mediaTailorAdCuePointMapResult = mediaTailorSession.fetchAdSessionCuePoints()
                    defaultPlayerLogger.debug { "MediaTailorTracking API result $mediaTailorAdCuePointMapResult" }

                    // If the tracking call fails, the session URL already obtained is not used.
                    // contentURL plays instead, and adBreakBeans stays empty.
                    if (mediaTailorAdCuePointMapResult is Result.Success) {
                        logger.debug { "callTrackingApi result ${mediaTailorAdCuePointMapResult.value.size}" }
                        adBreakBeans.addAll(mediaTailorAdCuePointMapResult.value)
                        mediaTailorSessionResult.value
                    } else {
                        mediaTailorSession.streamLoadingErrorInner =
                            when (mediaTailorAdCuePointMapResult) {
                                is Result.Failure -> {
                                    mediaTailorAdCuePointMapResult.value
                                }
                                else -> {
                                    Error(
                                        266502,
                                        "Tracking API missing in session data"
                                    )
                                }
                            }
                        fallbackURL = true
                        null ?: contentURL
                    }
                }
            }
            else -> {
                fallbackURL = true
                null ?: contentURL
            }
        }
        // Any branch that yielded null falls back to contentURL here and is marked as fallback.
        if(mediaURL == null) {
            fallbackURL = true
            mediaURL = null?:contentURL
        }
        // A missing or empty final URL fails with the session-URL error, even when the actual gap
        // is a missing contentURL.
        if (mediaURL.isNullOrEmpty()) return Result.Failure(sessionUrlError)
        val mediaTailorAdsPlayer = buildMediaTailorAdsPlayer(
            mediaURL, awsSessionId, mediaTailorSession, adBreakBeans, platformContext,
            palSession, fallbackURL, logger, palTokenFetchTimeInMS,
        )

        return Result.Success(mediaTailorAdsPlayer)
    }

    /**
     * Build method which creates and return's instance of MediaTailor Player.
     */
    private fun buildMediaTailorAdsPlayer(
        contentURL: String,
        awsSessionId: String?,
        mediaTailorSession: MediaTailorSession?,
        adCuePoints: List<MediaTailorAdCuePoint>,
        platformContext: Any,
        palSession: PALSession? = null,
        isPlayingFallbackURL : Boolean = false,
        logger: Logger = defaultPlayerLogger, palTokenFetchTimeInMS: Long
    ): MediaTailorAdsPlayer {
        // The base builder must hold the logger and the final URL before super.build() runs,
        // because the underlying player is built from that state.
        super.logger(logger)
        super.mediaURL(contentURL)
        val player = composablePlayerWith(super.build(platformContext))

        // A handler set by the caller takes priority. The default handler is bound to this player
        // and is not stored on the builder, so each build creates its own.
        val policyHandler = playbackPolicyHandler
            ?: DefaultAdCuePointPlaybackPolicyHandler(player, adPlaybackPolicy)

        return MediaTailorAdsPlayer(player, mediaTailorSession, adCuePoints,
            policyHandler, playbackPolicyHandlerListener, palSession,
            logger,  palTokenFetchTimeInMS,isPlayingFallbackURL,awsSessionId)
    }


    /**
     * Set AdPlaybackPolicy for ad cuePoints
     *
     * @param adPlaybackPolicy [AdPlaybackPolicy]
     */
    fun adPlaybackPolicy(adPlaybackPolicy: AdPlaybackPolicy) : MediaTailorAdsPlayerBuilder {
        this.adPlaybackPolicy = adPlaybackPolicy
        return this;
    }

    /**
     * Builder method for building media URL.
     *
     * @param contentURL The Content URL of a last resort content media of the session to be played.
     */
    fun contentURL(contentURL: String) : MediaTailorAdsPlayerBuilder {
        this.contentURL = contentURL
        return this
    }

    /**
     * Returns Unit, unlike the other setters, so it cannot be chained.
     */
    fun httpClientConfig(config: HttpClientConfiguration) {
        this.httpClientConfig = config
    }

    /**
     * Builder method for building PAL configuration.
     *
     * @param palConfiguration [PALConfiguration]
     * @param allowPALSessionDataStorage Define true if the PAL session data storage is allowed, false otherwise. (Default: false)
     */
    fun palConfiguration(palConfiguration: PALConfiguration, allowPALSessionDataStorage: Boolean = false) : MediaTailorAdsPlayerBuilder {
        this.palConfiguration = palConfiguration
        this.allowPALSessionDataStorage = allowPALSessionDataStorage
        return this
    }

    /**
     * Builder method to explicitly pass any implementation of `PlaybackPolicyHandler`
     *
     * @param playbackPolicyHandler [PlaybackPolicyHandler]
     */
    fun playbackPolicyHandler(playbackPolicyHandler: PlaybackPolicyHandler) : MediaTailorAdsPlayerBuilder {
        this.playbackPolicyHandler = playbackPolicyHandler
        return this;
    }

    /**
     * Builder method to explicitly pass any implementation of `PlaybackPolicyHandler.Listener`
     *
     * @param playbackPolicyHandlerListener `PlaybackPolicyHandler.Listener`
     */
    fun playbackPolicyHandlerListener(playbackPolicyHandlerListener: PlaybackPolicyHandler.Listener): MediaTailorAdsPlayerBuilder {
        this.playbackPolicyHandlerListener = playbackPolicyHandlerListener
        return this
    }

    /**
     * Builder method to set custom SessionConfiguration for creation of the MediaTailorPlayer.
     *
     * @param sessionConfiguration [SessionConfiguration]
     */
    fun sessionConfiguration(sessionConfiguration: SessionConfiguration) : MediaTailorAdsPlayerBuilder {
        this.sessionConfiguration = sessionConfiguration
        return this;
    }

    /**
     * This URL will be used for the MediaTailor session API
     *
     * @param sessionURL The Session URL of the session to be played.
     */
    fun sessionURL(sessionURL: String) : MediaTailorAdsPlayerBuilder {
        this.sessionURL = sessionURL
        return this;
    }


    /**
     * Sync method to build [Player]
     *
     * @param platformContext [Any]
     *
     * @return [Player]
     *
     */
    @Deprecated(
        """
    Non-Async method is deprecated for this Player builder. Use buildAsync() instead.
    #### Migration
    After: `.buildAsync()`
    """
    )
    /**
     * This path skips PAL, the MediaTailor session and cue points, and returns the parent
     * builder's plain Player.
     */
    override fun build(platformContext: Any): Player {
        return super.build(platformContext)
    }
}
