/*
 * Builds a MediaTailor ad-composed player asynchronously and reports the outcome to JavaScript
 * through a React promise. The class is itself a suspend block over a CoroutineScope, and invoking
 * it runs create, which hands SSAIPlayerCreator two blocks: one that turns the config map into a
 * builder and one that calls buildAsync with the application context. The result is stored in the
 * shared resultRef before it is inspected. On success the player is set up and the promise
 * resolves with nextAvailableKey; on failure the promise is rejected.
 */
package com.ixletor.playback

import com.facebook.react.bridge.ReadableMap
import com.ixletor.ConversionUtils
import com.ixletor.playback.ssai.SSAIPlayerCreator
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.mediatailor.MediaTailorAdsPlayerBuilder
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Creates a MediaTailor advertisement-enabled player asynchronously.
 *
 * The build block includes the MediaTailor-specific configuration, media-tailor
 * session configuration. After building, applies DRM delegate, additional capabilities, and resolves
 * the promise.
 */
internal class MediaTailorPlayerCreator(
    private val resultRef: Ref.ObjectRef<Result<AdComposedPlayer, Error>>,
    private val nextAvailableKey: Int,
    private val playbackPropertyJS: ReadableMap?,
    private val ref: QpNxgPlayerModule,
    private val drmLicenseURL: String?,
    private val playerConfig: ReadableMap,
    private val deliveryType: String?,
    private val promise: com.facebook.react.bridge.Promise,
    private val mediaURL: String,
    private val mediaType: String,
    private val repeatPlaybackOnStreamEnd: Boolean,
    private val drmType: String?,
    private val preferredSubtitleLanguage: String?,
    private val preferredAudioLanguage: String?,
    private val mediaTailorSessionURL: String?,
) : suspend (CoroutineScope) -> Unit {
    // createPlayer launches the creator itself as the coroutine's block.
    override suspend fun invoke(scope: CoroutineScope) = create()

    suspend fun create() {
        val creator = SSAIPlayerCreator()
        // The Result is written into the caller's Ref before branching, so whoever holds the same
        // Ref can read the player or the failure once this coroutine finishes.
        resultRef.element =
            creator.createAsyncAdPlayer(
                nextAvailableKey,
                playbackPropertyJS,
                ref.reactContext,
                ref.adPlayerListenerList,
                {
                    // The module is passed in only so the builder can convert the nested session
                    // configuration map.
                    buildMediaTailorBuilder(
                        playerConfig,
                        mediaURL,
                        ref,
                        mediaType,
                        repeatPlaybackOnStreamEnd,
                        drmLicenseURL,
                        drmType,
                        preferredSubtitleLanguage,
                        preferredAudioLanguage,
                        mediaTailorSessionURL,
                    )
                },
                { it.buildAsync(ref.reactContext.applicationContext) },
            )

        when (val asyncPlayer = resultRef.element) {
            is Result.Success -> {
                val player = asyncPlayer.value
                // A DRM delegate is attached only when a license URL was supplied; a null URL
                // skips this step.
                drmLicenseURL?.let { player.drmDelegate = ref.getDRMDelegate(playerConfig) }
                // Capabilities are configured before the promise resolves, so JavaScript receives
                // the key only after the player is fully set up.
                ref.configureAdditionalCapabilities(player, playerConfig, nextAvailableKey, deliveryType)
                // JavaScript gets the numeric key rather than the player, and uses that key to
                // refer to this player later.
                promise.resolve(nextAvailableKey)
            }
            is Result.Failure -> promise.reject("-1", ConversionUtils.toErrorJS(asyncPlayer.value))
        }
    }

    companion object {
        /**
         * Builds a [MediaTailorAdsPlayerBuilder] from the player configuration map.
         */
        fun buildMediaTailorBuilder(
            playerMap: ReadableMap,
            contentUrl: String,
            module: QpNxgPlayerModule,
            mediaType: String,
            repeatOnStreamEnd: Boolean,
            drmLicenseUrl: String?,
            drmScheme: String?,
            subtitleLanguage: String?,
            audioLanguage: String?,
            sessionUrl: String?,
        ): MediaTailorAdsPlayerBuilder {
            val palConfiguration = buildPALConfiguration(playerMap, contentUrl)
            // The session configuration comes from the nested mtSessionConfiguration entry and is
            // set on the builder after the PAL configuration.
            val mtSessionMap = playerMap.getMap("mtSessionConfiguration")
            val mtSessionConfig = module.convertToMediaTailorSessionConfiguration(mtSessionMap)
            // Compared with the Brightcove builder, the first and fourth values differ (400
            // instead of 401, and 501 instead of 500); the rest are the same.
            val adPlaybackPolicy =
                createAdPlaybackPolicy(
                    playerMap,
                    400,
                    102,
                    302,
                    501,
                    203,
                )
            // Unlike the Brightcove builder, this one is given the content URL directly. valueOf
            // is case-sensitive, and a null drmScheme falls back to NONE.
            // The base builder's setters return a PlayerBuilder, so they are called inside apply to
            // keep the chain on this builder.
            val builder = MediaTailorAdsPlayerBuilder()
                .contentURL(contentUrl)
                .apply { mediaType(MediaType.valueOf(mediaType)) }
                .apply { repeatPlaybackOnStreamEnd(repeatOnStreamEnd) }
                .adPlaybackPolicy(adPlaybackPolicy)
                .apply { drmLicenseURL(drmLicenseUrl ?: "") }
                .apply { drmScheme(drmScheme?.let { DRMScheme.valueOf(it) } ?: DRMScheme.NONE) }
                .apply {
                    if (subtitleLanguage != null) preferredSubtitleLanguage(subtitleLanguage)
                }
                .apply {
                    if (audioLanguage != null) preferredAudioLanguage(audioLanguage)
                }
                .apply {
                    // The session URL is set only when non-null; otherwise the builder is left
                    // without one.
                    if (sessionUrl != null) sessionURL(sessionUrl)
                }
                .palConfiguration(palConfiguration, false)
                .sessionConfiguration(mtSessionConfig)
            // The cast assumes updatePlayerBuilderFrom returns a MediaTailorAdsPlayerBuilder; any
            // other type makes it throw a ClassCastException here.
            return updatePlayerBuilderFrom(builder, playerMap) as MediaTailorAdsPlayerBuilder
        }
    }
}
