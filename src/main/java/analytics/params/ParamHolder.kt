/*
 * Keeps preference values in a map keyed by each preference key's string, read back with an
 * unchecked cast.
 */
package analytics.params

import pritenix.model.Preference
import pritenix.model.Preference.PreferenceKey

class ParamHolder {
    private val values = HashMap<String, Any?>()

    fun clear() = values.clear()

    operator fun <T> get(type: PreferenceKey) = values[type.value] as T?

    fun put(pf: Preference) {
        values[pf.key.value] = pf.value
    }

}
