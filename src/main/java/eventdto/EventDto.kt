/*
 * Defines an event record for kotlinx.serialization. An outer record holds identifier strings, a
 * required nested Event and many free-form key/value sections, and Event carries a type, a
 * timestamp and two more maps. Every map value is typed Any and goes through AnySerializer.
 */
package eventdto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import playback.support.AnySerializer

/**
 * Each property is read and written under its snake_case serial name, and the class serial name
 * replaces the Kotlin class name in the descriptor. Only event lacks a default, so decoding input
 * without "event" fails. Every other field falls back to an empty string, null or a new empty
 * HashMap. customerCode is the only var.
 */
@Serializable
@SerialName("io.pritenix.sdk.network.events.model.EventDto")
data class EventDto(
    @SerialName("customer_code") var customerCode: String? = "",
    @SerialName("configuration_id") val configurationId: String = "",
    @SerialName("event_id") val eventId: String? = null,
    @SerialName("connector_list") val connectorList: String? ="",
    @SerialName("event") val event: Event,
    @SerialName("user_details") val userDetails: HashMap<String, @Serializable(AnySerializer::class) Any>? =null,
    @SerialName("device") val device: HashMap<String, @Serializable(AnySerializer::class) Any>?=null,
    @SerialName("geo_location") val geoLocation: HashMap<String, @Serializable(AnySerializer::class) Any> = HashMap(),
    @SerialName("network") val network: HashMap<String, @Serializable(AnySerializer::class) Any> = HashMap(),
    @SerialName("video") val video: HashMap<String, @Serializable(AnySerializer::class) Any> = HashMap(),
    @SerialName("ad") val ad: HashMap<String, @Serializable(AnySerializer::class) Any> = HashMap(),
    @SerialName("page") val page: HashMap<String, @Serializable(AnySerializer::class) Any> = HashMap(),
    @SerialName("ops_metadata") val opsMetadata: HashMap<String, @Serializable(AnySerializer::class) Any> = HashMap(),
    @SerialName("cdn") val cdn: HashMap<String, @Serializable(AnySerializer::class) Any> = HashMap(),
    @SerialName("player") val player: HashMap<String, @Serializable(AnySerializer::class) Any> = HashMap(),
    @SerialName("custom") val custom: HashMap<String, @Serializable(AnySerializer::class) Any> = HashMap(),
    @SerialName("cmcd") val cmcd: HashMap<String, @Serializable(AnySerializer::class) Any> = HashMap(),

    ) {
    // Decoding requires type and timestamp, since they have no defaults. fluxData and metaData are
    // stored under the keys "metrics" and "attributes", not under their property names.
    @Serializable
    @SerialName("io.pritenix.sdk.network.events.model.EventDto.Event")
    data class Event(
        @SerialName("type") val type: String,
        @SerialName("timestamp") val timestamp: Long,
        @SerialName("metrics") val fluxData: HashMap<String, @Serializable(AnySerializer::class) Any> = HashMap(),
        @SerialName("attributes") val metaData: HashMap<String, @Serializable(AnySerializer::class) Any> = HashMap(),
    )

}
