/*
 * Callback the repository calls with the mapped config after each save.
 */
package analytics.params

import pritenix.model.ConfigSource

interface ConfigListener {

    fun onConfigUpdated(config: ConfigSource)
}
