package pritenix.model

/*
 * The interface abstracted from the ConfigDto model
 */
interface ConfigSource {
    /*
     * getCustomerCode gets the customer code of the configuration
     */
    fun getCustomerCode() : String

    /*
     * getConfigurationId gets the configuration ID
     */
    fun getConfigurationId() : String

    /*
     * getHeartbeatIntervalMs gets the heartbeat interval in millis
     */
    fun getHeartbeatIntervalMs() : Long

    /*
     * getAdMilestones gets the ad milestones listed in the config
     */
    fun getAdMilestones() : List<Int>

    /*
     * getAdQv gets the ad QV list from the config
     */
    fun getAdQv() : List<Int>

    /*
     * getContentMilestones gets the content milestones listed in the config
     */
    fun getContentMilestones() : List<Int>

    /*
     * getContentQv gets the content QV list from the config
     */
    fun getContentQv() : List<Int>

    /*
     * containsKey checks whether the input value is contained
     * in the metadata data points of the config
     */
    fun containsKey(md: String): Boolean
    /**
     * getConnectorList gets the connector list value of the config.
     */
    fun getConnectorList(): String

    /*
     * isAllowed checks whether the event is listed for the media type or for "na"
     */
    fun isAllowed(name: String, mediaType: String?): Boolean
}
