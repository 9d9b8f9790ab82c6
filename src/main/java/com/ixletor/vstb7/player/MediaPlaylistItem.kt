/*
 * Describes one playable playlist entry as a required base configuration plus optional DRM, ads,
 * download and advanced sections. Builder collects the optional sections through chained setters
 * and build() assembles them into the data class. The ad request both carries ad-insertion
 * settings and implements the ad package's AdRequest type, so it can be handed to ad code
 * directly.
 */
package com.ixletor.vstb7.player

import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import androidx.media3.common.MediaMetadata

/**
 * Only baseConfiguration is required; any section left out stays null, and data-class equality
 * compares all five sections.
 */
data class MediaPlaylistItem(
    val baseConfiguration: BaseConfiguration,
    val drmConfiguration: DRMConfiguration? = null,
    val adsConfiguration: AdsConfiguration? = null,
    val downloadConfiguration: DownloadConfiguration? = null,
    val advancedConfiguration: AdvancedConfiguration? = null
) {
    data class AdsConfiguration(val adRequest: AdRequest) {
        /**
         * Four properties override the AdRequest interface, and adTagUrl is a var, so it can be
         * reassigned after construction. loadMediaTimeoutMs defaults to 10_000 ms, which is 10
         * seconds.
         */
        data class AdRequest(
            override var adTagUrl: String? = null,
            override val adOverlayUIScopes: List<AdOverlayUIScope> = emptyList(),
            override val loadMediaTimeoutMs: Int? = 10_000,
            override val languageTag: String? = null,
            val adsId: String? = null,
            val apiKey: String? = null,
            val format: MediaType = MediaType.DASH,
            val streamActivityMonitorId: String? = null,
            val adTagParameters: Map<String, String>? = emptyMap(),
            val manifestSuffix: String? = null,
            val contentUrl: String? = null,
            val contentSourceId: String? = null,
            val videoId: String? = null,
            val assetKey: String? = null,
            val authToken: String? = null
        ) : com.ixletor.vstb7.player.ad.AdRequest
    }

    data class AdvancedConfiguration(
        val vastURL: String? = null,
        val vmapURL: String? = null,
        val webVttURL: String? = null
    )

    /**
     * contentURL and mediaType must always be given; the id and both metadata fields may be null.
     */
    data class BaseConfiguration(
        val contentURL: String,
        val mediaType: MediaType,
        val mediaId: String? = null,
        val mediaMetadata: MediaMetadata? = null,
        val customMetadata: String? = null
    )

    /**
     * Each setter overwrites the previous value and returns the same builder, so calling
     * drmConfiguration twice keeps only the second. The class is open, so subclasses may override
     * build().
     */
    open class Builder(private var baseConfiguration: BaseConfiguration) {
        private var drmConfiguration: DRMConfiguration? = null
        private var adsConfiguration: AdsConfiguration? = null
        private var downloadConfiguration: DownloadConfiguration? = null
        private var advancedConfiguration: AdvancedConfiguration? = null

        fun drmConfiguration(drmConfiguration: DRMConfiguration): Builder {
            this.drmConfiguration = drmConfiguration
            return this
        }

        fun adsConfiguration(adsConfiguration: AdsConfiguration): Builder {
            this.adsConfiguration = adsConfiguration
            return this
        }

        fun downloadConfiguration(downloadConfiguration: DownloadConfiguration): Builder {
            this.downloadConfiguration = downloadConfiguration
            return this
        }

        fun advancedConfiguration(advancedConfiguration: AdvancedConfiguration): Builder {
            this.advancedConfiguration = advancedConfiguration
            return this
        }

        /**
         * Builder state is not cleared, so repeated calls yield separate items holding the same
         * sections.
         */
        open fun build(): MediaPlaylistItem {
            return MediaPlaylistItem(
                baseConfiguration,
                drmConfiguration,
                adsConfiguration,
                downloadConfiguration,
                advancedConfiguration
            )
        }
    }

    data class DownloadConfiguration(
        val downloadID: String
    )

    /**
     * With no arguments this means Widevine with no license URL and no license headers.
     */
    data class DRMConfiguration(
        val drmScheme: DRMScheme = DRMScheme.WIDEVINE,
        val licenseURL: String? = null,
        val licenseHeaders: Map<String, String>? = null
    )
}
