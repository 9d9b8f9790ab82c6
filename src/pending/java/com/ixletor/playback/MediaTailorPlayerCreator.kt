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

/**
 * Creates a MediaTailor advertisement-enabled player asynchronously.
 *
 * The build block includes the MediaTailor-specific configuration, media-tailor
 * session configuration. After building, applies DRM delegate, additional capabilities, and resolves
 * the promise.
 */
internal class MediaTailorPlayerCreator(
    private val resultHolder: Ref.ObjectRef<Result<AdComposedPlayer, Error>>,
    private val requestId: Int,
    private val requestMap: ReadableMap,
    private val module: QpNxgPlayerModule,
    private val drmLicenseUrl: String?,
    private val playerMap: ReadableMap,
    private val capabilities: String,
    private val promise: com.facebook.react.bridge.Promise,
    private val contentUrl: String,
    private val mediaType: String,
    private val repeatOnStreamEnd: Boolean,
    private val drmScheme: String?,
    private val subtitleLanguage: String?,
    private val audioLanguage: String?,
    private val sessionUrl: String?,
) {
    suspend fun create() {
        val creator = SSAIPlayerCreator()
        // The result goes into the caller's holder rather than being returned, so the caller can
        // read it once this suspending call finishes.
        resultHolder.element =
            creator.createAsyncAdPlayer(
                requestId,
                requestMap,
                module.reactContext,
                module.adPlayerListenerList,
                {
                    // Runs inside createAsyncAdPlayer, so an invalid enum name or a failing
                    // session conversion surfaces from that call.
                    buildMediaTailorBuilder(
                        playerMap,
                        contentUrl,
                        module,
                        mediaType,
                        repeatOnStreamEnd,
                        drmLicenseUrl,
                        drmScheme,
                        subtitleLanguage,
                        audioLanguage,
                        sessionUrl,
                    )
                },
                { it.buildAsync(module.reactContext.applicationContext) },
            )

        when (val asyncPlayer = resultHolder.element) {
            is Result.Success -> {
                val player = asyncPlayer.value
                // The DRM delegate is attached only when a license URL was supplied; an empty
                // string still counts as supplied.
                drmLicenseUrl?.let { player.setDrmDelegate(module.getDRMDelegate(playerMap)) }
                module.configureAdditionalCapabilities(player, playerMap, requestId, capabilities)
                // The JS side gets the request id on success and error code "-1" on failure.
                promise.resolve(requestId)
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
            // The session configuration comes from the "mtSessionConfiguration" entry and is
            // converted by the module before the builder is made.
            val mtSessionMap = playerMap.getMap("mtSessionConfiguration")
            val mtSessionConfig = module.convertToMediaTailorSessionConfiguration(mtSessionMap)
            // These values are passed by position and must follow createAdPlaybackPolicy's
            // parameter order. The first and fourth differ from the Brightcove creator's values.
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
            val builder = MediaTailorAdsPlayerBuilder()
                .contentURL(contentUrl)
                .mediaType(MediaType.valueOf(mediaType))
                .repeatPlaybackOnStreamEnd(repeatOnStreamEnd)
                .adPlaybackPolicy(adPlaybackPolicy)
                .drmLicenseURL(drmLicenseUrl ?: "")
                .drmScheme(drmScheme?.let { DRMScheme.valueOf(it) } ?: DRMScheme.NONE)
                .apply {
                    // Optional settings are applied only when non-null, so the builder keeps its
                    // own value otherwise. The same applies to the audio language and session URL
                    // below.
                    if (subtitleLanguage != null) preferredSubtitleLanguage(subtitleLanguage)
                }
                .apply {
                    if (audioLanguage != null) preferredAudioLanguage(audioLanguage)
                }
                .apply {
                    if (sessionUrl != null) sessionURL(sessionUrl)
                }
                .palConfiguration(palConfiguration, false)
                .sessionConfiguration(mtSessionConfig)
            // Runs after the explicit settings above. The cast throws if the returned builder is
            // not a MediaTailorAdsPlayerBuilder.
            return updatePlayerBuilderFrom(builder, playerMap) as MediaTailorAdsPlayerBuilder
        }
    }
}
