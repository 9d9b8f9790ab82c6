package com.ixletor.vstb7.heartbeat.error

/**
 * Error Codes which are published in case of playback termination after Heartbeat Response.
 *
 * @property errorCode the error code.
 * @property errorMessage the error message.
 */
enum class HeartbeatErrorCodes(val errorCode: Int, val errorMessage: String) {

    /**
     * Playback aborted when heartbeat signalled the blackout deny action.
     */
    BLACKOUT_DENY_FAILURE(1025, "Playback aborted when heartbeat signalled the blackout deny action."),

    /**
     * Playback aborted when heartbeat signalled the blackout with playback allowed for upgrade action.
     */
    BLACKOUT_ALLOW_UPGRADE_FAILURE(1026, "Playback aborted when heartbeat signalled the blackout with playback allowed for upgrade action."),

    /**
     * Playback aborted when heartbeat signalled the roaming check precondition failure.
     */
    ACTION_ABORT_ROAMING(1027, "Playback aborted when heartbeat signalled the roaming check precondition failure."),

    /**
     * Playback aborted when heartbeat signalled the entitlement check precondition failure.
     */
    ACTION_ABORT_NOT_ENTITLED(1028, "Playback aborted when heartbeat signalled the entitlement check precondition failure."),

    /**
     * Playback aborted when heartbeat signalled the blackout.
     */
    ACTION_ABORT_BLACKOUT(1029, "Playback aborted when heartbeat signalled the blackout.")

}
