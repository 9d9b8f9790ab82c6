package app.analytics;

/**
 * Possible severity.
 * <ul>
 * <li> FATAL    : When the error is a fatal error and video playback is interrupted </li>
 * <li> WARNING  : When the error is warning that does not cause  video playback to be interrupted </li>
 * </ul>
 */

public enum ErrorSeverity {
    /**
     * FATAL error
     */
    FATAL,
    /**
     * WARNING
     */
    WARNING
}
