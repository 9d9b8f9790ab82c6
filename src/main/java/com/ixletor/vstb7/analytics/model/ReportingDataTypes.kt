/*
 * Shared constants for analytics reports: player names and versions, plus unit sizes.
 */
package com.ixletor.vstb7.analytics.model

const val ONE_BYTE = 8

const val QP_FRAMEWORK_NATIVE_PLAYER_NAME = "Media3/ExoPlayer"
const val QP_FRAMEWORK_PLAYER_VERSION = "7.1.57"
const val QP_FRAMEWORK_PLAYER_NAME = "Quickplay Player"
const val QP_FRAMEWORK_NATIVE_PLAYER_VERSION = "1.8.0"
/**
 * Built at compile time from the two constants above, giving the player name, then "version", then
 * "7.1.57".
 */
const val PLAYER_VERSION = "${QP_FRAMEWORK_PLAYER_NAME} version $QP_FRAMEWORK_PLAYER_VERSION"

const val ONE_THOUSAND_MILLISECONDS: Long = 1000L
const val ONE_KILO_BYTE = 1024
