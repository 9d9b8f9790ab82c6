package com.ixletor.vstb7.player.ad

/**
 * Provides overall Ad request configuration settings.
 */
interface AdRequest {
    /**
     * Assign or retrieve Ad tag URL for a custom Ad source.
     */
    var adTagUrl: String?
    /**
     * Request Ad in the specified language/country.
     */
    val languageTag: String?
    /**
     * Assign or retrieve a list of Ad overlays to display during Ad playback, and their UI scope.
     */
    val adOverlayUIScopes: List<AdOverlayUIScope>?
    /**
     * The maximum Ad loading timeout in milliseconds.
     */
    val loadMediaTimeoutMs: Int?
}
