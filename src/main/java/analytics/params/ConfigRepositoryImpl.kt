/*
 * Keeps raw config DTOs in memory, keyed by ConfigId.value, and passes each save on to the
 * listeners. A later save under the same id replaces the earlier DTO.
 */
package analytics.params

import pritenix.model.ConfigSource
import network.config.model.ConfigDto
import logging.Logger2

class ConfigRepositoryImpl : ConfigRepository {

    private val configs = HashMap<String, ConfigDto>()

    private val listeners = ArrayList<ConfigListener>()


    override fun addListener(listener: ConfigListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: ConfigListener) {
        listeners.remove(listener)
    }

    /**
     * Stores the DTO before notifying, so a listener that calls getConfig already sees it. The DTO
     * is mapped once, and that same ConfigSource goes to every listener in the order they were
     * added. Returns true in every case.
     */
    override fun saveConfig(configId: ConfigId, configDto: ConfigDto): Boolean {
        configs[configId.value] = configDto
        val configUpdated = mapConfig(configDto)
        listeners.forEach {
            it.onConfigUpdated(configUpdated)
        }
        return true
    }

    /**
     * Maps again on each read, so every call returns a new wrapper. An unknown id logs and returns
     * null.
     */
    override fun getConfig(configId: ConfigId): ConfigSource? {
        return configs[configId.value]?.let { mapConfig(it) } ?: let {
            Logger2.instance().log("Config not found, system wont work properly")
            null
        }
    }
}
