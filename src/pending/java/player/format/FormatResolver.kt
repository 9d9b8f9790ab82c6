/*
 * Collects each plugin's non-null format resolution, in discovery order; empty if none match.
 */
package player.format

import media.Format

fun resolveFormats(format: Format): List<FormatOutput> =
    plugins.mapNotNull { plugin -> plugin.resolve(format) }
