/*
 * Builds an ad-inserting player from an IMADaiAdsPlayerBuilder and falls back to the given player
 * when the build fails. BuildVodAdsPlayer wraps the same call as a suspend block, so withContext
 * can run the build on whatever dispatcher the caller picks.
 */
package com.ixletor.playback

import android.util.Log

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.platform.player.PlatformPlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ima.IMADaiAdsPlayerBuilder
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest
import kotlinx.coroutines.CoroutineScope

internal suspend fun buildVodAdsPlayer(
    builder: IMADaiAdsPlayerBuilder,
    module: QpNxgPlayerModule,
    request: SSAIAdsRequest,
    player: Player,
    startTimeMs: Long
) = when (
    val result = builder.build(
        module.reactContext.applicationContext,
        request
    )) {
    is Result.Success -> (result.value ?: player).apply {
        // A successful build whose value is null still falls back to the passed-in player. Either
        // way, that player gets the default DRM delegate here, replacing any delegate it already
        // had.
        drmDelegate = PlatformPlayer.defaultDRMDelegate()
        // Only VOD requests take the start time; live requests leave playbackProperties as they
        // are.
        if (request is VodSSAIAdsRequest) {
            playbackProperties.initialStartTimeMs = startTimeMs
        }
        Log.d(MODULE_NAME, "Successfully built VOD ads player: $this")
    }
    is Result.Failure -> {
        Log.d(MODULE_NAME, "Failed to build VOD IMAPlayer")
        // On failure the input player comes back unchanged, so callers receive a usable player in
        // both branches.
        player
    }
}

/**
 * [buildVodAdsPlayer] as the block that createPlayer hands to withContext.
 */
internal class BuildVodAdsPlayer(
    private val builder: IMADaiAdsPlayerBuilder,
    private val module: QpNxgPlayerModule,
    private val request: SSAIAdsRequest,
    private val player: Player,
    private val startTimeMs: Long
) : suspend (CoroutineScope) -> Player {
    /**
     * The scope argument is ignored; the block only forwards its constructor values to
     * buildVodAdsPlayer.
     */
    override suspend fun invoke(scope: CoroutineScope): Player =
        buildVodAdsPlayer(builder, module, request, player, startTimeMs)
}
