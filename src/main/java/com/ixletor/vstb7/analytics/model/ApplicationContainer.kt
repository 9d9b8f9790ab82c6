/*
 * Turns a container's id and name into a two-entry analytics map under the container_id and
 * container_name keys. Both values are required, so both keys are always present.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Application Container Model
 */
data class ApplicationContainer(
    val id: String, //Required
    val name: String //Required
): ReportingData {

    override val data: MutableMap<String, Any> = mutableMapOf()
    init {
        data[CONTAINER_ID] = id
        data[CONTAINER_NAME] = name
    }

    /**
     * Constants
     */
    companion object ApplicationContainerDataKey {
        const val CONTAINER_ID = "container_id"
        const val CONTAINER_NAME = "container_name"
    }

}
