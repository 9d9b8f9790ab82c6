package com.ixletor.playback

import com.facebook.react.bridge.ReadableMap
import com.ixletor.ConversionUtils
import com.ixletor.playback.ssai.SSAIPlayerCreator
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.brightcove.BrightcoveAdsPlayerBuilder
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import kotlin.jvm.internal.Ref

/**
 * Creates a Brightcove advertisement-enabled player asynchronously.
 *
 * The build block includes the Brightcove-specific configuration. After building,
 * applies DRM delegate, additional capabilities, and resolves the promise.
 */
internal class BrightcovePlayerCreator(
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
    private val vmapUrl: String?,
    private val drmScheme: String?,
    private val subtitleLanguage: String?,
    private val audioLanguage: String?,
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
                    // Runs inside createAsyncAdPlayer, so an unknown mediaType or drmScheme name
                    // makes valueOf throw from there.
                    buildBrightcoveBuilder(
                        playerMap,
                        contentUrl,
                        mediaType,
                        repeatOnStreamEnd,
                        vmapUrl,
                        drmLicenseUrl,
                        drmScheme,
                        subtitleLanguage,
                        audioLanguage,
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
         * Builds a [BrightcoveAdsPlayerBuilder] from the player configuration map.
         */
        fun buildBrightcoveBuilder(
            playerMap: ReadableMap,
            contentUrl: String,
            mediaType: String,
            repeatOnStreamEnd: Boolean,
            vmapUrl: String?,
            drmLicenseUrl: String?,
            drmScheme: String?,
            subtitleLanguage: String?,
            audioLanguage: String?,
        ): BrightcoveAdsPlayerBuilder {
            val palConfiguration = buildPALConfiguration(playerMap, contentUrl)
            // These five numbers are passed by position, so their order must match the parameters
            // of createAdPlaybackPolicy.
            val adPlaybackPolicy =
                createAdPlaybackPolicy(
                    playerMap,
                    401,
                    102,
                    302,
                    500,
                    203,
                )
            // No content URL is set on this builder; contentUrl only feeds the PAL configuration.
            // valueOf is case-sensitive, so names must match a constant exactly. A null drmScheme
            // falls back to NONE.
            val builder = BrightcoveAdsPlayerBuilder()
                .mediaType(MediaType.valueOf(mediaType))
                .repeatPlaybackOnStreamEnd(repeatOnStreamEnd)
                .apply { if (vmapUrl != null) vmapURL(vmapUrl) }
                .adPlaybackPolicy(adPlaybackPolicy)
                .palConfiguration(palConfiguration, false)
                .drmLicenseURL(drmLicenseUrl ?: "")
                .drmScheme(drmScheme?.let { DRMScheme.valueOf(it) } ?: DRMScheme.NONE)
                .apply {
                    if (subtitleLanguage != null) preferredSubtitleLanguage(subtitleLanguage)
                }.apply {
                    if (audioLanguage != null) preferredAudioLanguage(audioLanguage)
                }
            // Runs after the explicit settings above. The cast throws if the returned builder is
            // not a BrightcoveAdsPlayerBuilder.
            return updatePlayerBuilderFrom(builder, playerMap) as BrightcoveAdsPlayerBuilder
        }
    }
}
