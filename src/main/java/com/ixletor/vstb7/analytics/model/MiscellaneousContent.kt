/*
 * MiscellaneousContent carries analytics metadata for one content item and, when constructed,
 * copies its values into the data map under snake_case keys. The map is a snapshot: later
 * assignments to the var properties don't update it. Because copy() passes along the same map
 * reference, the copy's init writes into the original's map too.
 */
package com.ixletor.vstb7.analytics.model

/**
 * A class that is representation of miscellaneous content.
 */
data class MiscellaneousContent(
    override val id: String,
    override val type: String,
    override val name: String,
    override val providerID: String,
    override val streamType: PlayerStreamType,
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
) : Content {
    /**
     * init writes into whatever map is passed in, so a caller-supplied map is changed in place and
     * any same-named keys it already held are overwritten.
     */
    init {
        // The five required values are always written; stream_type holds the PlayerStreamType
        // value itself, not a string.
        data["content_id"] = id
        data["content_type"] = type
        data["content_name"] = name
        data["provider_id"] = providerID
        data["stream_type"] = streamType

        // Each optional string is added only when it is non-null; a null leaves any existing entry
        // for that key untouched rather than removing it.
        genre?.let { data["genre"] = it }
        channel?.let { data["channel"] = it }
        licenseWindowStartDate?.let { data["license_window_start_date"] = it }

        brand?.let { data["brand"] = it }
        affiliate?.let { data["affiliate"] = it }
        assetProviderName?.let { data["asset_provider_name"] = it }
        cdnName?.let { data["cdn_name"] = it }
        externalContentID?.let { data["external_content_id"] = it }
        enrichmentContentID?.let { data["enrichment_content_id"] = it }
        channelID?.let { data["channel_id"] = it }
        channelName?.let { data["channel_name"] = it }
        programID?.let { data["program_id"] = it }
        programName?.let { data["program_name"] = it }
        // Boolean flags are always written, false included, so defaults yield entries such as
        // is_free_preview=false.
        data["is_free_preview"] = isFreePreview
        data["auto_preview"] = autoPreview
        playbackMode?.let { data["playback_mode"] = it }
        data["is_downloadable"] = isDownloadable
        contentLanguage?.let { data["content_language"] = it }
        data["cc_enabled"] = ccEnabled
        data["is_casting"] = isCasting
    }
}
