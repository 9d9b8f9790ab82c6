/*
 * Implements KeyValueStore on top of Android SharedPreferences. Reads pass the key and fallback
 * straight to the preferences object. Every write, removal or clear goes through applyTransaction,
 * which opens an editor, runs one change and applies it asynchronously. Callers get instances only
 * through the companion factory, because the constructor is internal. The factory checks that the
 * context is an Application and that the store name is non-empty, then opens a private preferences
 * file with that name.
 */
package com.ixletor.vstb7.store.internal

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.ixletor.vstb7.store.KeyValueStore

/**
 * Android only! Pass an `applicationContext` that must be [Application]
 *
 * @property [sharedPreferences] the key value store for a single store
 */
class AndroidKeyValueStore internal constructor(private val sharedPreferences: SharedPreferences) : KeyValueStore {

    override fun getString(key: String, fallbackValue: String): String {
        // When the key is absent, SharedPreferences returns fallbackValue, which is non-null, so
        // the cast to String holds in that case.
        return sharedPreferences.getString(key, fallbackValue) as String
    }

    override fun getStringSet(key: String, fallbackValue: Set<String>): Set<String> {
        // Same pattern as getString: a missing key yields the non-null fallback set.
        return sharedPreferences.getStringSet(key, fallbackValue) as Set<String>
    }

    override fun getBoolean(key: String, fallbackValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, fallbackValue)
    }

    override fun getInt(key: String, fallbackValue: Int): Int {
        return sharedPreferences.getInt(key, fallbackValue)
    }

    override fun getFloat(key: String, fallbackValue: Float): Float {
        return sharedPreferences.getFloat(key, fallbackValue)
    }

    override fun getLong(key: String, fallbackValue: Long): Long {
        return sharedPreferences.getLong(key, fallbackValue)
    }

    override fun putString(key: String, value: String) {
        // Each put opens its own editor, so two consecutive puts are applied as two separate edits
        // rather than one batch.
        applyTransaction {
            putString(key, value)
        }
    }

    override fun putStringSet(key: String, value: Set<String>) {
        applyTransaction {
            putStringSet(key, value)
        }
    }

    override fun putInt(key: String, value: Int) {
        applyTransaction {
            putInt(key, value)
        }
    }

    override fun putFloat(key: String, value: Float) {
        applyTransaction {
            putFloat(key, value)
        }
    }

    override fun putLong(key: String, value: Long) {
        applyTransaction {
            putLong(key, value)
        }
    }

    override fun putBoolean(key: String, value: Boolean) {
        applyTransaction {
            putBoolean(key, value)
        }
    }

    override fun remove(key: String) {
        applyTransaction {
            remove(key)
        }
    }

    override fun clear() {
        applyTransaction {
            clear()
        }
    }

    /**
     * Runs [block] on a new [SharedPreferences.Editor] and applies the changes asynchronously.
     *
     * @param block the transaction to execute
     */
    private inline fun applyTransaction(block: SharedPreferences.Editor.() -> Unit) {
        // A fresh editor per call means changes from different methods never share one pending
        // edit.
        val editor = sharedPreferences.edit()
        editor.block()
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // no write failure reaches the caller.
        editor.apply()
    }

    /**
     * The companion is the factory, so stores are created with
     * AndroidKeyValueStore.keyValueStoreFor.
     */
    companion object : KeyValueStore.Factory {
        const val invalidAppContextMsg = "Android Application Context must be passed"
        const val invalidStoreNameMsg = "storeName cannot be empty"

        /**
         * Creates a new instance of [AndroidKeyValueStore]
         *
         * @param applicationContext the Android application context. Must be instance of [Application]
         * @param storeName the file name where the keys will be stored
         *
         * @return a new instance of [AndroidKeyValueStore]
         */
        @JvmStatic
        override fun keyValueStoreFor(
            applicationContext: Any?,
            storeName: String
        ): KeyValueStore {
            // Because the parameter is Any?, this check also smart-casts it to Application for the
            // call below. Null or a non-Application Context throws IllegalArgumentException with
            // invalidAppContextMsg.
            require(applicationContext is Application) { invalidAppContextMsg }
            // Only the empty string is rejected; a name made only of spaces passes this check.
            require(storeName.isNotEmpty()) { invalidStoreNameMsg }

            return AndroidKeyValueStore(
                androidPreferencesForName(
                    applicationContext,
                    storeName
                )
            )
        }

        private fun androidPreferencesForName(
            applicationContext: Application,
            storeName: String
        ): SharedPreferences {
            // MODE_PRIVATE limits the file to this app. The same storeName opens the same
            // preferences file, so two stores created with one name see each other's data.
            return applicationContext.getSharedPreferences(storeName, Context.MODE_PRIVATE)
        }
    }
}
