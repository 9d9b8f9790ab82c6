package com.ixletor.vstb7.player.ima

import android.app.Application
import android.widget.FrameLayout
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicy
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.ima.internal.sdk.AdEventListenerProxy
import com.ixletor.vstb7.player.ima.internal.sdk.AdsLoaderManager
import com.ixletor.vstb7.player.ima.internal.sdk.IMADaiAdsPlayer
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest

/**
 * IMADaiAdsPlayerBuilder helper class for creating IMADaiAdsPlayer instances.
 * The scope of this builder is to facilitate the creation of IMADaiAdsPlayer instances, but it is not threadsafe internally.
 * Note! A new AdsLoaderManager instance must be provided for every new ssai url to play.
 * Note! The timeout to load the streamURL can be set with the builder in milliseconds with setStreamURLLoadTimeoutMs(value)
 */
@Suppress("UNUSED")
class IMADaiAdsPlayerBuilder : PlayerBuilder() {

    private var adUIElementVisibilityPreference: IMAAdUIVisibilityPreference? = null
    private var adPlaybackPolicy: AdPlaybackPolicy?=null
    private var adsLoaderManager: AdsLoaderManager? = null
    private var streamURLLoadTimeoutMs: Long? = null

    /**
     * Checks if all prerequisites are present and initializes an IMADaiAdsPlayer instance.
     *
     * @return Result with the IMAPlayer instance, or a Failure when any prerequisites are missing.
     */
    @Suppress("Unchecked_Cast")
    suspend fun build(platformContext: Any, adRequest: SSAIAdsRequest): Result<IMAPlayer, Error> {
        try {
            // check throws IllegalStateException for a non-Application context, and the catch
            // turns it into a Failure. Below this, platformContext is known to be an Application,
            // so it can be passed as a Context.
            check(platformContext is Application)
        } catch (e: Exception) {
            defaultPlayerLogger.trace { "Player Builder prerequisites error: ${e.message}" }
            return Result.Failure(Error.create(524288, "${e.message}"))
        }

        val adEventListenerProxy = AdEventListenerProxy()
        // A supplied manager keeps the visibility preference it was created with, so the builder's
        // preference is only logged as ignored.
        if (adsLoaderManager != null) {
            if (adUIElementVisibilityPreference != null) {
                defaultPlayerLogger.error { "Ignoring adUIElementVisibilityPreference. The adUIElementVisibilityPreference must be provided in \n" +
                        "AdsLoaderManagerFactory.createAdsLoaderManager(IMAAdUIVisibilityPreference.AD_ATTRIBUTION_AND_COUNTDOWN)." }
            }
            // A reused manager is replaced by a new one. The new one keeps the old manager's
            // visibility preference, which overwrites any preference set on this builder.
            if (adsLoaderManager?.isAdsLoaderManagerReused == true) {
                adUIElementVisibilityPreference = adsLoaderManager?.adUIElementVisibilityPreference
                adsLoaderManager = AdsLoaderManager(platformContext, adUIElementVisibilityPreference, defaultPlayerLogger)
                defaultPlayerLogger.error { "Stale AdsLoaderManager instance $adsLoaderManager detected. " +
                        "Creating a new AdsLoaderManager instance, but this might affect video start time. \n" +
                        "Please use a new instance of AdsLoaderManager for every playback. " +
                        "Refer to the AdsLoaderManagerFactory documentation for details." }
            }
        } else {
            // Only here is the builder's visibility preference applied, and it may be null.
            adsLoaderManager = AdsLoaderManager(platformContext, adUIElementVisibilityPreference, defaultPlayerLogger)
            defaultPlayerLogger.warn { "Creating a new AdsLoaderManager instance, but this might affect video start time. \n" +
                    "To optimize performance, create an AdsLoaderManager instance using AdsLoaderManagerFactory \n" +
                    "and pass it to imaDaiAdsPlayerBuilder.adsLoaderManager(adsLoaderManager)." }
        }
        // load must run before getStreamURL so the stream URL is requested from a loaded manager.
        // A null timeout is passed on unchanged.
        adsLoaderManager?.load(adRequest, adEventListenerProxy)
        val videoURL = adsLoaderManager?.getStreamURL(streamURLLoadTimeoutMs)
        // This cast is outside the try, so a rendering view that is null or not a FrameLayout
        // throws from build instead of returning a Failure.
        val adContainer = adsLoaderManager?.getAdsRenderingView() as FrameLayout

        val imaDaiAdsPlayer = buildIMADAiAdsPlayer(platformContext, videoURL, adContainer,
                adEventListenerProxy, (adRequest is VodSSAIAdsRequest))

        // The manager is linked to the player only after the player exists.
        adsLoaderManager?.setPlayer(imaDaiAdsPlayer)
        return Result.Success(imaDaiAdsPlayer)
    }


    /**
     * Builds an IMADaiAdsPlayer instance.
     */
    private fun buildIMADAiAdsPlayer(platformContext: Any, videoURL: String?, adContainer: FrameLayout, adEventListenerProxy: AdEventListenerProxy, isVODPlayback: Boolean): IMADaiAdsPlayer {

        val contentAdEventHandler: DefaultAdCuePointPlaybackPolicyHandler?
        val imaDaiAdsPlayer: IMADaiAdsPlayer
        // With no stream URL, the base player is built without a media URL and with no cue point
        // handler, so no ad playback policy applies.
        if (videoURL != null) {
            super.mediaURL(videoURL)
            val quickPlayExoPlayer = super.build(platformContext)
            if (isVODPlayback) {
                // A policy set through adPlaybackPolicy() takes precedence. The default is stored
                // in the field, so later builds on this builder reuse it.
                if (adPlaybackPolicy == null) {
                    // Default ad playback rules for VOD playback
                    adPlaybackPolicy = DefaultAdCuePointPlaybackPolicy().apply {
                        setAdPlaybackRules(102,
                            203,
                            302,
                            400,
                            501)
                    }
                }
                // adPlaybackPolicy cannot be null here, because it was either set earlier or
                // assigned just above.
                contentAdEventHandler = DefaultAdCuePointPlaybackPolicyHandler(quickPlayExoPlayer, adPlaybackPolicy!!)
            } else {
                // Non-VOD requests get no cue point handler.
                contentAdEventHandler = null
            }
            imaDaiAdsPlayer = IMADaiAdsPlayer(quickPlayExoPlayer, adContainer, adEventListenerProxy, contentAdEventHandler, defaultPlayerLogger)
        } else {
            val quickPlayExoPlayer = super.build(platformContext)
            imaDaiAdsPlayer = IMADaiAdsPlayer(quickPlayExoPlayer, adContainer, adEventListenerProxy, null, defaultPlayerLogger)
        }

        return imaDaiAdsPlayer
    }

    /**
     * Sets the PreferredAdPlaybackPolicy
     *
     * @param adPlaybackPolicy allows you to define rules of playback position & allowance to play any ad breaks
     * @return IMADaiAdsPlayerBuilder instance.
     */
    fun adPlaybackPolicy(adPlaybackPolicy: AdPlaybackPolicy): IMADaiAdsPlayerBuilder {
        // This policy is used only for VOD requests that resolve to a stream URL.
        this.adPlaybackPolicy = adPlaybackPolicy
        return this
    }

    /**
     * Sets the adUIElementVisibilityPreference.
     *
     * @param adUIElementVisibilityPreference visibility preference for the ad UI elements.
     * @return IMADaiAdsPlayerBuilder instance.
     */
    fun adUIElementVisibilityPreference(adUIElementVisibilityPreference: IMAAdUIVisibilityPreference): IMADaiAdsPlayerBuilder {
        this.adUIElementVisibilityPreference = adUIElementVisibilityPreference
        return this
    }

    /**
     * Sets the AdsLoaderManager instance.
     *
     * @param AdsLoaderManager instance to be set in the IMADaiAdsPlayerBuilder.
     *
     * @return IMADaiAdsPlayerBuilder instance.
     */
    fun adsLoaderManager(adsLoaderManager: AdsLoaderManager): IMADaiAdsPlayerBuilder {
        this.adsLoaderManager = adsLoaderManager
        return this
    }

    /**
     * Sets [streamURLLoadTimeoutMs] time need to request the streamURL using AdsLoader
     */

    fun setStreamURLLoadTimeoutMs(streamURLLoadTimeoutMs: Long): IMADaiAdsPlayerBuilder {
        // Stays null until this is called, and is passed unchanged to getStreamURL.
        this.streamURLLoadTimeoutMs = streamURLLoadTimeoutMs
        return this
    }
}
