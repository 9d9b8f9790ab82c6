package com.ixletor.vstb7.analytics.model

/**
 * Type of a reporting session.
 */
enum class ReportingSessionType {
    /**
     * Unlike most enums in this package, it has no string value.
     */
    APPLICATION,
    PLAYBACK
}
