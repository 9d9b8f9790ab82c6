package com.ixletor.vstb7.player.ad.mediatailor.configuration

/**
 * Configures whether client-side ads are shown in overlay mode.
 */
enum class OverlayAvailsMode(internal val mode: String) {
    /**
     * Wire values are lowercase, unlike the constant names.
     */
    ON("on"),

    OFF("off")
}
