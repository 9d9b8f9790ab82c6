package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.model.SeekPreference

/**
 * Represents events which are generated internally while application or user
 * action or player raw event occurs
 */
internal sealed class PlayerEvent {

    /**
     * Sealed, so a when over playback events must cover every case or have an else branch.
     */
    internal sealed class PlaybackEvent : PlayerEvent() {
        /**
         * Fired when the play request is initiated by player.
         */
        object PlaybackIdle : PlaybackEvent()

        /**
         * Fired when player is ready for playback.
         */
        object PlaybackReady : PlaybackEvent()

        /**
         * Fired when playback starts. If the playback starts after a seek event
         * it is the same as the next event to the seek.
         */
        object PlaybackRenderStart : PlaybackEvent()

        /**
         * Fired when media heavily buffers.
         */
        object PlaybackBufferingStart : PlaybackEvent()

        /**
         * Fired when media heavily stop to buffer
         */
        object PlaybackBufferingEnd : PlaybackEvent()

        /**
         * Fired when seek starts.
         */
        object PlaybackSeekStart : PlaybackEvent()

        /**
         * Fired when seek ends.
         */
        object PlaybackSeekEnd : PlaybackEvent()

        /**
         * Fired when media ends, regardless of life cycle stage.
         */
        object PlaybackEnded : PlaybackEvent()

        /**
         * Fired when player is disposed / stopped.
         */
        object PlayerDisposed: PlaybackEvent()

        /**
         * Decorates the playback error
         *
         * @property error is the [Error] object
         */
        data class PlaybackError(val error: Error) : PlaybackEvent()

        /**
         * Fired continuously throughout the playback.
         *
         * @property currentTimeMillis is the current playhead time in milliseconds.
         *
         * @property durationMillis is the current duration of the entire media item.
         */
        data class PlaybackProgress(
            val currentTimeMillis: Long,
            val durationMillis: Long
        ) : PlaybackEvent()
    }

    /**
     * Represents package specific player adapter events
     */
    internal sealed class RawPlayerEvent : PlayerEvent() {
        /**
         * The names Play, Pause and Stop also exist in UserEvent, so use the qualified name to
         * tell adapter events from user actions.
         */
        object Play : RawPlayerEvent()
        object Pause : RawPlayerEvent()
        object Stop : RawPlayerEvent()
    }

    /**
     * Represents user interactions
     */
    internal sealed class UserEvent : PlayerEvent() {
        /**
         * Load has no raw adapter counterpart and is only ever a user action.
         */
        object Load : UserEvent()
        object Play : UserEvent()
        object Pause : UserEvent()
        object Stop : UserEvent()

        /**
         * Declares seek event
         *
         * @property seekPosMillis is the seek position in milliseconds
         * @property seekPreference is the optional seek preference
         */
        data class Seek(val seekPosMillis: Long, val seekPreference: SeekPreference? = null) : UserEvent()

        /**
         * Declares ff event (skip-forward)
         */
        object SeekForward : UserEvent()

        /**
         * Declares rw event (rewind)
         */
        object SeekBack : UserEvent()

        /**
         * Declares seek to live edge event
         */
        object SeekToLiveEdge : UserEvent()

        /**
         * Unlike Stop, Abort carries the Error that ends the session.
         */
        data class Abort(val error: Error) : UserEvent()
    }

    /**
     * Define internal system events
     */
    internal sealed class SystemEvent : PlayerEvent()
}
