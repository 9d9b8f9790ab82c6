/*
 * Maps parsed VAST ad data into CompanionAd values and sends one-way HTTP GET tracking pings for
 * clicks, creative views and impressions. Each public track function builds a new platform HTTP
 * client and a new IO coroutine scope on every call. It then launches one coroutine per URL, and
 * that coroutine only enqueues the GET. Outcomes go only to the player logger at trace level, so
 * callers never learn whether a ping succeeded. The track functions read fields that
 * toCompanionAds fills in.
 */
package com.ixletor.vstb7.player.triton.model.ad

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.Callback
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.callWith
import com.ixletor.vstb7.player.triton.internal.defaultPlayerLogger
import com.ixletor.vstb7.player.triton.internal.vast.model.VASTAd
import com.ixletor.vstb7.player.triton.internal.vast.model.VASTCompanion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Any code other than exactly 200 counts as failed, so a 204 is logged as a failure.
 */
const val HTTP_STATUS_CODE_SUCCESS = 200

/**
 * Yields one CompanionAd per VAST companion, and every one of them shares the parent ad's title
 * and impression URLs; an ad with no companions yields an empty list.
 */
internal fun VASTAd.toCompanionAds(): List<CompanionAd> {
    return companions.map {
        CompanionAd(
            title = this.title,
            impressionTrackingURLs = this.impressionTrackingURLs,
            width = it.companionWidth,
            height = it.companionHeight,
            resourceURL = it.companionResourceURI,
            altText = it.companionAltText,
            clickThroughURL = it.companionClickThroughURL,
            clickTrackingURL = it.companionClickTrackingURL,
            trackingEvents = it.toTrackingEvents(),
        )
    }
}

internal fun VASTCompanion.toTrackingEvents(): List<TrackingEvent> {
    // A null companion event list becomes an empty list, so mapped ads always carry a non-null
    // trackingEvents.
    return companionTrackingEvents?.map { event ->
        TrackingEvent(
            event.type,
            event.trackingResourceURI
        )
    } ?: emptyList()
}

/**
 * Notifies backend server about an Ad Click on this [CompanionAd].
 */
fun CompanionAd.trackAdClicks() {
    // With no click tracking URL, nothing is created or sent.
    clickTrackingURL?.let { url ->
        val httpClient = FoundationFactory.defaultPlatformHttpClient()
        // SupervisorJob keeps one failed child from cancelling its siblings; the scope is neither
        // stored nor cancelled here, so the request outlives this call.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        scope.launch {
            httpClient.callWith<Unit, Unit> {
                url(url)
                get()
            }.enqueue(object : Callback<Unit, Unit> {
                override fun onResponse(call: Call<Unit, Unit>, response: Unit) {
                    // A null response also differs from 200, so it is logged as a failure with
                    // "null" as the code.
                    if(call.response?.code != HTTP_STATUS_CODE_SUCCESS) {
                        defaultPlayerLogger.trace {
                            "Ad Click tracking call has failed with http status code: ${call.response?.code}"
                        }
                    }
                }

                override fun onFailure(call: Call<Unit, Unit>, exception: HttpClientException) {
                    defaultPlayerLogger.trace {
                        "Ad Click tracking call has failed: ${exception.message}"
                    }
                }
            })
        }
    }
}

/**
 * Notifies backend server about an Ad being displayed on this [CompanionAd].
 */
fun CompanionAd.trackAdCreatives() {
    // A null or empty list sends nothing; otherwise every event shares one client and one scope.
    trackingEvents?.takeIf { it.isNotEmpty() }?.let {
        val httpClient = FoundationFactory.defaultPlatformHttpClient()
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        it.forEach {
            trackCreativeViewEvent(httpClient, scope, it)
        }
    }
}

/**
 * The launched coroutine only enqueues the call, and the callback later handles the result off
 * this function's thread.
 */
private fun trackAdImpression(httpClient: HttpClient, scope: CoroutineScope, url: String) {
    scope.launch {
        httpClient.callWith<Unit, Unit> {
            url(url)
            get()
        }.enqueue(object : Callback<Unit, Unit> {
            override fun onResponse(call: Call<Unit, Unit>, response: Unit) {
                if(call.response?.code != HTTP_STATUS_CODE_SUCCESS) {
                    defaultPlayerLogger.trace {
                        "Ad Impression tracking call has failed with http status code: ${call.response?.code}"
                    }
                }
            }

            override fun onFailure(call: Call<Unit, Unit>, exception: HttpClientException) {
                defaultPlayerLogger.trace {
                    "Ad Impression tracking call has failed: ${exception.message}"
                }
            }
        })
    }
}

/**
 * Notifies backend server about an Ad being displayed on this [CompanionAd].
 */
fun CompanionAd.trackAdImpressions() {
    // Each URL gets its own GET, so a URL listed twice is pinged twice.
    if(impressionTrackingURLs.isNotEmpty()) {
        val httpClient = FoundationFactory.defaultPlatformHttpClient()
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        impressionTrackingURLs.forEach {
            trackAdImpression(httpClient, scope, it)
        }
    }
}

/**
 * Notifies backend server about a Creative View of this [CompanionAd].
 */
private fun trackCreativeViewEvent(httpClient: HttpClient, scope: CoroutineScope, event: TrackingEvent) {
    // Pings the event's URI whatever the event type, because trackAdCreatives passes every
    // tracking event here, not just creative views.
    scope.launch {
        httpClient.callWith<Unit, Unit> {
            url(event.trackingResourceURI)
            get()
        }.enqueue(object : Callback<Unit, Unit> {
            override fun onResponse(call: Call<Unit, Unit>, response: Unit) {
                if(call.response?.code != HTTP_STATUS_CODE_SUCCESS) {
                    defaultPlayerLogger.trace {
                        "Ad Creative View tracking call has failed with http status code: ${call.response?.code}"
                    }
                }
            }

            override fun onFailure(call: Call<Unit, Unit>, exception: HttpClientException) {
                defaultPlayerLogger.trace {
                    "Ad Creative View tracking call has failed: ${exception.message}"
                }
            }
        })
    }
}
