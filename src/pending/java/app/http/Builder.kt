package app.http

import state.StateBag
import state.StateBagBuilder

/**
 * Fresh builder per call; block fills it before the single build.
 */
internal inline fun build(block: (StateBagBuilder) -> Unit): StateBag {
    val builder = StateBagBuilder()
    block(builder)
    return builder.build()
}
