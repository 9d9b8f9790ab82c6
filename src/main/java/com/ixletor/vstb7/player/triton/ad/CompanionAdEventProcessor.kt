/*
 * Turns the VAST data of an ad cue point into a list of companion ads, or an error, delivered
 * through a Callback. processCompanionAdEvent uses the inline document when present and otherwise
 * downloads the remote one, then hands the text to handleVAST. A parsed ad that carries a VAST ad
 * tag URL is followed through handleVASTRedirect, which downloads and parses each further document
 * on the main looper until it reaches an ad that has no redirect and no error URI. The redirect
 * counter is an instance field that no method here resets, so the limit applies across every event
 * that one processor handles.
 */
package com.ixletor.vstb7.player.triton.ad

import android.os.Handler
import android.os.Looper
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.defaultLogger
import com.ixletor.vstb7.player.triton.error.CompanionAdErrorMessage
import com.ixletor.vstb7.player.triton.internal.vast.VASTAdParser
import com.ixletor.vstb7.player.triton.internal.vast.util.downloadVASTDocument
import com.ixletor.vstb7.player.triton.model.AdCuePointMetadata
import com.ixletor.vstb7.player.triton.model.ad.CompanionAd
import com.ixletor.vstb7.player.triton.model.ad.toCompanionAds

/**
 * This class processes the events triggered during the Companion Ad mini session. It parses the
 * Companion AD Metadata, either embedded in the parent VAST document or obtained by a redirection
 * and returns them in a list/an error using the provided {@code callback}.
 */
internal class CompanionAdEventProcessor {

    /**
     * Number of redirects this instance has followed; handleVASTRedirect increments it before
     * comparing it with MAX_VAST_REDIRECTS.
     */
    private var currentVASTRedirect: Int = 0
    /**
     * Redirect downloads are posted to the looper of the main thread.
     */
    private val vastRedirectHandler = Handler(Looper.getMainLooper())

    /**
     * A redirect URL takes precedence over an error URI, and only an ad with neither is converted
     * to companion ads.
     */
    private fun handleVAST(vastDoc: String, callback: Callback<List<CompanionAd>?, Error?>) {
        VASTAdParser.parse(vastDoc) { ad, parsingError ->
            ad?.let {
                it.vastAdTagURL?.let { vastURL ->
                    handleVASTRedirect(vastURL) { companionAds, error->
                        callback.complete(companionAds, error)
                    }
                    // Returning from the parse lambda keeps the later branches from completing the
                    // callback a second time, so each path completes it once.
                    return@parse
                }

                // An error URI means the server returned no ad, so the URI is appended to the
                // delivery-failure message.
                it.errorURI?.let { errorReportingURL ->
                    callback.complete(null, Error(264962,
                        CompanionAdErrorMessage.AD_DELIVERY_FAILURE_MSG + errorReportingURL
                    ))
                    return@parse
                }
                callback.complete(it.toCompanionAds(), null)
            } ?: run {
                // With no parsed ad, the parser's error is passed on unchanged, even when it is
                // null.
                callback.complete(null, parsingError)
            }
        }
    }

    private fun handleVASTRedirect(vastURL: String, callback: Callback<List<CompanionAd>?, Error?>) {
        // The counter is incremented before the check, so with a limit of 5 only four redirects
        // are fetched: calls one to four leave it at 1 to 4, and the fifth call reaches 5 and
        // fails without downloading.
        ++currentVASTRedirect
        defaultLogger.trace {"The current number of VAST redirect requests: $currentVASTRedirect" }

        if (currentVASTRedirect >= MAX_VAST_REDIRECTS) {
            defaultLogger.debug {"The number of redirect requests for the secondary VAST document has been exhausted"}
            callback.complete(null,
                Error(264962,
                    CompanionAdErrorMessage.SECONDARY_VAST_REDIRECT_REQUESTS_LIMIT_REACHED_MSG +
                            MAX_VAST_REDIRECTS))
            return
        }

        vastRedirectHandler.post {
            defaultLogger.trace {"Redirecting VAST request to the secondary URL: $vastURL"}

            downloadVASTDocument(vastURL) { secondaryVAST, networkError ->
                secondaryVAST?.let { secondaryVASTDoc ->
                    VASTAdParser.parse(secondaryVASTDoc) { ad, parsingError ->
                        ad?.let {
                            // A nested redirect recurses with the same callback, so the counter
                            // keeps rising until a final ad is found or the limit is hit.
                            it.vastAdTagURL?.let { vastURL ->
                                handleVASTRedirect(vastURL, callback)
                                return@parse
                            }

                            it.errorURI?.let { errorReportingURL ->
                                defaultLogger.debug { "The ad server does not or cannot return an Ad: $errorReportingURL" }
                                callback.complete(null, Error(264962,
                                    CompanionAdErrorMessage.AD_DELIVERY_FAILURE_MSG + errorReportingURL))
                                return@parse
                            }
                            callback.complete(it.toCompanionAds(), null)
                        } ?: run {
                            callback.complete(null, parsingError)
                        }
                    }
                } ?: run {
                    // A failed download completes with no ads and the network error.
                    callback.complete(null, networkError)
                }
            }
        }
    }

    /**
     * Inline VAST takes priority over the remote URL; when neither is present, the callback
     * completes with null for both ads and error.
     */
    fun processCompanionAdEvent(eventData: AdCuePointMetadata, callback: Callback<List<CompanionAd>?, Error?>) {
        eventData.vastInline?.let {
            handleVAST(it) { companionAds, error ->
                callback.complete(companionAds, error)
            }
        } ?: run {
            eventData.vastRemote?.let { vastURL ->
                downloadVASTDocument(vastURL) { responseStr: String?, networkError ->
                    responseStr?.let { vastDoc ->
                        handleVAST(vastDoc) { companionAds, error ->
                            callback.complete(companionAds, error)
                        }
                    } ?: run {
                        callback.complete(null, networkError)
                    }
                }
            } ?: run {
                callback.complete(null,  null)
            }
        }
    }

    companion object {
        /**
         * Limit on the redirect counter; it is also appended to the limit-reached error message.
         */
        const val MAX_VAST_REDIRECTS = 5
    }
}
