package com.ixletor.vstb7.player.info.playback

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.hexErrorCode

/**
 * A data class that represents the status of a recovery attempt.
 *
 * @property result The result of the recovery attempt. It's either a Success or a Failure.
 * @property currentRetryAttempt The current recovery attempt number.
 * @property totalRetryAttempts The total number of recovery attempts.
 * @property recoveryAttemptsDurationMs The list of time, in milliseconds, that each attempt took to execute.
 */
data class PlaybackRecoveryStatus(
    val result: Result<Error, Error>,
    val currentRetryAttempt: Int,
    val totalRetryAttempts: Int,
    val recoveryAttemptsDurationMs: List<Long>
) {
    companion object {
        private const val RECOVERY_STATUS = "Status: "
        private const val RECOVERY_STATUS_SUCCESS = "Success | "
        private const val RECOVERY_STATUS_FAILURE = "Fail | "
        private const val RECOVERY_STATUS_ERROR_CODE = "Code: "
        private const val RECOVERY_STATUS_ATTEMPTS = " | Attempts: "
        private const val RECOVERY_STATUS_ATTEMPTS_DURATION = " | Duration: "
    }

    /**
     * Produces a line like "Status: Success | Code: <hex>, <message> | Attempts: 2/3 | Duration:
     * 450 ms".
     */
    val reportingEventPayload: String get() = buildString {
        // Both branches carry an Error, so a successful recovery still reports the code and
        // message of the error it recovered from.
        val eventError: Error
        when (result) {
            is Result.Success -> {
                append(RECOVERY_STATUS)
                append(RECOVERY_STATUS_SUCCESS)
                eventError = result.value
            }
            is Result.Failure -> {
                append(RECOVERY_STATUS)
                append(RECOVERY_STATUS_FAILURE)
                eventError = result.value
            }
        }

        append(RECOVERY_STATUS_ERROR_CODE)
        append(eventError.hexErrorCode())
        append(", ${eventError.getErrorMessage()}")
        append(RECOVERY_STATUS_ATTEMPTS)
        append(currentRetryAttempt)
        append("/")
        append(totalRetryAttempts)
        append(RECOVERY_STATUS_ATTEMPTS_DURATION)
        // Total time over all attempts, e.g. [200, 250] gives 450; an empty list gives 0.
        append(recoveryAttemptsDurationMs.sum())
        append(" ms")
    }
}
