/*
 * Extension that wraps a key and a value into a Preference without checking the value.
 */
package pritenix.model

fun Preference.PreferenceKey.toPreference(value: Any): Preference {
    return Preference(this, value)
}
