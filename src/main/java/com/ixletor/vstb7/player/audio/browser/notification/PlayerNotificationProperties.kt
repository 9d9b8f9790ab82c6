/*
 * Holds the player notification's settings (its ID, its channel, the intent it fires and which
 * transport actions it shows) and carries them through a Parcel. Instances come from the primary
 * constructor's defaults or from the nested Builder, whose init block repeats the same defaults.
 * Both pick a random ID in 1..10000 and take the channel ID from the application's package name,
 * so the application context must be reachable before either is created. The Parcel constructor
 * and writeToParcel must keep the same field order. Every flag goes through the helpers that
 * choose a native boolean on API 29 and above, or a string below it.
 */
package com.ixletor.vstb7.player.audio.browser.notification

import android.app.PendingIntent
import android.os.Parcel
import android.os.Parcelable

import com.ixletor.vstb7.util.getApplicationContext

/**
 * The properties of the player notification.
 */
data class PlayerNotificationProperties(
    /**
     * The notification's ID.
     */
    val playerNotificationID: Int = (1L..10000L).random().toInt(),

    /**
     * The notification's channel ID.
     */
    val playerNotificationChannelID: String = getApplicationContext().packageName,

    /**
     * The [android.app.PendingIntent] of the notification.
     */
    val pendingIntent: PendingIntent? = null,

    /*
     * Which actions the notification shows.
     */
    val showRewindAction: Boolean = true,
    val showFastForwardAction: Boolean = true,
    val showRewindActionInCompactView: Boolean = true,
    val showFastForwardActionInCompactView: Boolean = true,
    val showPreviousAction: Boolean = true,
    val showNextAction: Boolean = true,
    val showPlayPauseActions: Boolean = true,
    val showStopAction: Boolean = false,
    val showPlayPauseActionsForLive: Boolean = false,
    val showStopActionForLive: Boolean = true,
) : Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes: the int ID, the channel string, the pending
     * intent, then the ten flags in declaration order. Reordering either side shifts every later
     * value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readParcelable(PendingIntent::class.java.classLoader),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(playerNotificationID)
        parcel.writeString(playerNotificationChannelID)
        // writeParcelable accepts null, so a missing pending intent comes back as null from
        // readParcelable.
        parcel.writeParcelable(pendingIntent, flags)
        // The second argument is the string fallback used below API 29. It must be this same
        // flag's toString() so the reader's toBoolean() restores it, e.g. false → "false" → false.
        parcel.maybeWriteBooleanAsString(showRewindAction, showRewindAction.toString())
        parcel.maybeWriteBooleanAsString(showFastForwardAction, showFastForwardAction.toString())
        parcel.maybeWriteBooleanAsString(
            showRewindActionInCompactView,
            showRewindActionInCompactView.toString(),
        )
        parcel.maybeWriteBooleanAsString(
            showFastForwardActionInCompactView,
            showFastForwardActionInCompactView.toString(),
        )
        parcel.maybeWriteBooleanAsString(showPreviousAction, showPreviousAction.toString())
        parcel.maybeWriteBooleanAsString(showNextAction, showNextAction.toString())
        parcel.maybeWriteBooleanAsString(showPlayPauseActions, showPlayPauseActions.toString())
        parcel.maybeWriteBooleanAsString(showStopAction, showStopAction.toString())
        // The two live-content flags are the ninth and tenth values, matching the last two reads
        // in the Parcel constructor.
        parcel.maybeWriteBooleanAsString(
            showPlayPauseActionsForLive,
            showPlayPauseActionsForLive.toString(),
        )
        parcel.maybeWriteBooleanAsString(showStopActionForLive, showStopActionForLive.toString())
    }

    /**
     * Reports no special contents such as file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android's Parcelable
     * contract looks up when unparceling.
     */
    companion object CREATOR : Parcelable.Creator<PlayerNotificationProperties> {
        override fun createFromParcel(parcel: Parcel): PlayerNotificationProperties {
            return PlayerNotificationProperties(parcel)
        }

        override fun newArray(size: Int): Array<PlayerNotificationProperties?> {
            // Returns an array of the requested size holding only nulls, for the caller to fill.
            return arrayOfNulls(size)
        }
    }

    /**
     * A builder for an instance of [PlayerNotificationProperties].
     *
     * Use this builder to set up a [PlayerNotificationProperties] instance.
     */
    class Builder {
        private var playerNotificationID: Int
        private var playerNotificationChannelID: String
        private var pendingIntent: PendingIntent?
        private var showRewindAction: Boolean
        private var showFastForwardAction: Boolean
        private var showRewindActionInCompactView: Boolean
        private var showFastForwardActionInCompactView: Boolean
        private var showPreviousAction: Boolean
        private var showNextAction: Boolean
        private var showPlayPauseActions: Boolean
        private var showStopAction: Boolean
        /**
         * Passed positionally in build() as the primary constructor's showPlayPauseActionsForLive.
         */
        private var showPlayPauseActionsLive: Boolean
        private var showStopActionForLive: Boolean

        /**
         * Same defaults as the primary constructor: all actions are shown except stop, and for
         * live content play/pause is hidden while stop is shown. The ID is drawn once per Builder,
         * so repeated build() calls reuse it unless playerNotificationId is called.
         */
        init {
            playerNotificationID = (1L..10000L).random().toInt()
            // Needs the application context to be available when the Builder is constructed.
            playerNotificationChannelID = getApplicationContext().packageName
            pendingIntent = null
            showRewindAction = true
            showFastForwardAction = true
            showRewindActionInCompactView = true
            showFastForwardActionInCompactView = true
            showPreviousAction = true
            showNextAction = true
            showPlayPauseActions = true
            showStopAction = false
            showPlayPauseActionsLive = false
            showStopActionForLive = true
        }

        /**
         * Builds and returns a [PlayerNotificationProperties] instance with the desired settings.
         */
        fun build(): PlayerNotificationProperties {
            // Arguments are positional and must follow the primary constructor's declaration
            // order. Since the flags are all Boolean, swapping two of them would still compile.
            return PlayerNotificationProperties(
                playerNotificationID,
                playerNotificationChannelID,
                pendingIntent,
                showRewindAction,
                showFastForwardAction,
                showRewindActionInCompactView,
                showFastForwardActionInCompactView,
                showPreviousAction,
                showNextAction,
                showPlayPauseActions,
                showStopAction,
                showPlayPauseActionsLive,
                showStopActionForLive,
            )
        }

        /**
         * Each setter stores its value and returns this so calls can be chained before build().
         * Null is accepted here and is also the default.
         */
        fun pendingIntent(pendingIntent: PendingIntent?): Builder {
            this.pendingIntent = pendingIntent
            return this
        }

        fun playerNotificationChannelId(playerNotificationChannelId: String): Builder {
            playerNotificationChannelID = playerNotificationChannelId
            return this
        }

        /**
         * Any Int is kept without a range check, whereas the default is drawn from 1..10000.
         */
        fun playerNotificationId(playerNotificationId: Int): Builder {
            playerNotificationID = playerNotificationId
            return this
        }

        fun showFastForwardAction(showFastForwardAction: Boolean): Builder {
            this.showFastForwardAction = showFastForwardAction
            return this
        }

        fun showFastForwardActionInCompactView(showFastForwardActionInCompactView: Boolean): Builder {
            this.showFastForwardActionInCompactView = showFastForwardActionInCompactView
            return this
        }

        fun showNextAction(showNextAction: Boolean): Builder {
            this.showNextAction = showNextAction
            return this
        }

        fun showPlayPauseActions(showPlayPauseActions: Boolean): Builder {
            this.showPlayPauseActions = showPlayPauseActions
            return this
        }

        /**
         * Sets the value that build() passes as showPlayPauseActionsForLive.
         */
        fun showPlayPauseActionsLive(showPlayPauseActionsLive: Boolean): Builder {
            this.showPlayPauseActionsLive = showPlayPauseActionsLive
            return this
        }

        fun showPreviousAction(showPreviousAction: Boolean): Builder {
            this.showPreviousAction = showPreviousAction
            return this
        }

        fun showRewindAction(showRewindAction: Boolean): Builder {
            this.showRewindAction = showRewindAction
            return this
        }

        fun showRewindActionInCompactView(showRewindActionInCompactView: Boolean): Builder {
            this.showRewindActionInCompactView = showRewindActionInCompactView
            return this
        }

        fun showStopAction(showStopAction: Boolean): Builder {
            this.showStopAction = showStopAction
            return this
        }

        /**
         * Sets the last of the ten flags, which is also the last value written to and read from
         * the parcel.
         */
        fun showStopActionForLive(showStopActionForLive: Boolean): Builder {
            this.showStopActionForLive = showStopActionForLive
            return this
        }
    }
}
