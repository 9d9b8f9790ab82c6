/*
 * Startup initializer that saves the application context into the holder and returns the holder's
 * context, depending on no other initializers.
 */
package io.pritenix.sdk

import adapter.AppContextHolder
import android.content.Context
import androidx.startup.Initializer

class AppContextInitializer : Initializer<Context> {
    override fun create(context: Context): Context {
        AppContextHolder.setContext(context.applicationContext)
        return AppContextHolder.getContext()
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
