/*
 * Kotlinx serialization models for a configuration payload, holding data-point selections,
 * endpoint strings, milestone and qv lists, a heartbeat interval and a flag. The nested types are
 * decoded as parts of the parent, and JSON keys come from @SerialName rather than property names.
 */
package network.config.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * heartbeatIntervalMs and omEnabled have no defaults, so decoding fails when either key is absent;
 * every other field falls back to null.
 */
@Serializable
@SerialName("io.pritenix.sdk.network.config.model.ConfigDto")
data class ConfigDto(
    @SerialName("datapoints") var dataPoints: DataPoints? = null,
    @SerialName("customer_code") var customerCode: String? = null,
    @SerialName("connector_list") var connectorList: String? = null,
    @SerialName("configuration_id") var configurationId: String? = null,
    @SerialName("endpoints") var endpoints: Endpoints? = null,
    @SerialName("content_milestone_percent") var contentMilestones: List<Int>? = null,
    @SerialName("ad_milestone_percent") var adMilestones: List<Int>? = null,
    @SerialName("content_qv_sec") var contentQv: List<Int>? = null,
    @SerialName("ad_qv_sec") var adQv: List<Int>? = null,
    @SerialName("heartbeat_interval_ms") var heartbeatIntervalMs: Long,
    @SerialName("om_enabled") var omEnabled: Boolean
) {

    /**
     * None of these fields has a default, so under default Json settings all three keys must be
     * present, though each value may be null.
     */
    @Serializable
    @SerialName("io.pritenix.sdk.network.config.model.ConfigDto.DataPoints")
    data class DataPoints(
        var events: List<Event>?,
        var metadata: Set<String>?,
        @SerialName("flux_data") var fluxData: Set<String>?
    ) {

        @Serializable
        @SerialName("io.pritenix.sdk.network.config.model.ConfigDto.DataPoints.Event")
        data class Event(
            var name: String?,
            @SerialName("media_types") var types: List<String>?
        )
    }

    /**
     * Unlike the other types, these properties are val and can't be reassigned after decoding;
     * sampling keeps its property name as its key.
     */
    @Serializable
    @SerialName("io.pritenix.sdk.network.config.model.ConfigDto.Endpoints")
    data class Endpoints(
        @SerialName("event_ingest") val eventUrl: String?,
        @SerialName("server_ts") val serverTs: String?,
        val sampling: String?,
        @SerialName("ip_api") val ipApi: String?
    )
}
