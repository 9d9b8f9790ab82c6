package com.ixletor.vstb7.player.ima.error

/**
 * IMA - Ad Error Codes
 */
internal object AdErrorCode {
    /**
     * Specific error code for any ad playback issue.
     * */
    internal const val AD_PLAYBACK_FAILURE = 0x1001

    /**
     * Ad playback error message. It must be followed up with more clarifying message from underlying error.
     * */
    internal const val AD_PLAYBACK_FAILURE_ERROR_MSG ="Ad Playback failed. Please check top level error's internal error code for underlying failure reason."

    /**
     * Specific message on stream not initialized error.
     * */
    internal const val AD_STREAM_MANAGER_FAILURE_ERROR_MSG ="Stream initialization failed because one of the following " +
        "might have happened: \n 1. Content Source Id was incorrectly configured for VOD stream ad request. \n" +
        "2. Asset Key was incorrectly configured for LIVE stream ad request. \n3. The stream is inactive."
}
