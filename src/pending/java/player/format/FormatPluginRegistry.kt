/*
 * Discovers FormatPlugin implementations through ServiceLoader once, when this file's class
 * initializes.
 */
package player.format

import java.util.ServiceLoader

internal val plugins: List<FormatPlugin> =
    ServiceLoader
        .load(FormatPlugin::class.java, FormatPlugin::class.java.classLoader)
        .toList()
