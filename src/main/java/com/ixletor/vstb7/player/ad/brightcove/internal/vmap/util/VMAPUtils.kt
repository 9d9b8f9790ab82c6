/*
 * Fetches a VMAP document over HTTP and turns it into a Brightcove extension plus its ad cue point
 * list, and converts VMAP time strings to milliseconds. Control flows from
 * downloadAndParseVMAPContent to downloadVMAPDocument, whose IO-dispatcher coroutine delivers the
 * body, then to parseVMAPContent, which runs the extensions parser and then the cue point parser
 * on the same XML. Each stage reports through a Callback, forwarding the first error it meets and
 * stopping there. The suspend overload wraps that callback chain for coroutine callers.
 */
package com.ixletor.vstb7.player.ad.brightcove.internal.vmap.util

import android.os.Build

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.player.ad.brightcove.defaultPlayerLogger
import com.ixletor.vstb7.player.ad.brightcove.internal.vmap.VMAPAdCuePointParser
import com.ixletor.vstb7.player.ad.brightcove.internal.vmap.VMAPBrightcoveExtensionsParser
import com.ixletor.vstb7.player.ad.brightcove.internal.vmap.error.VMAPAdErrorCode
import com.ixletor.vstb7.player.ad.brightcove.model.BrightcoveAdCuePoint
import com.ixletor.vstb7.player.ad.brightcove.model.BrightcoveExtension

import kotlin.coroutines.resume

import java.text.SimpleDateFormat
import java.time.LocalTime
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the callback chain completes and returns value and error together as a pair
 * instead of throwing, so callers check which half is non-null. Cancelling the waiting coroutine
 * does not stop the download, which runs in its own scope.
 */
internal suspend fun downloadAndParseVMAPContent(vmapURL: String): Pair<Pair<BrightcoveExtension, List<BrightcoveAdCuePoint>>?, Error?> = suspendCancellableCoroutine {
    downloadAndParseVMAPContent(vmapURL, object: Callback<Pair<BrightcoveExtension, List<BrightcoveAdCuePoint>>, Error> {
        override fun complete(
            value: Pair<BrightcoveExtension, List<BrightcoveAdCuePoint>>?,
            error: Error?
        ) {
            it.resume(Pair(value, error))
        }
    })
}

/**
 * Downloads and parses the VMAP XML.
 */
internal fun downloadAndParseVMAPContent(vmapURL: String, callback: Callback<Pair<BrightcoveExtension, List<BrightcoveAdCuePoint>>, Error>) {
    // The download completes on an IO-dispatcher thread, so parsing and the caller's callback
    // start from that thread too.
    downloadVMAPDocument(vmapURL, object : Callback<String, Error> {
        override fun complete(vmapContent: String?, error: Error?) {
            if (error != null) {
                callback.complete(null, error)
                return
            }

            vmapContent?.apply {
                parseVMAPContent(vmapContent, object : Callback<Pair<BrightcoveExtension, List<BrightcoveAdCuePoint>>, Error> {
                    override fun complete(value: Pair<BrightcoveExtension, List<BrightcoveAdCuePoint>>?, error2: Error?) {
                        if (error2 != null) {
                            callback.complete(null, error2)
                            return
                        }

                        callback.complete(value, null)
                    }
                })
            }
        }
    })
}

/**
 * Downloads the VMAP XML.
 */
internal fun downloadVMAPDocument(vmapURL: String, callback: Callback<String, Error>) {
    val httpClient = FoundationFactory.defaultPlatformHttpClient()
    // A fresh scope with a SupervisorJob is not tied to any caller, so the request keeps running
    // if the caller is cancelled.
    CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
        val httpCall = httpClient.callWith(Unit::class, String::class) {
            url(vmapURL)
        }

        when (val result = httpCall.awaitResult()) {
            is Result.Success -> {
                callback.complete(result.value, null)
            }
            is Result.Failure -> {
                defaultPlayerLogger.trace {
                    "VMAP document fetch failure result: ${(result.value).message}"
                }
                // error code reported for a failed VMAP document download
                callback.complete(null, Error.create(265473, VMAPAdErrorCode.VMAP_DOCUMENT_RETRIEVAL_FAILURE_ERROR_MSG))
            }
        }
    }
}

/**
 * Parse the VMAP XML content into a [BrightcoveExtension] object and its [BrightcoveAdCuePoint] list.
 */
internal fun parseVMAPContent(vmapXML: String, callback: Callback<Pair<BrightcoveExtension, List<BrightcoveAdCuePoint>>, Error>) {
    // The extension is parsed first and captured in the closure, because the final pair needs it
    // once the cue point parse finishes.
    VMAPBrightcoveExtensionsParser.parse(vmapXML, object: Callback<BrightcoveExtension, Error> {
        override fun complete(value: BrightcoveExtension?, error: Error?) {
            if (error != null) {
                callback.complete(null, error)
                return
            }

            value?.let { extension ->
                VMAPAdCuePointParser.parse(vmapXML, object : Callback<List<BrightcoveAdCuePoint>, Error> {
                    override fun complete(value: List<BrightcoveAdCuePoint>?, error2: Error?) {
                        if (error2 != null) {
                            callback.complete(null, error2)
                            return
                        }

                        value?.apply {
                            callback.complete(Pair(extension, this), null)
                        }
                    }
                })
            }
        }
    })
}

/**
 * Converts the specified VMAP time to millisecond.
 *
 * The VMAP extensions time is typically in the following format: Seconds.Milliseconds(ex: 0.000, 2.000)
 */
internal fun String.parseBrightcoveExtensionsTimeStringFormatToMilliseconds() : Double {
    // The input must contain a dot. The part before it counts as whole seconds and the part after
    // it is added as milliseconds, so "2.000" gives 2000 + 0.0 = 2000.0 and "3.250" gives 3250.0.
    // Without a dot, index 1 is out of bounds and the call throws.
    val timeComponents = split(".")
    return TimeUnit.SECONDS.toMillis(timeComponents[0].toLong()) + timeComponents[1].toDouble()
}

/**
 * Converts the specified VMAP time to millisecond.
 *
 * The VMAP time is typically in the following format: Hours:Minutes:Seconds.Milliseconds(ex: 00:00:00.000)
 */
internal fun String.parseTimeStringFormatToMilliseconds() : Double {

    // SDK 26 = OREO (8.0)
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // LocalTime.parse accepts ISO hh:mm[:ss[.fraction]] and throws on any other text. For
        // example, "00:01:30.500" is 90,500,000,000 ns of the day, which converts to 90500.0 ms.
        val localTime = LocalTime.parse(this)
        return TimeUnit.NANOSECONDS.toMillis(localTime.toNanoOfDay()).toDouble()
    }
    else {

        // Time format for the VMAP Node.
        val vmapTimeDateFormat : Array<SimpleDateFormat> = arrayOf(
            SimpleDateFormat("HH:mm:ss.SSSS", Locale.getDefault()),
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()),
            SimpleDateFormat("HH:mm", Locale.getDefault()),
            SimpleDateFormat("HH", Locale.getDefault()))

        // Patterns are tried from most to least precise and the first one that parses wins. UTC
        // keeps the result counted from midnight of the epoch day, so "00:01:30" fails the first
        // pattern, matches the second and yields 90000.0. If no pattern matches, the loop falls
        // through to -1.0.
        for (date in vmapTimeDateFormat) {
            try {
                date.timeZone = TimeZone.getTimeZone("UTC")
                return (date.parse(this)?.time)?.toDouble() ?: -1.0
            } catch (e: Exception) {
                val format = date.toPattern()
                defaultPlayerLogger.trace { e.localizedMessage?.plus(" for date format $format") }
            }
        }

        return -1.0
    }
}
