/*
 * Holds the string keys and names that player code uses to label actions, events, queries, queue
 * operations and the parameters they carry, plus two playback rate bounds. Each value is a
 * compile-time constant, so it is copied into every place that uses it. Code that sends or reads a
 * value must use these constants, or the exact same text, to match.
 */
package com.ixletor.vstb7.player.audio.browser.internal

/**
 * Has no instance members; all of its content sits in the companion object and is reached as
 * PlayerEventActions.NAME.
 */
internal class PlayerEventActions {
    companion object {
        /**
         * These keys name playback parameters and the error and download details sent with an
         * action or event. Changing a value breaks every reader that still expects the old text.
         */
        const val PARAM_PLAYBACK_RATE = "playback-rate"
        const val PARAM_PLAYBACK_PITCH = "playback-pitch"
        const val PARAM_PLAYBACK_SPEED = "playback-speed"
        const val PARAM_PLAYBACK_VOLUME = "playback-volume"
        const val PARAM_PLAYBACK_DURATION = "playback-duration-ms"
        const val PARAM_PLAYBACK_ERROR = "playback-error"
        const val PARAM_IS_DOWNLOADED_CONTENT = "is-downloaded-content"
        const val PARAM_PLAYBACK_SUPPRESSION_REASON = "suppression-reason"
        const val PARAM_PLAYBACK_SEEK_POSITION = "playback-seek-position"

        /**
         * These keys carry content position and timing, media metadata, the media item and its
         * URL. The value of PARAM_EXO_MEDIA_ITEM contains a space, and that space is part of the
         * key.
         */
        const val PARAM_CONTENT_POSITION = "current-position"
        const val PARAM_CONTENT_EPOCH_TIME = "content-epoch-time"
        const val PARAM_CONTENT_DURATION = "content-duration"
        const val PARAM_ANDROID_MEDIA_METADATA = "android-media-metadata"
        const val PARAM_EXO_CURRENT_STATE = "exoplayer-current-state"
        const val PARAM_EXO_MEDIA_ITEM = "exo- media-item"
        const val PARAM_MEDIA_URL = "media-url"
        const val PARAM_INITIAL_START_TIME = "initial-start-time"

        /**
         * These keys hold sizes, indices, format and download details, the items to add, and flags
         * for live or audio-only playback and transition and network or stream info.
         */
        const val PARAM_BUNDLE_SIZE = "bundle-size"
        const val PARAM_INDEX_AT = "index-at"
        const val PARAM_INDEX_1 = "index-1"
        const val PARAM_INDEX_2 = "index-2"
        const val PARAM_MEDIA_FORMAT = "media-format"
        const val PARAM_DOWNLOAD_ID = "download-id"
        const val PARAM_ADD_PLAYBACK_ITEMS = "playback-add-playback-items"
        const val PARAM_ADD_PLAYBACK_ITEM = "playback-add-playback-item"
        const val PARAM_STOP_LIVE_PLAYBACK_ON_PAUSE = "stop-live-playback-on-pause"
        const val PARAM_IS_PLAYING_LIVE = "is-playing-live"
        const val PARAM_IS_PLAYING_AUDIO_ONLY_STREAM = "is-playing-audio-only-stream"
        const val PARAM_MEDIA_ITEM_TRANSITION_REASON = "media-item-transition-reason"
        const val PARAM_ON_NETWORK_INFO_CHANGED = "on-network-info"
        const val PARAM_ON_STREAM_INFO_CHANGED = "on-stream-info"

        /**
         * Actions that add playback items or update metadata. One value mixes hyphens and
         * underscores, so a match must copy it exactly.
         */
        const val ACTION_ADD_PLAYBACK_ITEM_AT_INDEX = "action-add-playback-item_at_index"
        const val ACTION_ADD_PLAYBACK_ITEM = "action-add-playback-item"
        const val ACTION_UPDATE_METADATA = "action-update-metadata"

        /**
         * Remove actions for one item or several items.
         */
        const val ACTION_PLAYBACK_REMOVE_ITEM = "action-playback-remove-item"
        const val ACTION_PLAYBACK_REMOVE_ITEMS = "action-playback-remove-items"

        /**
         * Relative seek actions, plus a jump to the live edge.
         */
        const val ACTION_PLAYBACK_SEEK_BACKWARD = "action-playback-seek-backward"
        const val ACTION_PLAYBACK_SEEK_TO_LIVE_EDGE = "action-seek-to-live-edge"
        const val ACTION_PLAYBACK_SEEK_FORWARD = "action-playback-seek-forward"

        /**
         * Seeks to a given index or position, and changes playback rate or volume.
         */
        const val ACTION_SEEK_TO_PARTICULAR_INDEX = "action-seek-to-particular-index"
        const val ACTION_PLAYBACK_SEEK = "action-playback-seek"
        const val ACTION_PLAYBACK_RATE = "action-playback-rate"
        const val ACTION_PLAYBACK_VOLUME = "action-playback-volume"

        /**
         * Adds several items, either at the end or at an index.
         */
        const val ACTION_PLAYBACK_ADD_ITEMS = "action-playback-add-items"
        const val ACTION_PLAYBACK_ADD_ITEMS_AT_INDEX = "action-playback-add-items_at_index"

        /**
         * RAW_EVENT names are user play, pause and stop requests. EVENT_EXO names report player
         * changes, and EVENT_PLAYER_QUEUE_CHANGED reports a queue change.
         */
        const val RAW_EVENT_USER_REQUEST_TO_PLAY = "event-user-request-to-play"
        const val RAW_EVENT_USER_REQUEST_TO_PAUSE = "event-user-request-to-pause"
        const val RAW_EVENT_USER_REQUEST_TO_STOP = "event-user-request-to-stop"
        const val EVENT_EXO_ON_VOLUME_CHANGED = "event-on-volume-changed"
        const val EVENT_EXO_ON_PLAYBACK_ERROR = "event-on-playback-error"
        const val EVENT_EXO_ON_TRACK_CHANGED = "event-on-track-changed"
        const val EVENT_EXO_MEDIA_ITEM_TRANSITION = "event-on-media-item-transition"
        const val EVENT_EXO_SUPPRESSION_REASON_CHANGED = "event-suppression-reason-changed"
        /**
         * NOTIFY names announce progress, network info and stream info updates.
         */
        const val NOTIFY_PLAYBACK_PROGRESS_UPDATE = "notify-playback-progress-update"
        const val NOTIFY_ON_NETWORK_INFO_CHANGED = "notify-on-network-info-changed"
        const val NOTIFY_ON_STREAM_INFO_CHANGED = "notify-on-stream-info-changed"
        /**
         * This value uses underscores where its neighbours use hyphens, so it must be matched
         * exactly as written.
         */
        const val EVENT_EXO_PLAYBACK_STATE_CHANGED = "event_playback_state_changed"
        const val EVENT_EXO_PLAYBACK_PARAMETERS_CHANGED = "event-on-playback-parameters-changed"
        const val EVENT_EXO_PLAYBACK_INFO_ON_LOADED = "event-playback-info-on-load"
        const val EVENT_PLAYER_QUEUE_CHANGED = "event-player-queue-changed"

        /**
         * Query names that ask about the playback list: next and previous items, all items, the
         * count, the current item and its index, and the item at an index.
         */
        const val HAS_NEXT_PLAYBACK_ITEM = "has-next-playback-item"
        const val HAS_PREVIOUS_PLAYBACK_ITEM = "has-previous-playback-item"
        const val GET_ALL_PLAYBACK_ITEMS = "get-all-playback-list-items"
        const val GET_PLAYBACK_ITEM_COUNT = "get-playback-list-item-count"
        const val GET_CURRENT_PLAYBACK_ITEM = "get-current-playback-item"
        const val GET_PREVIOUS_PLAYBACK_ITEM_INDEX = "get-previous-playback-item-index"
        const val GET_NEXT_PLAYBACK_ITEM_INDEX = "get-next-playback-item-index"
        const val GET_CURRENT_PLAYBACK_ITEM_INDEX = "get-current-playback-item-index"
        const val GET_PLAYBACK_LIST_ITEM_AT_ITEM = "get-playback-list-item-at-index"

        /**
         * Operations that change the playback list: move items, replace an item, or clear the
         * list.
         */
        const val MOVE_PLAYBACK_LIST_ITEMS = "move-playback-list-item"
        const val REPLACE_PLAYBACK_LIST_ITEM = "replace-playback-list-item"
        const val CLEAR_PLAYBACK_LIST = "clear-playback-list"

        /**
         * Bounds for the playback rate, given as Float values from 0 up to 1.
         */
        const val MIN_PLAYBACK_RATE = 0f
        const val MAX_PLAYBACK_RATE = 1f
    }
}
