/*
 * Describes one TV episode for analytics as a Content value and, on construction, flattens its
 * fields into the data map under snake_case keys. The init block is the only place that writes the
 * map, so later assignments to the var properties are not reflected in it.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Because copy() runs the constructor with the same data map reference, a copy's init rewrites
 * keys in the map it shares with the original.
 */
data class TVShow(

    val seriesID: String,
    val seriesName: String,
    val seasonNumber: String,
    val episodeNumber: String,
    val episodeName: String,

    override val id: String,
    override val type: String,
    override val name: String,
    override val streamType: PlayerStreamType,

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
    override var programID: String? = null,
    override var programName: String? = null,

    override var isFreePreview: Boolean = false,

    override var autoPreview: Boolean = false,

    override var playbackMode: String? = null,

    // Is content downloadable
    override var isDownloadable: Boolean = false,

    // Content language of the playing content
    override var contentLanguage: String? = null,

    // CC enabled?
    override var ccEnabled: Boolean = false,

    // Casting?
    override var isCasting: Boolean = false

): Content {

    /**
     * Writes go into whatever map was passed as data, overwriting any existing keys of the same
     * name; with the default, a fresh empty map is filled.
     */
    init {

        // Copy the content fields into the analytics data map; optional values only when set

        data["content_id"] = id
        data["content_type"] = type
        data["content_name"] = name

        // Stored as the PlayerStreamType object itself, not converted to a string.
        data["stream_type"] = streamType

        // A null optional field leaves its key absent rather than mapped to null; for example, a
        // null genre produces no "genre" entry.
        providerID?.let { data["provider_id"] = it }
        genre?.let { data["genre"] = it }
        licenseWindowStartDate?.let { data["license_window_start_date"] = it }
        channel?.let { data["channel"] = it }
        brand?.let { data["brand"] = it }
        affiliate?.let { data["affiliate"] = it }
        assetProviderName?.let { data["asset_provider_name"] = it }
        cdnName?.let { data["cdn_name"] = it }

        // For TV shows
        data["series_id"] = seriesID
        data["series_name"] = seriesName
        data["season_number"] = seasonNumber
        data["episode_number"] = episodeNumber
        data["episode_name"] = episodeName

        externalContentID?.let { data["external_content_id"] = it }
        enrichmentContentID?.let { data["enrichment_content_id"] = it }
        programID?.let { data["program_id"] = it }
        programName?.let { data["program_name"] = it }

        // Boolean flags are always written, so false appears in the map as an explicit value.
        data["is_free_preview"] = isFreePreview
        data["auto_preview"] = autoPreview

        playbackMode?.let { data["playback_mode"] = it }

        data["is_downloadable"] = isDownloadable

        contentLanguage?.let { data["content_language"] = it }

        data["cc_enabled"] = ccEnabled

        data["is_casting"] = isCasting

    }



}
