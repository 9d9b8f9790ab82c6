package app.http

import content.Content

/**
 * Shared body-less content reporting an explicit zero length.
 */
internal object EmptyContent : Content.NoBody() {

    override val contentLength: Long = 0L

    override fun toString() = "EmptyContent"
}
