/*
 * Adapts a ConfigDto to ConfigSource by turning null strings into empty strings, null lists into
 * empty lists and missing data points into false, while the heartbeat interval passes through
 * unchanged.
 */
package pritenix.model

import network.config.model.ConfigDto

/**
 * Implementation that maps methods from the [ConfigDto] backing class to the [ConfigSource] interface,
 * with null-safe fallbacks.
 */
class ConfigSourceImpl(private val config: ConfigDto) : ConfigSource {

    override fun getCustomerCode(): String = config.customerCode ?: ""

    override fun getConfigurationId(): String = config.configurationId ?: ""

    override fun getHeartbeatIntervalMs(): Long = config.heartbeatIntervalMs

    override fun getAdMilestones(): List<Int> = config.adMilestones ?: emptyList()

    override fun getAdQv(): List<Int> = config.adQv ?: emptyList()

    override fun getContentMilestones(): List<Int> = config.contentMilestones ?: emptyList()

    override fun getContentQv(): List<Int> = config.contentQv ?: emptyList()

    override fun containsKey(md: String): Boolean = config.dataPoints?.metadata?.contains(md)
        ?: false

    override fun getConnectorList(): String = config.connectorList ?: ""

    /**
     * An event matches only when its name is equal and one of its types is "na" or equals
     * mediaType, both ignoring case. For example, types ["NA"] match any mediaType, including
     * null, but a null types list never matches.
     */
    override fun isAllowed(name: String, mediaType: String?): Boolean {
        return config.dataPoints?.events?.any {
            it.name == name && (it.types?.any { type ->
                type.equals("na", true) || type.equals(mediaType, true)
            } ?: false)
        } ?: false
    }
}
