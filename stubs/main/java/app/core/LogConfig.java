/*
 * Stand-in for the Conviva SDK (not served here; app/analytics holds a renamed partial copy of it):
 * its log settings, only the members called.
 */
package app.core;

public class LogConfig {
    public enum Level {
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        NONE
    }

    public Level logLevel = Level.NONE;
    public boolean verbose;
}
