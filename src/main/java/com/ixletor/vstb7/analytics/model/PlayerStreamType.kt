package com.ixletor.vstb7.analytics.model

/**
 * Stream type of a playback.
 */
enum class PlayerStreamType {
    /**
     * Unlike most enums in this package, it has no string value.
     */
    LIVE,
    VOD
}
