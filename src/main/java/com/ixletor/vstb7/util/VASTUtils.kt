/*
 * Holds the shared VAST logger, error code values and XML element and attribute name constants,
 * and fetches a VAST document over HTTP. downloadVASTDocument starts a coroutine on the IO
 * dispatcher, awaits the HTTP call and reports through the callback. On success the callback gets
 * the response body with a null error; on failure it gets a null body with an Error built from the
 * exception message. The function returns before the download ends, and callback.complete is
 * invoked from inside that coroutine.
 */
package com.ixletor.vstb7.util

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.http.callWith
import com.ixletor.vstb7.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Initialized once, when this file's top-level properties are first accessed. Every entry carries
 * the tag and a call-site prefix, with verbosity capped at the logger's default level.
 */
val defaultVASTLogger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("QP_VAST_UTILS")
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}

internal const val VAST_DOCUMENT_RETRIEVAL_FAILURE = 0xF01
internal const val VAST_DOCUMENT_PARSING_FAILURE = 0xF02

/*****************************************************************************
 *
 * VAST Document elements and attributes
 *
 *****************************************************************************/

internal const val CREATIVES_ELEMENT_TAG = "Creatives"
internal const val CREATIVE_ELEMENT_TAG = "Creative"
internal const val IMPRESSION_ELEMENT_TAG = "Impression"
internal const val VAST_AD_TAG_URI_ELEMENT_TAG = "VASTAdTagURI"
internal const val ERROR_ELEMENT_TAG = "Error"

internal const val LINEAR_ELEMENT_TAG = "Linear"
internal const val DURATION_ELEMENT_TAG = "Duration"
internal const val MEDIA_FILES_ELEMENT_TAG = "MediaFiles"
internal const val MEDIA_FILE_ELEMENT_TAG = "MediaFile"
internal const val MEDIA_FILE_ELEMENT_WIDTH_ATTRIBUTE = "width"
internal const val MEDIA_FILE_ELEMENT_HEIGHT_ATTRIBUTE = "height"
internal const val MEDIA_FILE_ELEMENT_DELIVERY_ATTRIBUTE = "delivery"
internal const val MEDIA_FILE_ELEMENT_MIME_TYPE_ATTRIBUTE = "type"
internal const val VIDEO_CLICKS_ELEMENT_TAG = "VideoClicks"
internal const val VIDEO_CLICK_TRACKING_ELEMENT_TAG = "ClickTracking"
internal const val COMPANION_CLICK_TRACKING_ELEMENT_TAG = "CompanionClickTracking"
internal const val VIDEO_CLICK_THROUGH_ELEMENT_TAG = "ClickThrough"
internal const val COMPANION_CLICK_THROUGH_ELEMENT_TAG = "CompanionClickThrough"
internal const val AD_TITLE_ELEMENT_TAG = "AdTitle"
internal const val AD_ELEMENT_TAG = "Ad"
internal const val INLINE_ELEMENT_TAG = "InLine"
internal const val WRAPPER_ELEMENT_TAG = "Wrapper"
internal const val VAST_ELEMENT_TAG = "VAST"
internal const val VAST_VERSION_ATTRIBUTE = "version"
internal const val MEDIA_FILE_ELEMENT_MIME_TYPE_ATTRIBUTE_WITH_VIDEO = "video"
internal const val MEDIA_FILE_ELEMENT_MIME_TYPE_ATTRIBUTE_WITH_AUDIO = "audio"
internal const val COMPANION_ADS_ELEMENT_TAG = "CompanionAds"
internal const val COMPANION_ELEMENT_TAG = "Companion"
/**
 * Companion elements use the same attribute strings as MediaFile, kept as separate constants per
 * element.
 */
internal const val COMPANION_ELEMENT_WIDTH_ATTRIBUTE = "width"
internal const val COMPANION_ELEMENT_HEIGHT_ATTRIBUTE = "height"
internal const val STATIC_RESOURCE_ELEMENT_TAG = "StaticResource"
internal const val HTML_RESOURCE_ELEMENT_TAG = "HTMLResource"
internal const val IFRAME_RESOURCE_ELEMENT_TAG = "IFrameResource"
internal const val IFRAME_RESOURCE_URL_PARAM_REPLACE_ORIGINAL_TOKEN = "fmt=iframe"
internal const val IFRAME_RESOURCE_URL_PARAM_REPLACE_TARGET_TOKEN = "fmt=htmlpage"
internal const val ALT_TEXT_ELEMENT_TAG = "AltText"
internal const val COMPANION_ELEMENT_API_FRAMEWORK_ATTRIBUTE = "apiFramework"
internal const val EMPTY_TEXT = ""

/**
 * Returns at once. On each of the two Result branches handled below, the callback is completed
 * once.
 */
internal fun downloadVASTDocument(vastURL: String, callback: Callback<String, Error>) {
    val httpClient = FoundationFactory.defaultPlatformHttpClient()
    // Download the VAST XML Document and return the response inside the callback
    CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
        // awaitResult suspends until the call finishes and yields either the body as a String or
        // an HttpClientException. The request is configured with nothing but the URL.
        when (val result = httpClient.callWith<Unit, String> { url(vastURL) }.awaitResult()) {
            is Result.Success<String, HttpClientException> -> callback.complete(
                result.value,
                null
            )
            is Result.Failure<String, HttpClientException> -> {
                // The exception message may be null: the trace log then shows the text null, while
                // orEmpty below gives the Error an empty message.
                val message = result.value.message
                defaultVASTLogger.trace {
                    "VAST document fetch failure result: $message"
                }
                // Error code for a VAST document retrieval failure
                val error = Error.create(
                    265985,
                    message.orEmpty()
                )
                // This path always reports a null body, so a caller can tell the outcome by which
                // argument is non-null.
                callback.complete(null, error)
            }
        }
    }
}
