package com.ixletor.vstb7.player.ad

/**
 * Represents the Ad playback events.
 */
enum class AdTrackingEvent(val eventType: String) {
    /**
     * Unknown event
     */
    AD_UNKNOWN_EVENT("Unknown"),
    /**
     * Indicates that the Ad playback system has completely loaded all the Ads for the VMAP.
     */
    ALL_ADS_LOADED_EVENT("All Ads Loaded"),
    /**
     * Indicates that the Ad playback system has completed playing all the Ads.
     */
    ALL_ADS_COMPLETED_EVENT("All Ads Completed"),
    /**
     * The cuepoints of the available Ads has changed. This can happen after the first Ad playback request is made to the server and subsequently when a new information about the previously loaded Ad break is reloaded.
     */
    AD_CUEPOINTS_CHANGED_EVENT("Ad Cuepoints Changed"),
    /**
     * A content period in the VMAP has started playback.
     */
    AD_PERIOD_STARTED_EVENT("Ad Period Started"),
    /**
     * A content period in the VMAP has ended playback.
     */
    AD_PERIOD_ENDED_EVENT("Ad Period Ended"),
    /**
     * An Ad break fetch error. No Ads were played back as a response to loading an Ad break or there was some other error.
     */
    AD_BREAK_FETCH_ERROR_EVENT("Ad Break Fetch Error"),
    /**
     * An Ad break information is ready.
     */
    AD_BREAK_READY_EVENT("Ad Break Ready"),
    /**
     * An Ad break has started.
     */
    AD_BREAK_STARTED_EVENT("Ad Break Started"),
    /**
     * The Ad playback has halted due to buffering.
     */
    AD_BUFFERING_EVENT("Ad Buffering"),
    /**
     * An Ad has started.
     */
    AD_STARTED_EVENT("Ad Started"),
    /**
     * An Ad reached the first quartile.
     */
    AD_FIRST_QUARTILE_EVENT("Ad First Quartile"),
    /**
     * An Ad reached the midpoint of the play period.
     */
    AD_MIDPOINT_EVENT("Ad Midpoint"),
    /**
     * An Ad reached the third quartile of the play period.
     */
    AD_THIRD_QUARTILE_EVENT("Ad Third Quartile"),
    /**
     * An Ad has been paused.
     */
    AD_PAUSED_EVENT("Ad Paused"),
    /**
     * An Ad has been resumed after a pause.
     */
    AD_RESUMED_EVENT("Ad Resumed"),
    /**
     * The audio volume is muted during the Ad playback.
     */
    AD_MUTED_EVENT("Ad Muted"),
    /**
     * The audio volume is unmuted.
     */
    AD_UNMUTED_EVENT("Ad Unmuted"),
    /**
     * The current Ad has completed playback.
     */
    AD_ENDED_EVENT("Ad Ended"),
    /**
     * An Ad break period has ended and the player resumed to the main content.
     */
    AD_BREAK_ENDED_EVENT("Ad Break Ended"),
    /**
     * The current Ad has been skipped.
     */
    AD_SKIPPED_EVENT("Ad Skipped"),
    /**
     * An Ad skippable state has changed. If the Ad can be skipped, you should provide a method for the user to skip. For example, a skip button.
     */
    AD_SKIPPABLE_STATE_CHANGED_EVENT("Ad Skippable State Changed"),
    /**
     * The player has expanded to fill the screen. The Ads are still playing during expanded state.
     */
    AD_PLAYER_EXPANDED_EVENT("Ad Player Expanded"),
    /**
     * The player has collapsed back to normal size during Ads playback.
     */
    AD_PLAYER_COLLAPSED_EVENT("Ad Player Collapsed"),
    /**
     * The Ad has expanded during Ad playback.
     */
    AD_EXPANDED_EVENT("Ad Expanded"),
    /**
     * The Ad has collapsed back to normal size during Ad playback.
     */
    AD_COLLAPSED_EVENT("Ad Collapsed"),
    /**
     * The Ad has received a tap recognized by the Ad playback system.
     */
    AD_TAPPED_EVENT("Ad Tapped"),
    /**
     * The Ad if iconized, then it has been clicked on to reveal more details about the Ad.
     */
    AD_ICON_TAPPED_EVENT("Ad Icon Tapped"),
    /**
     * The Ad fallback image iconized, has been closed.
     */
    AD_ICON_FALLBACK_IMAGE_CLOSED_EVENT("Ad Icon Fallback Image Closed"),
    /**
     * The Ad has been clicked on.
     */
    AD_CLICKED_EVENT("Ad Clicked"),
    /**
     * The Ad has some additional data to report.
     */
    AD_AUXILIARY_DATA_EVENT("Ad Auxiliary Data");

    /**
     * Each enum constant is a single shared instance, so data is shared too. Setting data on, for
     * example, AD_CLICKED_EVENT changes what every holder of AD_CLICKED_EVENT reads. The value
     * stays until it is assigned again, and it starts as null. It is separate from eventType,
     * which is fixed per constant. Equality and hashing of the constant ignore data, so two events
     * with different data still compare equal. Readers should take data when the event is
     * delivered, because a later assignment replaces it for everyone.
     */
    var data: Map<String, String>? = null
}
