/*
 * Keeps one process-wide blacklist of custom event names. fetchCustomEventsConfig downloads a
 * config on an IO coroutine, parses it and replaces the list. isEventBlacklisted reads the list.
 * Until a fetch succeeds the list is empty, so no event is blacklisted. Checks made before the
 * callback fires still see the previous list.
 */
package com.ixletor.vstb7.analytics.config

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.analytics.model.ApplicationEvent
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.http.callWith
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class CustomEventHandler {
    companion object {
        private val moshi = Moshi.Builder().build()
        /**
         * SupervisorJob keeps one failed fetch from cancelling the scope for later fetches.
         */
        private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        /**
         * Volatile so a list written on the IO thread is visible to readers on other threads.
         */
        @Volatile
        private var customEventsBlackListFilter: CustomEventBlacklistFilter? = CustomEventBlacklistFilter()

        private fun parseResponse(response: String): CustomEventBlacklistFilter? {
            val jsonAdapter = moshi.adapter(DataOnlyResponse::class.java)
            return jsonAdapter.fromJson(response)?.data
        }

        fun fetchCustomEventsConfig(url: String, callback: Callback<Unit, Error>) {
            coroutineScope.launch {
                val response = FoundationFactory.defaultPlatformHttpClient().callWith<Unit, String> {
                    url(url)
                }.awaitResult()
                when (response) {
                    is Result.Success -> {
                        try {
                            // A JSON null body yields a null filter, after which every check
                            // returns false; a thrown parse error keeps the previous filter.
                            customEventsBlackListFilter = parseResponse(response.value)
                        } catch (e: Exception) {
                            analyticsLogger.info {
                                "Custom events config could not be parsed: ${e.message}"
                            }
                        }
                        // Reports success with no error even when parsing failed, because only the
                        // HTTP result is judged.
                        callback.complete(Unit, null)
                    }
                    is Result.Failure -> {
                        analyticsLogger.info {
                            response.value.message
                        }
                        // Passes the failure's errorfulCause as the error; the blacklist stays
                        // unchanged.
                        callback.complete(Unit, response.value.errorfulCause)
                    }
                }
            }
        }

        /**
         * True only when both names are listed; listing just one of the pair gives false.
         */
        fun isAppStateChangeEventsPairBlackListed(): Boolean {
            return isEventBlacklisted(ApplicationEvent.APP_BACKGROUND.event) &&
                    isEventBlacklisted(ApplicationEvent.APP_FOREGROUND.event)
        }

        fun isEventBlacklisted(eventName: String): Boolean {
            // A null filter or list counts as not blacklisted.
            return customEventsBlackListFilter?.blackListedCustomEvents?.contains(eventName) ?: false
        }
    }
}
