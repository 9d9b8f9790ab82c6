package app.analytics;

/**
 * Possible States of Playback.
 * <ul>
 * <li> Stopped    : When the player is not currently playing content. </li>
 * <li> Playing  : When the player is playing content normally. </li>
 * <li> Buffering : When the player is currently seeking or rebuffering. </li>
 * <li> Paused : When the player is in a paused state. </li>
 * </ul>
 */

public enum PlaybackState2 {
    STOPPED,
    PLAYING,
    BUFFERING,
    PAUSED,
    /**
     * Not in the list above; the other four states keep the same order there.
     */
    UNKNOWN
}
