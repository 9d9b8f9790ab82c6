/*
 * Lists ad playback events with reported names all starting "ad_"; isAdPlaybackEvent checks only
 * that prefix, not enum membership.
 */
package com.ixletor.vstb7.analytics.model

enum class AdPlaybackEvent(val event: String) {
    AD_BREAK_START("ad_break_start"),
    AD_BREAK_END("ad_break_complete"),
    AD_START("ad_start"),
    AD_END("ad_end"),
    AD_SKIP("ad_skip"),
    AD_VIEW("ad_view");

    companion object {
        fun isAdPlaybackEvent(eventName: String): Boolean {
            return eventName.startsWith("ad_")
        }
    }
}
