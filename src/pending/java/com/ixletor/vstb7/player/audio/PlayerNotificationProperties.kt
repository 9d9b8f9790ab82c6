package com.ixletor.vstb7.player.audio

import android.app.PendingIntent
import com.ixletor.vstb7.util.applicationContext

/**
 * Class that holds properties for Native player notifications
 *
 * @property playerNotificationId Notification id for player notification
 * @property playerNotificationChannelId Notification channel for player
 * @property pendingIntent intent to open the activity.
 * @property showRewindAction enable/disable rewind action or hide/show rewind action from player controls.
 * @property showFastForwardAction enable/disable fast forward action or hide/show fast forward action from player controls.
 * @property showRewindActionInCompactView enable/disable rewind action or show/hide rewind action from player controls in notification compact view
 * @property showFastForwardActionInCompactView enable/disable fast forward action or show/hide fast forward action from player controls in notification compact view
 * @property showPreviousAction enable/disable previous action or show/hide previous action from player controls.
 * @property showNextAction enable/disable next action or show/hide next action from player controls.
 * @property showPlayPauseActions enable/disable play-pause action or show/hide play-pause action from player controls
 * @property showStopAction enable/disable stop action or show/hide stop action from player controls
 * @property showPlayPauseActionsLive enable/disable play-pause action for Live content or show/hide play-pause action from player controls for Live content
 * @property showStopActionForLive enable/disable stop action for Live content or show/hide stop action from player controls for Live content
 */
data class PlayerNotificationProperties(
    val playerNotificationId: Int? = (1..10000L).random().toInt(),
    val playerNotificationChannelId: String? = applicationContext.packageName,
    val pendingIntent: PendingIntent? = null,
    val showRewindAction: Boolean = true,
    val showFastForwardAction: Boolean = true,
    val showRewindActionInCompactView: Boolean = true,
    val showFastForwardActionInCompactView: Boolean = true,
    val showPreviousAction: Boolean = true,
    val showNextAction: Boolean = true,
    val showPlayPauseActions: Boolean = true,
    val showStopAction: Boolean = false,
    val showPlayPauseActionsLive: Boolean = false,
    val showStopActionForLive: Boolean = true
) {

    /**
     * Builder class for [PlayerNotificationProperties].
     */
    class Builder {

        /**
         * This is drawn at random from 1 to 10000 each time a builder is created, so builds differ
         * unless an id is set. Any value in that range fits in an Int.
         */
        private var playerNotificationId: Int? = (1..10000L).random().toInt()
        /**
         * This defaults to the app's package name, read when the builder is created, so
         * applicationContext must already be available then.
         */
        private var playerNotificationChannelId: String = applicationContext.packageName
        private var showRewindAction: Boolean = true
        private var showFastForwardAction: Boolean = true
        private var showRewindActionInCompactView: Boolean = true
        private var showFastForwardActionInCompactView: Boolean = true
        private var showPreviousAction: Boolean = true
        private var showNextAction: Boolean = true
        private var showPlayPauseActions: Boolean = true
        /**
         * Stop is hidden by default for on-demand content but shown for live. Play-pause is the
         * reverse: shown for on-demand and hidden for live.
         */
        private var showStopAction: Boolean = false
        /**
         * This stays null unless pendingIntent() is called.
         */
        private var pendingIntent: PendingIntent? = null
        private var showPlayPauseActionsLive: Boolean = false
        private var showStopActionForLive: Boolean = true

        /**
         * Each setter returns this builder, so calls can be chained.
         */
        fun pendingIntent(pendingIntent: PendingIntent?) = apply {
            this.pendingIntent = pendingIntent
        }

        /**
         * This setter takes a non-null id, and the field's default is non-null, so build() never
         * passes a null id.
         */
        fun playerNotificationId(playerNotificationId: Int) = apply {
            this.playerNotificationId = playerNotificationId
        }

        fun playerNotificationChannelId(playerNotificationChannelId: String) = apply {
            this.playerNotificationChannelId = playerNotificationChannelId
        }

        fun showRewindAction(showRewindAction: Boolean) = apply {
            this.showRewindAction = showRewindAction
        } 

        fun showFastForwardAction(showFastForwardAction: Boolean) = apply {
            this.showFastForwardAction = showFastForwardAction
        }

        fun showPlayPauseActions(showPlayPauseActions: Boolean) = apply {
            this.showPlayPauseActions = showPlayPauseActions
        }

        fun showStopAction(showStopAction: Boolean) = apply {
            this.showStopAction = showStopAction
        }

        fun showPlayPauseActionsLive(showPlayPauseActionsLive: Boolean) = apply {
            this.showPlayPauseActionsLive = showPlayPauseActionsLive
        }

        fun showRewindActionInCompactView(showRewindActionInCompactView: Boolean) = apply {
            this.showRewindActionInCompactView = showRewindActionInCompactView
        }

        fun showFastForwardActionInCompactView(showFastForwardActionInCompactView: Boolean) = apply {
            this.showFastForwardActionInCompactView = showFastForwardActionInCompactView
        }

        fun showPreviousAction(showPreviousAction: Boolean) = apply {
            this.showPreviousAction = showPreviousAction
        }

        fun showNextAction(showNextAction: Boolean) = apply {
            this.showNextAction = showNextAction
        }

        fun showStopActionForLive(showStopActionForLive: Boolean) = apply {
            this.showStopActionForLive = showStopActionForLive
        }

        /**
         * Named arguments tie each field to its property whatever the order. An unset field keeps
         * the builder default, which matches the constructor default, except that the id is drawn
         * separately.
         */
        fun build(): PlayerNotificationProperties {
            return PlayerNotificationProperties(
                pendingIntent = pendingIntent,
                playerNotificationId = playerNotificationId,
                playerNotificationChannelId = playerNotificationChannelId,
                showRewindAction = showRewindAction,
                showFastForwardAction = showFastForwardAction,
                showPlayPauseActions = showPlayPauseActions,
                showStopAction = showStopAction,
                showPlayPauseActionsLive = showPlayPauseActionsLive,
                showRewindActionInCompactView = showRewindActionInCompactView,
                showFastForwardActionInCompactView = showFastForwardActionInCompactView,
                showPreviousAction = showPreviousAction,
                showNextAction = showNextAction,
                showStopActionForLive = showStopActionForLive
            )
        }
    }
}
