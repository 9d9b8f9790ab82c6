// Stand-in for the Pritenix analytics SDK's logger (its partial copy names it logging.Logger2, app.log.Logger2,
// app.logging.Logger2 and logging.Logger, and lacks the class; all callers use this one): the members the copy
// calls. Each line goes to Android's log under the tag "Pritenix", unless the level that init sets is OFF.
package logging

import android.util.Log

class Logger2 private constructor() {
    private var level = LogLevel.OFF

    fun setLevel(level: LogLevel) {
        this.level = level
    }

    fun d(message: String) = write(Log.DEBUG, message)

    fun log(message: String) = write(Log.DEBUG, message)

    fun info(message: String) = write(Log.INFO, message)

    fun warn(message: String) = write(Log.WARN, message)

    fun error(message: String) = write(Log.ERROR, message)

    private fun write(priority: Int, message: String) {
        if (level != LogLevel.OFF) Log.println(priority, "Pritenix", message)
    }

    companion object {
        private val shared = Logger2()

        fun instance() = shared
    }
}
