/*
 * Downloads a WebVTT thumbnail track over HTTP and turns its cues into a list of time ranges
 * paired with image URLs. The callback-based download runs on an IO coroutine, hands the response
 * body to parse, and reports either the list or an Error. The suspend overload bridges that
 * callback into a coroutine through CallbackResumer. Parsing reads the short and the long
 * timestamp forms in two separate passes and then repacks the ranges end to end.
 */
package com.ixletor.vstb7.util

import com.ixletor.vstb7.error.UNKNOWN_ERROR
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.awaitResult
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object WebVTTThumbnailMetadataParser {

    suspend fun downloadAndParseWebVTTContent(webvttURL: String): Pair<List<WebVTTThumbnailMetadata>?, Error?> {
        return suspendCancellableCoroutine<Pair<List<WebVTTThumbnailMetadata>?, Error?>> {
            // The coroutine resumes once, when the callback fires; cancelling the waiting
            // coroutine does not stop the download, which runs in its own scope.
            downloadAndParseWebVTTContent(webvttURL, CallbackResumer(it))
        }
    }

    private class CallbackResumer(private val continuation: CancellableContinuation<Pair<List<WebVTTThumbnailMetadata>?, Error?>>) : Callback<List<WebVTTThumbnailMetadata>, Error> {

        /**
         * Passes value and error through unchanged as one pair, leaving it to the caller to check
         * which side is set.
         */
        override fun complete(value: List<WebVTTThumbnailMetadata>?, error: Error?) {
            resumeWithResult(value, error)
        }

        private fun resumeWithResult(value: List<WebVTTThumbnailMetadata>?, error: Error?) {
            continuation.resume(Pair(value, error))
        }
    }

    fun downloadAndParseWebVTTContent(webvttURL: String, callback: Callback<List<WebVTTThumbnailMetadata>, Error>) {
        val platformHttpClient = FoundationFactory.defaultPlatformHttpClient()
        // A fresh scope with a SupervisorJob is created on each call and not kept anywhere, so
        // nothing outside can cancel this download.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            val call = platformHttpClient.callWith(Unit::class, String::class) {
                url(webvttURL)
            }
            when (val result = call.awaitResult()) {
                is com.ixletor.vstb7.async.Result.Success -> {
                    val webvttContent = result.value

                    // parse returns null when the first line lacks the header, so in that case the
                    // callback receives neither a list nor an error.
                    val parsedWebVTTTimeline = parse(webvttContent)
                    callback.complete(parsedWebVTTTimeline, null)
                }
                is com.ixletor.vstb7.async.Result.Failure -> {
                    val failure = result.value as HttpClientException
                    val failureMessage = failure.message
                    getDefaultWebVTTLogger().trace { "WebVTT document fetch failure result: $failureMessage" }
                    // Falls back to the UNKNOWN_ERROR text when the exception carries no message.
                    callback.complete(null, Error.create(265729, failureMessage ?: UNKNOWN_ERROR))
                }
            }
        }
    }

    fun parse(webVTTThumbnailContent: String): List<WebVTTThumbnailMetadata>? {
        if (!isWebVTTHeaderLine(webVTTThumbnailContent)) {
            return null
        }

        val parsedWebVTTTimeline = mutableListOf<WebVTTThumbnailMetadata>()

        // The pattern matches a cue line, then any whitespace including blank lines, then a line
        // starting with http or https. The URL is the rest of that line.
        val webvttRegexPattern = Regex(WEBVTT_TIME_FORMAT, RegexOption.MULTILINE)
        val shorthandMatches = webvttRegexPattern.findAll(webVTTThumbnailContent)
        shorthandMatches.forEach {

            val startTime = parseTimeStringFormatToMilliseconds(it.groupValues[1])
            val endTime = parseTimeStringFormatToMilliseconds(it.groupValues[2])
            val url = it.groupValues[3]

            parsedWebVTTTimeline.add(WebVTTThumbnailMetadata(startTime..endTime, url))
        }

        // This pass runs after the short one, so all short-form cues come before all extended
        // cues, whatever their order in the text. The line-start anchor keeps an HH:MM:SS cue from
        // also matching the short pattern.
        val webvttExtendedRegexPattern = Regex(WEBVTT_EXTENDED_TIME_FORMAT, RegexOption.MULTILINE)
        val extendedMatches = webvttExtendedRegexPattern.findAll(webVTTThumbnailContent)
        extendedMatches.forEach {

            val startTime = parseExtendedTimeStringFormatToMilliseconds(it.groupValues[1])
            val endTime = parseExtendedTimeStringFormatToMilliseconds(it.groupValues[2])
            val url = it.groupValues[3]

            parsedWebVTTTimeline.add(WebVTTThumbnailMetadata(startTime..endTime, url))
        }

        return maybeCompactTimelineWithAds(parsedWebVTTTimeline)
    }
}
