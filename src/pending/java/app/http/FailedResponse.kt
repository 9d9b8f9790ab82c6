package app.http

import response.Response

/**
 * Pairs a response with its failure; both stay private.
 */
internal class FailedResponse(private val response: Response, private val cause: Throwable)
