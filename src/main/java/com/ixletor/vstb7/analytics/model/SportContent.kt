/*
 * Describes one sport-event playback and, at construction, copies its fields into the data map
 * under snake_case keys. Absent optional values are skipped. The id, type, stream type, league
 * name and five boolean flags are always written. The copy happens only once, in init, so later
 * assignments to the var properties do not reach data. A caller-supplied map is written into
 * directly, so any entries it already holds under these keys are overwritten.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Only id, type, streamType and leagueName lack defaults. channelID and channelName are the only
 * mutable properties that do not override Content.
 */
data class SportContent(override val id: String,
                   override val type: String,
                   override val streamType:PlayerStreamType,
                   val sportName: String? = null,
                   val leagueID: String? = null,
                   val leagueExternalID: String? = null,
                   val leagueName: String,
                   val leagueShortName: String? = null,
                   val gameID: String? = null,
                   val gameExternalID: String? = null,
                   val venueName: String? = null,
                   val venueCity: String? = null,
                   val venueCountry: String? = null,
                   val team1ID: String? = null,
                   val team1ExternalID: String? = null,
                   val team1Name: String? = null,
                   val team1ShortName: String? = null,
                   val team2ID: String? = null,
                   val team2ExternalID: String? = null,
                   val team2Name: String? = null,
                   val team2ShortName: String? = null,
                   override val name: String? = null,
                   override val providerID: String? = null,
                   override val genre: String? = null,
                   override val licenseWindowStartDate: String? = null,
                   override val channel: String? = null,

                   override val data: MutableMap<String, Any> = mutableMapOf(),
                   override var brand: String? = null,
                   override var affiliate: String? = null,
                   override var assetProviderName: String? = null,
                   override var cdnName: String? = null,
                   override var externalContentID: String? = null,
                   override var enrichmentContentID: String? = null,
                   var channelID: String? = null,
                   var channelName: String? = null,
                   override var programID: String? = null,
                   override var programName: String? = null,
                   override var isFreePreview: Boolean = false,
                   override var autoPreview: Boolean = false,
                   override var playbackMode: String? = null,
                   override var isDownloadable: Boolean = false,
                   override var contentLanguage: String? = null,
                   override var ccEnabled: Boolean = false,
                   override var isCasting: Boolean = false
): Content{

    // Runs after every constructor property is assigned, so each value read here is the
    // constructor argument or its default.
    init {
        data.put("content_id", id)
        data.put("content_type", type)
        // The PlayerStreamType value itself is stored, not a string form, because the map's values
        // are typed Any.
        data.put("stream_type", streamType)

        // Optional strings are put only when non-null, so a missing value leaves no key at all
        // rather than a null entry. For example, name = null adds no "content_name".
        name?.let { data.put("content_name", it) }
        providerID?.let { data.put("provider_id",  it)}
        genre?.let { data.put("genre",  it) }
        channel?.let { data.put("channel", it) }
        licenseWindowStartDate?.let { data.put("license_window_start_date", it) }

        sportName?.let {data.put("sport_name", it)}
        leagueID?.let {data.put("league_id", it)}
        leagueExternalID?.let {data.put("league_external_id", it)}
        // leagueName is non-nullable, so "league_name" is always present, even when it is an empty
        // string.
        data.put("league_name", leagueName)
        leagueShortName?.let {data.put("league_short_name", it)}
        gameID?.let {data.put("game_id", it)}
        gameExternalID?.let{data.put("game_external_id", it)}
        venueName?.let {data.put("venue_name", it)}
        venueCity?.let {data.put("venue_city", it)}
        venueCountry?.let {data.put("venue_country", it)}

        // Each team field is checked on its own, so passing only team1Name writes just
        // "team1_name" and no other team keys.
        team1ID?.let {data.put("team1_id", it)}
        team1ExternalID?.let {data.put("team1_external_id", it)}
        team1Name?.let {data.put("team1_name", it)}
        team1ShortName?.let {data.put("team1_short_name", it)}
        team2ID?.let {data.put("team2_id", it)}
        team2ExternalID?.let {data.put("team2_external_id", it)}
        team2Name?.let {data.put("team2_name",  it)}
        team2ShortName?.let {data.put("team2_short_name", it) }

        brand?.let { data.put("brand", it) }
        affiliate?.let { data.put("affiliate",  it)}
        assetProviderName?.let { data.put("asset_provider_name", it)}
        cdnName?.let { data.put("cdn_name", it)}
        externalContentID?.let { data.put("external_content_id", it) }
        enrichmentContentID?.let { data.put("enrichment_content_id",  it)}
        // channelID and channelName follow the same skip-if-null rule as the overridden fields
        // above.
        channelID?. let {data.put("channel_id", it)}
        channelName?.let {data.put("channel_name", it)}
        programID?.let  { data.put("program_id", it)}
        programName?.let { data.put("program_name", it) }
        // Booleans are written unconditionally. A default-constructed record therefore still
        // carries each flag as false.
        data.put("is_free_preview", isFreePreview)
        data.put("auto_preview", autoPreview)
        playbackMode?.let {  data.put("playback_mode", it)}
        data.put("is_downloadable", isDownloadable)
        contentLanguage?.let {data.put("content_language", it)}
        data.put("cc_enabled", ccEnabled)
        // With only the required arguments and the default empty map, data ends with 9 entries:
        // the three content keys, "league_name" and the five flags.
        data.put("is_casting", isCasting)
    }
}
