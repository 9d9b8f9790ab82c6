/*
 * Sport content categories, each carrying the lower-case string reported for it.
 */
package com.ixletor.vstb7.analytics.model

enum class SportContentType(val type: String) {
    SPORT_SHOW("sport_show"),
    SPORT_HIGHLIGHT("sport_highlight"),
    SPORT_CLIP("sport_clip"),
    SPORT_EVENT("sport_event"),
    SPORT_LIVE_EVENT("sport_live_event")
}
