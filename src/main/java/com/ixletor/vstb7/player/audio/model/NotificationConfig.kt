package com.ixletor.vstb7.player.audio.model

/**
 * The class holds the custom buttons to be added in the notification media player
 */
data class NotificationConfig(
    val buttons: List<NotificationButton>
)
