package com.ixletor.vstb7.player.ad.brightcove.error

/**
 * Holds the Brightcove player build-failure code and its message prefix.
 */
object PlayerErrorCode {

    /**
     * This value is used to indicate that the possible prerequisites for the Brightcove player are not met.
     */
    const val BRIGHTCOVE_PLAYER_BUILD_FAILURE = 3331

    /**
     * Message prefix for a player build prerequisites check failure.
     */
    const val BRIGHTCOVE_PLAYER_BUILD_FAILURE_ERROR_MSG =
        "Player build prerequisites check failure: "
}
