/*
 * Stand-in for the Conviva SDK (not served here; app/analytics holds a renamed partial copy of it):
 * its string helper, only the members called.
 */
package app.util;

public final class StringUtils {
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
