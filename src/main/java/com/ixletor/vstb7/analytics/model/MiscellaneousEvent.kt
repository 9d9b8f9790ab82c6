package com.ixletor.vstb7.analytics.model

/**
 * [MiscellaneousEvent] enum holds the names of miscellaneous analytics events.
 */
enum class MiscellaneousEvent(val event: String) {
    /**
     * Each event string is the lower-case form of its constant name.
     */
    FAVORITE_CONTENT("favorite_content"),
    SHARE_CONTENT("share_content")
}
