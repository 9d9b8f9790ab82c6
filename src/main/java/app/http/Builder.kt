/*
 * Fills a new Ktor headers builder through the given block and returns the built headers.
 */
package app.http

import io.ktor.http.Headers as StateBag
import io.ktor.http.HeadersBuilder as StateBagBuilder

internal inline fun build(block: (StateBagBuilder) -> Unit): StateBag {
    val builder = StateBagBuilder()
    block(builder)
    return builder.build()
}
