package com.ixletor.vstb7.analytics.model

/**
 * Advertisement Content information, compatible with [ReportingData].
 */
class AdContent(

        /**
         * A unique identifier for the content
         */
        override val id: String,

        /**
         * The type of content (VOD, Live, etc)
         */
        override val type: String,

        override val streamType: PlayerStreamType,


        override val data: MutableMap<String, Any> = mutableMapOf(),

        /**
         * The title of the content
         */
        override val name: String? = null,

        /**
         * The provider identifier
         */
        override val providerID: String? = null,

        /**
         * The genre of the content asset for catalog purposes
         */
        override val genre: String? = null,

        /**
         * The start date of the licence window.
         */
        override val licenseWindowStartDate: String? = null,

        /**
         * The channel linked to the content asset for catalog purposes.
         */
        override val channel: String? = null,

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

        override var isDownloadable: Boolean = false,

        override var contentLanguage: String? = null,

        override var ccEnabled: Boolean = false,


        override var isCasting: Boolean = false

) : Content {

    /**
     * Keys are written once at construction, so later changes to var properties such as brand or
     * isCasting do not reach data. A caller-supplied map is modified in place and same-named
     * entries are overwritten.
     */
    init {
        data["content_id"] = id
        data["content_type"] = type
        // This stores the PlayerStreamType value itself, not its name as a string.
        data["stream_type"] = streamType

        // Nullable fields are added only when set, so a missing key means null. The Boolean flags
        // below are always written and default to false.
        channel?.let { data["channel"] = it }
        brand?.let { data["brand"] = it }
        affiliate?.let { data["affiliate"] = it }

        assetProviderName?.let { data["asset_provider_name"] = it }
        cdnName?.let { data["cdn_name"] = it }
        externalContentID?.let { data["external_content_id"] = it }
        enrichmentContentID?.let { data["enrichment_content_id"] = it }
        programID?.let { data["program_id"] = it }
        programName?.let { data["program_name"] = it }
        data["is_free_preview"] = isFreePreview

        data["auto_preview"] = autoPreview

        playbackMode?.let { data["playback_mode"] = it }
        data["is_downloadable"] = isDownloadable

        contentLanguage?.let { data["content_language"] = it }
        data["cc_enabled"] = ccEnabled

        data["is_casting"] = isCasting
    }

}
