package com.ixletor.vstb7.player.ima

import android.content.Context
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.ima.internal.sdk.AdsLoaderManager

/**
 * Factory class to create AdsLoaderManager instances.
 */
object AdsLoaderManagerFactory {

    /**
     * The method allow to create AdsLoaderManager instances.
     *
     * @param [platformContext] the Android Context.
     * @param [adUIElementVisibilityPreference] AdUIElementVisibilityPreference with the
     * visibility info for ad attribution UI and ad countdown UI.
     * @return AdsLoaderManager created instance.
     */
    fun createAdsLoaderManager(
        platformContext: Any,
        adUIElementVisibilityPreference: IMAAdUIVisibilityPreference? = null
    ): AdsLoaderManager =
        AdsLoaderManager(platformContext as Context, adUIElementVisibilityPreference, defaultPlayerLogger)
}
