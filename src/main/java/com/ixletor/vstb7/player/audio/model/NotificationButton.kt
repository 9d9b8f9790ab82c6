package com.ixletor.vstb7.player.audio.model

/**
 * The class represents the custom buttons to be added in the notification media player
 */
sealed class NotificationButton {

    /**
     * The configuration for the play/pause button.
     *
     * @property playIcon - The custom resource id to be used for the play icon
     * @property pauseIcon - The custom resource id to be used for the pause icon.
     */
    class PLAY_PAUSE(
        val playIcon: Int? = null,
        val pauseIcon: Int? = null
    ) : NotificationButton()

    /**
     * The configuration for the stop button.
     *
     * @property icon - The custom resource id to be used for the stop icon.
     */
    class STOP(
        val icon: Int? = null
    ) : NotificationButton()

    /**
     * The configuration for the next-track button.
     *
     * @property icon - The custom resource id to be used for the next-track icon
     * @property isCompact - Flag to show the icon in the expanding notification;
     * `false` by default.
     */
    class NEXT(
        val icon: Int? = null,
        val isCompact: Boolean = false
    ) : NotificationButton()

    /**
     * The configuration the previous-track button.
     *
     * @property icon - The custom resource id to be used for the previous-track icon
     * @property isCompact - Flag to show the icon in the expanding notification;
     * `false` by default.
     */
    class PREVIOUS(
        val icon: Int? = null,
        val isCompact: Boolean = false
    ) : NotificationButton()

    /**
     * The configuration the fast-forward button.
     *
     * @property icon - The custom resource id to be used for the fast-forward icon
     * @property isCompact - Flag to show the icon in the expanding notification;
     * `false` by default.
     */
    class FORWARD(
        val icon: Int? = null,
        val isCompact: Boolean = false
    ) : NotificationButton()

    /**
     * The configuration the rewind button.
     *
     * @property icon - The custom resource id to be used for the rewind icon
     * @property isCompact - Flag to show the icon in the expanding notification;
     * `false` by default.
     */
    class BACKWARD(
        val icon: Int? = null,
        val isCompact: Boolean = false
    ) : NotificationButton()

    /**
     * Rather than a button, this is used to create a seek bar in the notification.
     */
    object SEEK_TO : NotificationButton()
}
