package com.ixletor.vstb7.http

import java.lang.reflect.Type
import kotlin.experimental.ExperimentalTypeInference
import kotlin.reflect.KClass

/**
 * Represents an HTTP request call.
 *
 * Implementations of this interface should be able to send the request
 * synchronously (via [execute]) or asynchronously (via [enqueue]), and be able
 * to return the cached response if it exists (via [getResponse]).
 *
 */
public interface Call<RequestBody : Any?, ResponseBody : Any?> : Cloneable {

    /**
     * Sends the request synchronously and returns the response containing the
     * response body [ResponseBody].
     *
     * It throws a [com.ixletor.vstb7.http.HttpClientException] when errors such as
     * deserialization or low-level connection fail.
     */
    @Throws(CallInterruptedException::class, ResponseDeserializationException::class)
    public fun execute(): ResponseBody

    /**
     * Sends the request asynchronously and invokes the callback when the
     * response is received or error occurs.
     */
    public fun enqueue(responseCallback: Callback<RequestBody, ResponseBody>)

    /**
     * Sends the request, suspends the current execution and waits for the result.
     *
     * It throws a [com.ixletor.vstb7.http.HttpClientException] when errors such as
     * deserialization or low-level connection fail.
     *
     */
    public suspend fun await(): ResponseBody

    /**
     * Returns the corresponding [Request] method used to build this call.
     */
    public val request: Request<RequestBody>

    /**
     * Returns the response associated with this request, or `null` if unavailable.
     */
    public val response: Response<out ResponseBody>?

    /**
     * Attempts to cancel the request represented by this call.
     */
    public fun cancel()

    /**
     * Each overload takes the request and response body types explicitly, because erasure hides
     * generic arguments at runtime.
     */
    public interface Factory {

        /**
         * Returns an instance of [Call] based on this [Factory] and the given [Request].
         *
         * @param request The request object.
         * @return [Call] instance.
         */
        public fun <RequestBody : Any, ResponseBody : Any> callWith(
            requestType: KClass<RequestBody>,
            responseType: KClass<ResponseBody>,
            request: Request<RequestBody>
        ): Call<RequestBody, ResponseBody>

        /**
         * Returns an instance of [Call] based on this [Factory] and the result of the [request] lambda.
         *
         * @param request The lambda that returns the request object.
         * @return [Call] instance.
         */
        @OptIn(ExperimentalTypeInference::class)
        @BuilderInference
        public fun <RequestBody : Any, ResponseBody : Any> callWith(
            requestType: KClass<RequestBody>,
            responseType: KClass<ResponseBody>,
            request: Request.Builder<RequestBody>.() -> Unit
        ): Call<RequestBody, ResponseBody>

        // Takes java.lang.reflect.Type, so parameterized bodies such as List<T> can be described.
        // Unlike the KClass overloads, the body types here are unbounded and may be nullable.
        public fun <RequestBody : Any, ResponseBody : Any> callWith(
            requestType: Type,
            responseType: Type,
            request: Request.Builder<RequestBody>.() -> Unit
        ): Call<RequestBody, ResponseBody>
    }
}
