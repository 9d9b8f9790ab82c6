package app.analytics;

/**
 * Declared from most to least verbose; NONE disables output.
 */
public enum LogLevel {

    /**
     * Debug log, which may contain unnecessary messages
     */
    DEBUG,
    /**
     * Informational log
     */
    INFO,
    /**
     * Warning that might need attention
     */
    WARNING,
    /**
     * Error message
     */
    ERROR,
    /**
     * No log messages should be printed
     */
    NONE,
}
