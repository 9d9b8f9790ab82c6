package com.ixletor.vstb7.player.ad.mediatailor.configuration

/**
 * Reporting mode for client-side ad reporting.
 */
enum class SessionReportingMode(internal val modeString: String) {

    /**
     * Server-side reporting.
     */
    SERVER("server")
}
