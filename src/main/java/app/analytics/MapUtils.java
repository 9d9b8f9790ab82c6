/*
 * Null-tolerant helpers that read a map value as text and merge two maps.
 */
package app.analytics;

import java.util.HashMap;
import java.util.Map;

final class MapUtils {
    /**
     * Null for a null or empty map, missing key or null value; otherwise value.toString().
     */
    static String getString(Map<String, Object> map, String key) {
        String val = null;
        if (null != map && !map.isEmpty() && map.containsKey(key)) {
            Object object = map.get(key);
            if (object != null) {
                val = object.toString();
            }
        }
        return val;
    }

    /**
     * b's values win on shared keys: {x=1} and {x=2} give {x=2}.
     */
    public static Map<String, Object> mergeMaps(Map<String, Object> a, Map<String, Object> b) {
        if (a == null && b == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        if (a != null) {
            result.putAll(a);
        }
        if (b != null) {
            result.putAll(b);
        }
        return result;
    }
}
