/*
 * Carries one metadata item as a key from a fixed catalogue plus a value of any non-null type, in
 * the same shape as FluxData. Each key maps to an external string in value. These keys are a
 * separate type from FluxData's even where the strings match: both catalogues use
 * startup_duration_total_ms. Some keys pass a second flag, isAttribute, which defaults to false.
 */
package pritenix.model

data class MetaData(val type: MetaDataKey, val data: Any) {
    /**
     * Ten constants pass true for isAttribute: both STARTUP_DURATION entries, ABS_SHIFT,
     * MILESTONE_PERCENT, ERROR_CODE, ERROR_MSG, both SEEK points, HEARTBEAT_COUNT and
     * QUALIFIED_VIEW_SEC. Every other constant takes the false default.
     */
    enum class MetaDataKey(val value: String, isAttribute: Boolean = false) {
        Unknown("UNKNOWN"),
        /**
         * AUTO_START (autoStart) and AUTOSTART (autostart) differ only in case, so any match on
         * the string must stay case-sensitive to keep them apart.
         */
        AUTO_START("autoStart"),
        CONTROLS("controls"),
        IS_LIMITED_AD_TRACKING_ENABLED("is_limited_adtracking_enabled"),
        USER_AGENT("user_agent"),
        /**
         * This string ends in _sec while many keys end in _ms. The unit is carried only by the
         * string, so a value stored here should follow that suffix.
         */
        DURATION("duration_sec"),
        ERROR("error"),
        FULLSCREEN("fullscreen"),
        CLIENT_IP("client_ip"),
        LATITUDE("latitude"),
        LONGITUDE("longitude"),
        OS("os"),
        OS_VERSION("os_version"),
        OS_NAME("os_name"),
        PAUSED("paused"),
        PLAYER_NAME("player_name"),
        CUSTOM_EVENTS_ALL("custom_events_all"),
        CUSTOM_METADATA_ALL("custom_metadata_all"),
        PLAYER_VERSION("player_version"),
        SOURCE("source"),
        TITLE("title"),
        VOLUME_LEVEL("volumeLevel"),
        ENDED("ended"),
        /**
         * The parenthesised (true) means the same as a bare true.
         */
        STARTUP_DURATION_TOTAL_MS("startup_duration_total_ms", (true)),
        STARTUP_DURATION_CONTENT_MS("startup_duration_content_ms", (true)),
        LOOP("loop"),
        READY_STATE("ready_state"),
        STREAMING_PROTOCOL("streaming_protocol"),
        SEEKING("seeking"),
        STREAMING_TYPE("streaming_type"),
        ASN("asn"),
        ASN_ORGANIZATION("asn_org"),
        CDN("cdn"),
        CITY("city"),
        COUNTRY_CODE("country_code"),
        REGION_CODE("region_code"),
        ISP("isp"),
        ABS_SHIFT("abs_shift", true),
        AUDIO_TRACKS("audioTracks"),
        DEFAULT_MUTED("default_muted"),
        /**
         * MUTED, DEFAULT_MUTED and IS_MUTED below are three separate keys with distinct strings,
         * so setting one does not affect the others.
         */
        MUTED("muted"),
        LANGUAGE("language"),
        IS_MUTED("isMuted"),
        CONTENT_ID("contentId"),
        DESCRIPTION("description"),
        COUNTRY("country"),
        REGION("region"),
        POSTAL_CODE("postal_code"),
        ORIENTATION("orientation"),
        CONNECTION_TYPE("connectionType"),
        ADVERTISING_ID("advertising_id"),
        AD_TRACKING_OPT_OUT("ad_tracking_opt_out"),
        DEVICE_ID("device_id"),
        DEVICE_NAME("device_name"),
        DEVICE_TYPE("device_type"),
        SESSION_START_TIMESTAMP("sessionStartTimestamp"),
        DISTRICT("district"),
        CONTINENT("continent"),
        CONTINENT_CODE("continent_code"),
        PLAYBACK_RATE_DEFAULT("default_playback_rate"),
        ADVERTISER_NAME("advertiser_name"),
        DZ_SDK_VERSION("dz_sdk_version"),
        MILESTONE_PERCENT("milestone_percent", true),
        FROM_MILLIS("from_millis"),
        TO_MILLIS("to_millis"),
        ERROR_CODE("error_code", true),
        ERROR_MSG("error_msg", true),
        SESSION_ID("session_id"),
        SUBTITLES("subtitles"),
        SID("sid"),
        PLAYER_HEIGHT("player_height"),
        PLAYER_WIDTH("player_width"),
        SEEK_END_POINT("seek_end_point_ms", true),
        SEEK_START_POINT("seek_start_point_ms", true),
        VIEW_ID("viewId"),
        ASSET_ID("asset_id"),
        HEARTBEAT_COUNT("heartbeat_count", true),
        EVENT_COUNT("eventCount"),
        FRAME_RATE("frameRate"),
        CONTENT_STARTUP_DURATION("contentStartupDuration"),
        WRAPPER_SYSTEMS("wrapper_systems"),
        WRAPPER_CREATIVE_IDS("wrapperCreativeIds"),
        WRAPPER_ID("wrapper_id"),
        TOTAL_STARTUP_DURATION("totalStartupDuration"),
        DEVICE_MFG("device_mfg"),
        SERVER_TS_MILLIS_OFFSET("server_ts_offset_ms"),
        TIMESTAMP("timestamp"),
        TYPE("type"),
        PAGE_TITLE("page_title"),
        PAGE_URL("page_url"),
        REFFER_URL("referrer_url"),
        AUTOSTART("autostart"),
        PRELOAD("preload"),
        CONFIGURATION_ID("configuration_id"),
        EVENT_ID("event_id"),
        APP_SESSION_ID("app_session_id"),
        APP_SESSION_START_TS_MS("app_session_start_ts_ms"),
        CONTENT_SESSION_ID("content_session_id"),
        MEDIA_TYPE("media_type"),
        CUSTOMER_CODE("customer_code"),
        SITE_DOMAIN("site_domain"),
        AD_ID("ad_id"),
        AD_POSITION("ad_position"),
        AD_TIME_OFFSET("ad_time_offset_sec"),
        AD_SYSTEM("ad_system"),
        AD_CLICK_URL("adClickUrl"),
        AD_DURATION_SEC("ad_duration_sec"),
        AD_BREAK_ID("ad_break_id"),
        AD_SESSION_ID("ad_session_id"),
        AD_BLOCKER("ad_blocker"),
        AD_CREATIVE_ID("ad_creative_id"),
        AD_PARTNER("ad_partner"),
        AD_SKIPPED("ad_skipped"),
        /**
         * This string is the short rid, so a search by constant name will not find it.
         */
        REQUEST_ID("rid"),
        CASTING("casting"),
        TIMEZONE_OFFSET("timezone_offset"),
        TIMEZONE_NAME("timezone_name"),
        MOBILE_CONNECTION("mobile_connection"),
        DOWNLOADED("downloaded"),
        QUALIFIED_VIEW_SEC("qualified_view_sec", true)

    }
}
