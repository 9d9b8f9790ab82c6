/*
 * Pairs a Ktor response with the throwable that caused it to fail.
 */
package app.http

import io.ktor.client.statement.HttpResponse as Response

internal class FailedResponse(private val response: Response, private val cause: Throwable)
