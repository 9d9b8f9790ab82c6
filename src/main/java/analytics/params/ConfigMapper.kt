/*
 * Turns a raw config DTO into the ConfigSource that callers read, by wrapping it in a
 * ConfigSourceImpl.
 */
package analytics.params

import pritenix.model.ConfigSource
import pritenix.model.ConfigSourceImpl
import network.config.model.ConfigDto

fun mapConfig(flatConfig: ConfigDto):  ConfigSource = wrapConfig(flatConfig)

private fun wrapConfig(flatConfig: ConfigDto): ConfigSource = ConfigSourceImpl(flatConfig)
