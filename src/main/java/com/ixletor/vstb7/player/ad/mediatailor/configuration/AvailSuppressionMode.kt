package com.ixletor.vstb7.player.ad.mediatailor.configuration

/**
 * Defines the mode in which the manifest avails are suppressed.
 *
 *  @param mode suppression mode sent as `mode`: `OFF`, `BEHIND_LIVE_EDGE` or `AFTER_LIVE_EDGE`.
 *  @param fillPolicy optional fill policy sent as `fillPolicy`: `FULL_AVAIL_ONLY` or `PARTIAL_AVAIL`.
 */
enum class AvailSuppressionMode(internal val mode: String, internal val fillPolicy: String? = null) {

    /**
     * Suppression is off; no fill policy is sent.
     */
    OFF("OFF"),

    /**
     * `BEHIND_LIVE_EDGE` mode with the `FULL_AVAIL_ONLY` fill policy.
     *
     * Used together with [AvailSuppression.value].
     */
    BEHIND_LIVE_EDGE("BEHIND_LIVE_EDGE", "FULL_AVAIL_ONLY"),

    /**
     * `AFTER_LIVE_EDGE` mode with the `FULL_AVAIL_ONLY` fill policy.
     */
    AFTER_LIVE_EDGE_FULL_AVAIL_ONLY("AFTER_LIVE_EDGE", "FULL_AVAIL_ONLY"),

    /**
     * Shares the "AFTER_LIVE_EDGE" mode string with the entry above and differs only in fill
     * policy, so the mode string alone does not identify the entry.
     */
    AFTER_LIVE_EDGE_PARTIAL_AVAIL("AFTER_LIVE_EDGE", "PARTIAL_AVAIL")
}
