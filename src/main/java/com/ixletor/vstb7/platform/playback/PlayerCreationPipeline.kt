/*
 * Builds suspendable pipelines that turn a PlatformAsset into a ComposablePlayer. The first step
 * asks a ContentAuthorizer for a ContentAuthorizationToken, and the second maps that token's
 * content URL, media type, license URL and DRM type onto a PlayerBuilder and wraps the built
 * Player. Errors travel as Result.Failure from step to step instead of being thrown, so a failed
 * authorization reaches the end of the pipeline unchanged. The context is only used when the
 * player is built, and it must be non-null at that point.
 */
@file:JvmName("PlayerCreationPipeline")

package com.ixletor.vstb7.platform.playback

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlatformAsset
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType as PlayerMediaType
import com.ixletor.vstb7.process.SuspendablePipeline
import com.ixletor.vstb7.process.SuspendableStep

/**
 * The context is captured once and passed to every call, so each input sees the same context; the
 * lambda itself is not suspending.
 */
fun <Context, Input : Any, Output> stepWith(
    context: Context,
    stepLambda: (Context, Input) -> Result<Output, Error>
): SuspendableStep<Input, Result<Output, Error>> {
    return object : SuspendableStep<Input, Result<Output, Error>> {
        override suspend fun process(input: Input): Result<Output, Error> {
            return stepLambda(context, input)
        }
    }
}

fun contentAuthTokenToPlayerStep(context: Any?): SuspendableStep<Result<ContentAuthorizationToken, Error>, Result<ComposablePlayer, Error>> {
    return object : SuspendableStep<Result<ContentAuthorizationToken, Error>, Result<ComposablePlayer, Error>> {
        /**
         * A Failure has its error rewrapped under the player type, so no player is built. On
         * Success, toPlayer runs checkNotNull(context), so a null context throws here instead of
         * producing a Failure.
         */
        override suspend fun process(result: Result<ContentAuthorizationToken, Error>): Result<ComposablePlayer, Error> {
            return when (result) {
                is Result.Failure -> Result.Failure(result.value)
                is Result.Success -> Result.Success(composablePlayerWith(result.value.toPlayer(context)))
            }
        }
    }
}

/**
 * Holds only the authorization step, the same as the first half of platformAssetToPlayerPipeline.
 */
fun contentAuthorizationPipeline(
    authorizer: ContentAuthorizer,
    headers: Map<String, String>?,
): SuspendablePipeline<PlatformAsset, Result<ContentAuthorizationToken, Error>> {
    return SuspendablePipeline(
        platformAssetAuthorizeStep(authorizer, headers)
    )
}

fun platformAssetAuthorizeStep(
    authorizer: ContentAuthorizer,
    headers: Map<String, String>?
): SuspendableStep<PlatformAsset, Result<ContentAuthorizationToken, Error>> {
    return object : SuspendableStep<PlatformAsset, Result<ContentAuthorizationToken, Error>> {
        override suspend fun process(asset: PlatformAsset): Result<ContentAuthorizationToken, Error> {
            // Headers are handed through as given, including null.
            return authorizer.authorizePlayback(asset, headers)
        }
    }
}

fun platformAssetToPlayerPipeline(
    context: Any?,
    authorizer: ContentAuthorizer,
    headers: Map<String, String>?
): SuspendablePipeline<PlatformAsset, Result<ComposablePlayer, Error>> {
    // The pipe order matters because the second step's input type is exactly the first step's
    // Result output.
    return SuspendablePipeline(platformAssetAuthorizeStep(authorizer, headers))
        .pipe(contentAuthTokenToPlayerStep(context))
}

/**
 * Builder calls copy the token fields one-to-one. Only media type and DRM type are converted,
 * through the mappers below.
 */
private fun ContentAuthorizationToken.toPlayer(context: Any?): Player = PlayerBuilder()
    .mediaURL(this.contentURL)
    .mediaType(this.mediaType.toPlayerMediaType())
    .drmLicenseURL(this.licenseURL)
    .drmScheme(this.drmType.toPlayerDRMType())
    .build(checkNotNull(context))


/**
 * The when is exhaustive without an else, so adding a DrmType constant fails compilation until it
 * is mapped here.
 */
private fun DrmType.toPlayerDRMType(): DRMScheme {
    return when (this) {
        DrmType.WIDEVINE -> DRMScheme.WIDEVINE
        DrmType.NONE -> DRMScheme.NONE
        DrmType.PLAYREADY -> DRMScheme.PLAYREADY
    }
}

private fun MediaType.toPlayerMediaType(): PlayerMediaType {
    return when (this) {
        MediaType.DASH -> PlayerMediaType.DASH
        MediaType.HLS -> PlayerMediaType.HLS
        MediaType.SMOOTH_STREAMING -> PlayerMediaType.SMOOTH_STREAMING
        // MP4 has no dedicated player media type and falls to OTHER.
        MediaType.MP4 -> PlayerMediaType.OTHER
    }
}
