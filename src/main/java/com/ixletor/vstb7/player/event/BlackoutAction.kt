package com.ixletor.vstb7.player.event

/**
 * Represents various blackout actions.
 */
enum class BlackoutAction {
    /**
     * Unlike Action, these values carry no string property; only the constant name identifies each
     * one.
     */
    ALLOW,
    DENY,
    ALLOW_WITH_UPGRADE
}
