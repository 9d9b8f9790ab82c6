/*
 * Holds one error code and the message texts used when the player build prerequisite checks fail.
 */
package com.ixletor.vstb7.player.ad.mediatailor.error

object PlayerErrorCode {
    const val MEDIA_TAILOR_PLAYER_BUILD_FAILURE = 0x1105
    const val MEDIA_TAILOR_PLAYER_BUILD_SESSION_URL_REQUIRE_ERROR_MSG = "Require Session URL."

    const val MEDIA_TAILOR_PLAYER_BUILD_FAILURE_ERROR_MSG = "Player build prerequisites check failure: "
}
