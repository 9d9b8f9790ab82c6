/*
 * Stand-in for the Conviva SDK's app state player events (not served here): only the constants called.
 */
package app.analytics;

public enum PlayerEvent {
    FOREGROUND("Foreground"),
    BACKGROUND("Background");

    private final String value;

    PlayerEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
