package com.ixletor.vstb7.player.audio.model

import android.app.Notification

/**
 * The class defines the behavior of the state of notifications.
 */
sealed class NotificationState {

    /**
     * This notification is being Posted.
     *
     * @property notificationId The id of the notification to post.
     * @property notification The Notification object to post.
     * @property ongoing set to `true` when the notification promotes the service to the
     * foreground and can only be canceled when the service is stopped (and the service
     * will be stopped when the notification is canceled).
     */
    class POSTED(
        val notificationId: Int,
        val notification: Notification,
        val ongoing: Boolean
    ) : NotificationState()

    /**
     * This notification is being canceled.
     *
     * @property notificationId The id of the notification to cancel.
     */
    class CANCELLED(
        val notificationId: Int
    ) : NotificationState()
}
