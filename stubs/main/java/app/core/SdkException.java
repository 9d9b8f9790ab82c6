/*
 * Stand-in for the Conviva SDK (not served here; app/analytics holds a renamed partial copy of it):
 * its checked exception.
 */
package app.core;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
