/*
 * Keeps the Application passed to setContext; getContext throws until then, and setContext fails
 * on a non-Application Context.
 */
package adapter

import android.app.Application
import android.content.Context

object AppContextHolder {
    private var application: Application? = null

    fun getContext(): Context {
        return (application ?: throw Exception("Application context isn't initialized")).applicationContext
    }

    fun setContext(context: Context) {
        this.application = context as Application
    }
}
