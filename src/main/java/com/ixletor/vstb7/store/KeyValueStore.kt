package com.ixletor.vstb7.store

/**
 * A persistent store of typed values under string keys. Get the platform's store through
 * [com.ixletor.vstb7.FoundationFactory.keyValueStoreFor].
 */
interface KeyValueStore {
    fun getString(key: String, fallbackValue: String): String

    fun getStringSet(key: String, fallbackValue: Set<String>): Set<String>

    fun getBoolean(key: String, fallbackValue: Boolean): Boolean

    fun getInt(key: String, fallbackValue: Int): Int

    fun getFloat(key: String, fallbackValue: Float): Float

    fun getLong(key: String, fallbackValue: Long): Long

    fun putString(key: String, value: String)

    fun putStringSet(key: String, value: Set<String>)

    fun putInt(key: String, value: Int)

    fun putFloat(key: String, value: Float)

    fun putLong(key: String, value: Long)

    fun putBoolean(key: String, value: Boolean)

    fun remove(key: String)

    fun clear()

    /** Creates the store named [storeName] on the platform that [platformContext] stands for. */
    interface Factory {
        fun keyValueStoreFor(platformContext: Any?, storeName: String): KeyValueStore
    }
}
