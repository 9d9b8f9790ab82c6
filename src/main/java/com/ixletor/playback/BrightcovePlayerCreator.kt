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
import kotlinx.coroutines.CoroutineScope

/**
 * Creates a Brightcove advertisement-enabled player asynchronously.
 *
 * The build block includes the Brightcove-specific configuration. After building,
 * applies DRM delegate, additional capabilities, and resolves the promise.
 */
internal class BrightcovePlayerCreator(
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
    private val vMapURL: String?,
    private val drmType: String?,
    private val preferredSubtitleLanguage: String?,
    private val preferredAudioLanguage: String?,
) : suspend (CoroutineScope) -> Unit {
    // createPlayer launches the creator itself as the coroutine's block.
    override suspend fun invoke(scope: CoroutineScope) = create()

    suspend fun create() {
        val creator = SSAIPlayerCreator()
        // The result goes into the caller's holder rather than being returned, so the caller can
        // read it once this suspending call finishes.
        resultRef.element =
            creator.createAsyncAdPlayer(
                nextAvailableKey,
                playbackPropertyJS,
                ref.reactContext,
                ref.adPlayerListenerList,
                {
                    // Runs inside createAsyncAdPlayer, so an unknown mediaType or drmType name
                    // makes valueOf throw from there.
                    buildBrightcoveBuilder(
                        playerConfig,
                        mediaURL,
                        mediaType,
                        repeatPlaybackOnStreamEnd,
                        vMapURL,
                        drmLicenseURL,
                        drmType,
                        preferredSubtitleLanguage,
                        preferredAudioLanguage,
                    )
                },
                { it.buildAsync(ref.reactContext.applicationContext) },
            )
        when (val asyncPlayer = resultRef.element) {
            is Result.Success -> {
                val player = asyncPlayer.value
                // The DRM delegate is attached only when a license URL was supplied; an empty
                // string still counts as supplied.
                drmLicenseURL?.let { player.drmDelegate = ref.getDRMDelegate(playerConfig) }
                ref.configureAdditionalCapabilities(player, playerConfig, nextAvailableKey, deliveryType)
                // The JS side gets the request id on success and error code "-1" on failure.
                promise.resolve(nextAvailableKey)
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
            // The base builder's setters return a PlayerBuilder, so they are called inside apply to
            // keep the chain on this builder.
            val builder = BrightcoveAdsPlayerBuilder()
                .apply { mediaType(MediaType.valueOf(mediaType)) }
                .apply { repeatPlaybackOnStreamEnd(repeatOnStreamEnd) }
                .apply { if (vmapUrl != null) vmapURL(vmapUrl) }
                .adPlaybackPolicy(adPlaybackPolicy)
                .palConfiguration(palConfiguration, false)
                .apply { drmLicenseURL(drmLicenseUrl ?: "") }
                .apply { drmScheme(drmScheme?.let { DRMScheme.valueOf(it) } ?: DRMScheme.NONE) }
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
