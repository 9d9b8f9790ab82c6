@file:JvmName("PALConfigurationKt")

package com.ixletor.vstb7.pal.model

/**
 * Default value for [PALConfiguration.playerType]
 */
const val DEFAULT_PLAYER_TYPE = "QP Player"
