package com.ixletor.vstb7.http

import com.ixletor.vstb7.async.Result

/**
 *  Await the completion of a HTTP [Call] and return a [Result].
 *
 *  @receiver an instance of [Call] to await on.
 *  @return [Result] containing a value or an instance of [HttpClientException] on failure.
 *  @see [Call].
 */
suspend fun <ReqBody, ResBody> Call<ReqBody, ResBody>.awaitResult(): Result<ResBody, HttpClientException> = try {
    // Only HttpClientException becomes a Failure. Any other throwable, including cancellation,
    // propagates to the caller.
    Result.Success(await())
} catch (error: HttpClientException) {
    Result.Failure(error)
}

const val INVALID_REQUEST_MSG = "Invalid request passed"

/**
 *  Create a [Call] from the provided [Request] builder.
 *
 *  @receiver an implementation of [Call.Factory].
 *  @param builder the [Request] builder.
 *  @return an instance of [Call].
 *  @see [Call] and [Call.Factory].
 */
inline fun <reified ReqBody : Any, reified ResBody : Any> Call.Factory.callWith(
    noinline builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, ResBody> = callWith(ReqBody::class, ResBody::class, builder)

/**
 * Populate the requesst builder with request data
 *
 * @receiver [Request.Builder] which will be populated
 * @param request [Request] representing the request which will be built
 */
fun <ReqBody> Request.Builder<ReqBody>.buildWith(request: Request<ReqBody>) {
    url(request.url.toString())
    headers(request.headers)

    // Any method other than these five sets no method on the builder. POST, PUT and DELETE require
    // a body and throw IllegalArgumentException with INVALID_REQUEST_MSG when it is null.
    when (request.method) {
        "GET" -> get()
        "POST" -> post(requireNotNull(request.body) { INVALID_REQUEST_MSG })
        "PUT" -> put(requireNotNull(request.body) { INVALID_REQUEST_MSG })
        "DELETE" -> delete(requireNotNull(request.body) { INVALID_REQUEST_MSG })
        "HEAD" -> head()
    }
}
/**
 * Mapp the generic error category
 *
 * @receiver  [HttpClientException]
 * @return The more generic error category code
 */
fun HttpClientException.errorCategory() = when (this) {
    is CallInterruptedException -> 65536
    is ResponseDeserializationException -> 131072
}

/**
 * True in the HTTP client's plain JVM unit tests, where no Android application is running (and so
 * no application context for the disk cache).
 */
fun isRunningHTTPClientUnitTests(): Boolean = try {
    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) == null
} catch (e: Exception) {
    true
} catch (e: LinkageError) {
    true
}
