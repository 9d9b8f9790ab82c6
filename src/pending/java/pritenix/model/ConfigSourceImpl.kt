package pritenix.model

import network.config.model.ConfigDto

/**
 * Implementation that maps methods from the [ConfigDto] backing class to the [ConfigSource] interface,
 * with null-safe fallbacks.
 */
class ConfigSourceImpl(private val config: ConfigDto) : ConfigSource {

    override fun getVersion(): String = config.getCustomerCode()

    override fun getToken(): String = config.getConfigurationId()

    override fun getTimeoutMillis(): Long = config.getHeartbeatIntervalMs()

    override fun getSampleRates(): List<Int> = config.getAdMilestones()

    override fun getChannelIds(): List<Int> = config.getAdQv()

    override fun getTrackIds(): List<Int> = config.getContentMilestones()

    override fun getBitrates(): List<Int> = config.getContentQv()

    /**
     * A missing data points or metadata section counts as not contained.
     */
    override fun containsKey(md: String): Boolean = config.getDataPoints()?.getMetadata()?.contains(md)
        ?: false

    override fun getHost(): String = config.getConnectorList()

    /**
     * The name must match exactly, but media types are compared ignoring case. A listed "na"
     * allows the event for any media type, including null. Missing events or media types mean not
     * allowed.
     */
    override fun isAllowed(name: String, mediaType: String?): Boolean {
        return config.getDataPoints()?.getEvents()?.any {
            it.getName() == name && (it.getMediaTypes()?.any { type ->
                type.equals("na", true) || type.equals(mediaType, true)
            } ?: false)
        } ?: false
    }
}
