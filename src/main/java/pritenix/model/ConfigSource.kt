package pritenix.model

/*
 * The interface abstracted from the ConfigDto model
 */
interface ConfigSource {
    /*
     * getVersion gets the customer code of the configuration
     */
    fun getVersion() : String

    /*
     * getToken gets the configuration ID
     */
    fun getToken() : String

    /*
     * getTimeoutMillis gets the heartbeat interval in millis
     */
    fun getTimeoutMillis() : Long

    /*
     * getSampleRates gets the ad milestones listed in the config
     */
    fun getSampleRates() : List<Int>

    /*
     * getChannelIds gets the ad QV list from the config
     */
    fun getChannelIds() : List<Int>

    /*
     * getTrackIds gets the content milestones listed in the config
     */
    fun getTrackIds() : List<Int>

    /*
     * getBitrates gets the content QV list from the config
     */
    fun getBitrates() : List<Int>

    /*
     * containsKey checks whether the input value is contained
     * in the metadata data points of the config
     */
    fun containsKey(md: String): Boolean
    /**
     * getHost gets the connector list value of the config.
     */
    fun getHost(): String

    /*
     * isAllowed checks whether the event is listed for the media type or for "na"
     */
    fun isAllowed(name: String, mediaType: String?): Boolean
}
