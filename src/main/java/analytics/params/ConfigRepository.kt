/*
 * Contract for holding configs by ConfigId and notifying registered listeners on save; getConfig
 * defaults to the main config.
 */
package analytics.params

import pritenix.model.ConfigSource
import network.config.model.ConfigDto

interface ConfigRepository {

    fun addListener(listener: ConfigListener)

    fun removeListener(listener: ConfigListener)

    fun getConfig(configId: ConfigId = ConfigId.Main): ConfigSource?

    fun saveConfig(configId: ConfigId, configDto: ConfigDto): Boolean
}
