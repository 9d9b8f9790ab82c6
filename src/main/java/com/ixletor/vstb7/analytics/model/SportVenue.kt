package com.ixletor.vstb7.analytics.model

/**
 * Venue of a sport item; all three fields are required, non-null strings.
 */
data class SportVenue(
    val venueName: String,
    val venueCity: String,
    val venueCountry: String,
)
