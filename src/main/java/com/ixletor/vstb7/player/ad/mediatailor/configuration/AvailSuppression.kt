package com.ixletor.vstb7.player.ad.mediatailor.configuration

/**
 * Data class for Manifest Suppression.
 *
 * To get policy-value pair parameters as [Map<String, String>] for [SessionConfiguration].
 */
data class AvailSuppression internal constructor(val mode: AvailSuppressionMode, val value: String? = null) {

    /**
     * The map always contains "mode". "fillPolicy" and "value" are added only when non-null, so
     * OFF with no value gives just {"mode": "OFF"}.
     */
    internal fun asMap(): Map<String, String> {
        val params = mutableMapOf("mode" to mode.mode)

        mode.fillPolicy?.let { params["fillPolicy"] = it }

        value?.let { params["value"] = it }

        return params
    }
}
