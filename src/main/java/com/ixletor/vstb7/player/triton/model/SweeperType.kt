/*
 * Kinds of sweeper that a SweeperCuePointMetadata may carry.
 */
package com.ixletor.vstb7.player.triton.model

enum class SweeperType {
    SWEEPER,
    BUMPER,
    PROMO,
    STATION_ID,
    LINER,
    JINGLE
}
