package app.analytics;

/**
 * Possible stream type.
 * <ul>
 * <li> UNKNOWN    : When state is not known </li>
 * <li> LIVE  : When content stream is live </li>
 * <li> VOD : When content stream is VOD. </li>
 * </ul>
 */

public enum StreamType {
    /**
     * UNKNOWN:Stream type is unknown
     */
    UNKNOWN,
    /**
     * LIVE:stream type is live
     */
    LIVE,
    /**
     * VOD: Stream type is VOD
     */
    VOD
}
