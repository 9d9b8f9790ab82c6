package app.analytics;

/**
 * Possible playback modes.
 * <ul>
 * <li> CONTENT : Ads are part of the content stream. </li>
 * <li> SEPARATE : If ads are playback over a separate content stream. </li>
 * </ul>
 */
public enum AdPlaybackMode {

    /**
     * Contentstream sent to player includes ads
     */
    CONTENT,
    /**
     * Sent stream is only content, ads are sent separately
     */
    SEPARATE
}
