/*
 * Wraps a recovery status string as reporting data under a single map key.
 */
package com.ixletor.vstb7.analytics.model

data class PlaybackRecoveryStatusData(
    val recoveryStatusData: String
) : ReportingData {

    companion object PlaybackRecoveryStatusDataKey {
        const val PLAYBACK_RECOVERY_STATUS_DATA = "recovery_status_data"
    }

    /**
     * Filled once at construction with the single entry "recovery_status_data" mapped to
     * recoveryStatusData.
     */
    override val data: MutableMap<String, Any> = mutableMapOf<String, Any>().apply {
        put(PLAYBACK_RECOVERY_STATUS_DATA, recoveryStatusData)
    }
}
