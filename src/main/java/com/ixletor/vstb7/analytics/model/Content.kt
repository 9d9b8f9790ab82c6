package com.ixletor.vstb7.analytics.model

/**
 * Implementations also supply the data map required by ReportingData, as Device does with its own
 * keys.
 */
interface Content: ReportingData {

    /**
     * Members declared var, like this one, can be reassigned on a live instance; val members stay
     * fixed once the implementation sets them.
     */
    var isFreePreview : Boolean

    val channel : String?

    val type : String

    val name : String?

    val id : String

    var isCasting : Boolean

    val streamType : PlayerStreamType

    var assetProviderName : String?

    var cdnName : String?

    var brand : String?

    var affiliate : String?

    val genre : String?

    var isDownloadable : Boolean

    var autoPreview : Boolean

    var enrichmentContentID: String?

    var ccEnabled: Boolean

    var externalContentID: String?

    var contentLanguage: String?

    val providerID : String?

    var programID : String?

    var programName : String?

    var playbackMode : String?

    /**
     * Held as a plain String; no date format is enforced at this level.
     */
    val licenseWindowStartDate: String?

    /**
     * Reachable as Content.CONTENT_ID or Content.ContentDataKey.CONTENT_ID. Keys are snake_case
     * strings independent of the camelCase member names, so renaming a member leaves its key
     * unchanged, while editing a string changes the key itself. Many keys here, such as the
     * sports, venue and episode ones, have no matching member on this interface.
     */
    companion object ContentDataKey {

        /**
         * Content Identifier
         */
        const val CONTENT_ID = "content_id"

        /**
         * Content's channel
         */
        const val CHANNEL = "channel"

        /**
         * Content name
         */
        const val CONTENT_NAME = "content_name"

        /**
         * Content type
         */
        const val CONTENT_TYPE = "content_type"

        /**
         * Provider ID
         */
        const val PROVIDER_ID = "provider_id"

        /**
         * Asset provider name
         */
        const val ASSET_PROVIDER_NAME = "asset_provider_name"

        /**
         * CDN name
         */
        const val CDN_NAME = "cdn_name"

        /**
         * Stream Type
         */
        const val STREAM_TYPE = "stream_type"

        /**
         * Whether the content is being cast
         */
        const val IS_CASTING = "is_casting"

        /**
         * Is free preview.
         */
        const val IS_FREE_PREVIEW = "is_free_preview"

        /**
         * Brand
         */
        const val BRAND = "brand"

        /**
         * Affiliate Name
         */
        const val AFFILIATE = "affiliate"

        /**
         * Is downloadable?
         */
        const val IS_DOWNLOADABLE = "is_downloadable"

        /**
         * Auto Preview-> True/False
         */
        const val AUTO_PREVIEW = "auto_preview"

        /**
         * Category/Genre
         */
        const val GENRE = "genre"

        /**
         * Channel ID
         */
        const val CHANNEL_ID = "channel_id"

        /**
         * Channel Name
         */
        const val CHANNEL_NAME = "channel_name"

        /**
         * Episode Name
         */
        const val EPISODE_NAME = "episode_name"

        /**
         * Episode Number
         */
        const val EPISODE_NUMBER = "episode_number"

        /**
         * Series Name
         */
        const val SERIES_NAME = "series_name"

        /**
         * Season Number
         */
        const val SEASON_NUMBER = "season_number"

        /**
         * Sport Name
         */
        const val SPORT_NAME = "sport_name"

        /**
         * Venue Name
         */
        const val VENUE_NAME = "venue_name"

        /**
         * Venue City
         */
        const val VENUE_CITY = "venue_city"

        /**
         * Venue Country
         */
        const val VENUE_COUNTRY = "venue_country"

        /**
         * Game Id (Sports Related)
         */
        const val GAME_ID = "game_id"

        /**
         * Game External Id (Sports Related)
         */
        const val GAME_EXTERNAL_ID = "game_external_id"

        /**
         * League Id
         */
        const val LEAGUE_ID = "league_id"

        /**
         * League name
         */
        const val LEAGUE_NAME = "league_name"

        /**
         * League External Id
         */
        const val LEAGUE_EXTERNAL_ID = "league_external_id"

        /**
         * League short name
         */
        const val LEAGUE_SHORT_NAME = "league_short_name"

        /**
         * Team 1 ID (Sports Related)
         */
        const val TEAM1_ID = "team1_id"

        /**
         * Team 1 External Id
         */
        const val TEAM1_EXTERNAL_ID = "team1_external_id"

        /**
         * Team 1 name
         */
        const val TEAM1_NAME = "team1_name"

        /**
         * Team 1 short name
         */
        const val TEAM1_SHORT_NAME = "team1_short_name"

        /**
         * Team 2 ID (Sports Related)
         */
        const val TEAM2_ID = "team2_id"

        /**
         * Team 2 External Id
         */
        const val TEAM2_EXTERNAL_ID = "team2_external_id"

        /**
         * Team 2 name
         */
        const val TEAM2_NAME = "team2_name"

        /**
         * Team 2 short name
         */
        const val TEAM2_SHORT_NAME = "team2_short_name"

        /**
         * Content genre
         */
        const val CONTENT_GENRE = "content_genre"

        /**
         * Downloading percentage
         */
        const val DOWNLOAD_PERCENTAGE = "download_percentage"

        /**
         * Program id
         */
        const val PROGRAM_ID = "program_id"

        /**
         * Program name
         */
        const val PROGRAM_NAME = "program_name"

        /**
         * Playback Mode
         */
        const val PLAYBACK_MODE = "playback_mode"
        /**
         * Keys named after the ccEnabled, externalContentID, contentLanguage, enrichmentContentID
         * and licenseWindowStartDate members. The explicit String type changes nothing, since
         * const val already requires a String or primitive.
         */
        const val CC_ENABLED: String = "cc_enabled"
        const val EXTERNAL_CONTENT_ID: String = "external_content_id"
        const val CONTENT_LANGUAGE: String = "content_language"
        const val ENRICHMENT_CONTENT_ID: String = "enrichment_content_id"
        const val LICENSE_WINDOW_START_DATE: String = "license_window_start_date"

        /**
         * series id.
         */
        const val SERIES_ID = "series_id";

    }
}
