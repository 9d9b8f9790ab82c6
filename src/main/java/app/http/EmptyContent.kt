/*
 * A request body with no content and a length of zero.
 */
package app.http

import io.ktor.http.content.OutgoingContent as Content

internal object EmptyContent : Content.NoContent() {

    override val contentLength: Long = 0L

    override fun toString() = "EmptyContent"
}
