package com.ixletor.vstb7.util

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.internal.FoundationInternals
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

internal const val EMPTY_STRING = ""

internal const val MOBILE_DEVICE = "androidmobile"
internal const val TABLET_DEVICE = "androidtablet"
internal const val TV_DEVICE = "androidtv"
internal const val ONE_SECOND_IN_MS = 1000
internal const val UNKNOWN_DOUBLE_VAL = -1.0

/**
 * Convenience function to return the resultant value of type [Result] back to callback for Asynchronous Method
 *
 * @param data Input data supplied by the method
 * @param error Input error supplied by the method
 * @return [Result] an AsyncResult type that either holds a Success containing [data] or a Failure holding an [error]
 */
internal fun <T : Any, R : Any> convertToResult(
    data: T? = null, error: R? = null
): Result<T, R> {
    // data wins when both are given; passing neither throws IllegalArgumentException.
    return when {
        data != null -> Result.Success(data)
        error != null -> Result.Failure(error)
        else -> throw IllegalArgumentException("Required value was null.")
    }
}

/**
 * Format time to HH mm and ss
 */
internal fun formatTimeInHHMMSS(timeMs: Long): String {
    // Hours do not wrap at 24, e.g. 90_061_000 ms gives "25:01:01".
    val hours = TimeUnit.MILLISECONDS.toHours(timeMs)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs) % 60
    val seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs) % 60
    return String.format("%02d:%02d:%02d", hours, minutes, seconds)
}

/**
 * Convenience function for parse date strings to seconds using library SimpleDateFormat
 * @param time, possible formats: <br></br> 1.yyyy-MM-dd'T'HH:mm:ss.SSS'Z' <br></br> 2.yyyy-MM-dd'T'HH:mm:ss'Z'
 * <br></br> 3.HH:mm:ss.SSSS <br></br> 4.HH:mm:ss <br></br> 5.HH:mm <br></br> 6.HH
 *
 * @return seconds, or [UNKNOWN_DOUBLE_VAL] if no format matches
 */
internal fun parseTimeStringToMillisecondsInDouble(time: String): Double {
    // Formats are tried in order, most specific first, and the first that parses wins. Parsing in
    // UTC makes a time-only string give its offset from midnight in seconds, e.g. "01:00:30" gives
    // 3630.0.
    var sdf = arrayOf<SimpleDateFormat>(
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()),
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()),
        SimpleDateFormat("HH:mm:ss.SSSS", Locale.getDefault()),
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()),
        SimpleDateFormat("HH:mm", Locale.getDefault()),
        SimpleDateFormat("HH", Locale.getDefault())
    )
    for (i in sdf.indices) {
        try {
            sdf[i].timeZone = TimeZone.getTimeZone("UTC")
            val d = sdf[i].parse(time)
            return if (d != null) d.time
                .toDouble() / ONE_SECOND_IN_MS else UNKNOWN_DOUBLE_VAL
        } catch (e: Exception) {
            FoundationInternals.logger.trace { e.localizedMessage?.let { "$it for date format ${sdf[i].toPattern()}" } }
        }
    }
    return UNKNOWN_DOUBLE_VAL
}

/**
 * Coorect Implementation for parse time(HH:MM:SS.SSSS) to Milliseconds in Double
 */
internal fun parseTimeStringFormatToMillisecondsInDouble(time: String): Double {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        val sdf = arrayOf(
            SimpleDateFormat("HH:mm:ss.SSSS", Locale.getDefault()),
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()),
            SimpleDateFormat("HH:mm", Locale.getDefault()),
            SimpleDateFormat("HH", Locale.getDefault())
        )
        sdf.forEach { format ->
            try {
                format.timeZone = TimeZone.getTimeZone("UTC")
                // Unlike the function above, this returns milliseconds, e.g. "00:01:30" gives
                // 90000.0.
                return format.parse(time)?.time?.toDouble() ?: UNKNOWN_DOUBLE_VAL
            } catch (e: Exception) {
                FoundationInternals.logger.trace { e.localizedMessage?.let { "$it for date format ${format.toPattern()}" } }
            }
        }
    } else {
        try {
            // LocalTime.parse needs at least HH:mm, e.g. "00:01:30.5" gives 90500.0. A bare "HH"
            // fails and falls through to UNKNOWN_DOUBLE_VAL, and nanoseconds below a millisecond
            // are truncated.
            return TimeUnit.NANOSECONDS.toMillis(LocalTime.parse(time).toNanoOfDay()).toDouble()
        } catch (e: Exception) {
            FoundationInternals.logger.trace { e.localizedMessage?.let { "$it for time $time" } }
        }
    }
    return UNKNOWN_DOUBLE_VAL
}

/**
 * Parses iso8601 dates to epoch timestamps. Assumes iso8601 date is in UTC.
 */
internal fun iso8601UTCDateToEpochTime(iso8601Date: String): Long {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    // A mismatch throws ParseException, e.g. "1970-01-02T00:00:00Z" gives 86400000.
    return checkNotNull(dateFormat.parse(iso8601Date)).time
}

/**
 * Parses epoch timestamps to iso8601 dates. Assumes iso8601 date in UTC.
 */
internal fun epochTimeToIso8601UTCDate(epochTime: Long): String {
    // Locale.ENGLISH keeps ASCII digits whatever the device locale, so the output matches the
    // pattern read by iso8601UTCDateToEpochTime.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    return dateFormat.format(Date(epochTime))
}

/**
 * To return the device type, the form factor of the Device i.e "androidmobile" or "androidtablet" or "androidtv"
 */
internal fun getDeviceType(): String {
    val applicationContext = getApplicationContext()
    var deviceType = ""
    // The leanback feature marks a TV; otherwise a device with no phone radio counts as a tablet.
    if (applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
        deviceType = TV_DEVICE
    } else {
        val telePhonyManager =
            applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val phoneType: Int = telePhonyManager.phoneType
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            deviceType = TABLET_DEVICE
        } else {
            deviceType = MOBILE_DEVICE
        }
    }
    return deviceType
}

/**
 * To retrieve the Application Context
 */
@SuppressLint("PrivateApi")
internal fun getApplicationContext(): Context {
    // Reads the current Application by reflection on the non-public
    // ActivityThread.currentApplication; a null result makes the cast throw.
    val applicationClass = Class.forName("android.app.ActivityThread")
    val currentApplicationMethod = applicationClass.getMethod("currentApplication")
    val application: Application = currentApplicationMethod.invoke(null) as Application
    return application.applicationContext
}

/**
 * To retrieve the Screen Dimensions(Resolution)
 */
internal fun computeDisplayDimensions(): Pair<Int, Int> {
    val applicationContext = getApplicationContext()
    val windowManager =
        applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
    val outMetrics = DisplayMetrics()
    // If the window service or display is missing, the metrics keep their zero defaults and (0, 0)
    // is returned.
    windowManager?.defaultDisplay?.getMetrics(outMetrics)
    return Pair(outMetrics.widthPixels, outMetrics.heightPixels)
}

/**
 * Unsigned, lower case and unpadded: 255 gives "ff" and -1 gives "ffffffff".
 */
internal fun Int.hexString() = Integer.toHexString(this)

/**
 * Captures the full printStackTrace output, including causes, as one string.
 */
internal fun Throwable.stackTraceString(): String {
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    printStackTrace(pw)
    return sw.toString()
}
