/*
 * Stand-in for the Conviva SDK's player event constants (not served here): only the constants called.
 */
package analytics;

public enum PlayerEvent {
    USER_WAIT_STARTED,
    USER_WAIT_ENDED
}
