package com.ixletor.vstb7.speedtest.internal

/**
 * Sealed class representing possible speed test errors.
 * @property errorCode Numeric error code
 * @property errorMessage Description of the error
 */
sealed class SpeedTestError(
    val errorCode: Int,
    val errorMessage: String,
) : Exception(errorMessage) {
    /**
     * Error when all download attempts fail.
     */
    object AllTransfersFailed : SpeedTestError(
        errorCode = 143361,
        errorMessage = SpeedTestErrorCodeMessage.SPEED_TEST_SERVER_FAILURE_MSG,
    ) {
        /**
         * Overridden so this singleton prints both message and numeric code, not just the
         * Throwable default.
         */
        override fun toString(): String =
            "SpeedTestError: $errorMessage (Code: $errorCode)"
    }
}
