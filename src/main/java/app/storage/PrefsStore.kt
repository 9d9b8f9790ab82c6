/*
 * A contract for storing string, long and boolean values by key. Each getter returns a nullable
 * value, so callers must handle null.
 */
package app.storage

/**
 * Access to a key-value store.
 */
interface PrefsStore {
    fun putString(key: String, value: String)
    fun getString(key: String): String?

    fun putLong(key: String, value: Long)
    fun getLong(key: String): Long?

    fun putBoolean(key: String, value: Boolean)
    fun getBoolean(key: String): Boolean?

    fun remove(key: String)
}
