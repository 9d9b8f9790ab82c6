package com.ixletor.vstb7.analytics.model

/**
 * Represents the type of source from which playback is initiated within the application.
 *
 * @property type The string representation of the playback source.
 */
enum class PlaybackSourceType(val type: String) {
    /**
     * Values differ in case and spacing and are used exactly as written.
     */
    CAROUSEL("carousel"),
    SUGGESTED_NEXT("suggested next"),
    RECOMMENDATION("recommendation"),
    SEARCH("search"),
    IN_APP_BANNER("In-app banner"),
    CONTENT_DETAILS_PAGE("Content Details Page"),
    MENU("Menu")
}
