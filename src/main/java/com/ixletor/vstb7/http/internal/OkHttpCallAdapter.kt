/*
 * Wraps one OkHttp call behind the library's Call, offering blocking execute, callback-based
 * enqueue and a suspending await built on enqueue. Both execute and enqueue take the same path.
 * They log whether the response came from cache, wrap it in an OkHttpResponseAdapter for the
 * response type, store it, and compare the body's class with the expected type. Codes 200 to 399
 * count as success, and any other code is converted through OkHttpErrorHandler. The stored
 * response is exposed through response, so callers can read code and headers after a call,
 * including a failed one.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.ResponseDeserializationException
import com.ixletor.vstb7.internal.FoundationInternals
import java.io.IOException
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call as OkHttpCall
import okhttp3.Callback as OkHttpCallback
import okhttp3.Response as OkHttpResponse

internal class OkHttpCallAdapter<ReqBody : Any, ResBody : Any>(
    okHttpCall: OkHttpCall,
    override val request: OkHttpRequestAdapter<ReqBody>,
    private val responseType: Type,
) : Call<ReqBody, ResBody> {

    private val call: OkHttpCall = okHttpCall

    /**
     * Lets callers pass a Kotlin class; it becomes the Java Type the primary constructor stores.
     */
    constructor(
        okHttpCall: OkHttpCall,
        request: OkHttpRequestAdapter<ReqBody>,
        responseClass: KClass<ResBody>,
    ) : this(okHttpCall, request, responseClass.java)

    private fun logResponseOrigin(response: OkHttpResponse) {
        if (response.cacheResponse != null) {
            FoundationInternals.logger.info { "Response is retrieved from cache!" }
        } else {
            FoundationInternals.logger.info { "Response is retrieved from network!" }
        }
    }

    /**
     * Null until a response arrives; in enqueue it is written on OkHttp's callback thread before
     * the caller's callback runs, so that callback can already read response.
     */
    private var privateResponse: Response<out ResBody>? = null

    override val response: Response<out ResBody>?
        get() = privateResponse

    override suspend fun await(): ResBody = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        this@OkHttpCallAdapter.enqueue(object :
            com.ixletor.vstb7.http.Callback<ReqBody, ResBody> {
            override fun onFailure(call: Call<ReqBody, ResBody>, exception: HttpClientException) {
                continuation.resumeWithException(exception)
            }

            override fun onResponse(call: Call<ReqBody, ResBody>, response: ResBody) {
                continuation.resume(response)
            }
        })
    }

    private fun validateResponse() {
        response?.let { response ->
            response.body?.run {
                // A mismatch only logs a warning; the body is still delivered.
                if (javaClass != responseType) {
                    FoundationInternals.logger.warn { "Obtained Response doesn't match with Expected Response!" }
                }
            }
        }
    }

    override fun cancel() {
        call.cancel()
    }

    /**
     * OkHttp calls run once, so this clones the underlying call; the copy shares request and
     * response type but starts with no stored response.
     */
    override fun clone(): Any = OkHttpCallAdapter<ReqBody, ResBody>(call.clone(), request, responseType)

    override fun enqueue(responseCallback: com.ixletor.vstb7.http.Callback<ReqBody, ResBody>) {
        call.enqueue(object : OkHttpCallback {

            override fun onFailure(call: OkHttpCall, e: IOException) {
                responseCallback.onFailure(
                    this@OkHttpCallAdapter,
                    CallInterruptedException("Call failed with an exception", e)
                )
            }

            override fun onResponse(call: OkHttpCall, response: OkHttpResponse) {
                try {
                    logResponseOrigin(response)
                    val adapter = OkHttpResponseAdapter<ResBody>(response, responseType)
                    privateResponse = adapter
                    validateResponse()
                    // For example, 304 reaches onResponse while 404 or 500 reaches onFailure with
                    // the converted error.
                    if (adapter.code in 200..399) {
                        responseCallback.onResponse(this@OkHttpCallAdapter, adapter.body)
                    } else {
                        responseCallback.onFailure(
                            this@OkHttpCallAdapter,
                            OkHttpErrorHandler().errorResponseConversion(adapter.body)
                        )
                    }
                } catch (e: ResponseDeserializationException) {
                    // Keep a body-less response when the body could not be deserialized
                    if (privateResponse == null) {
                        // An adapter already stored is kept; a no-body adapter is stored only when
                        // wrapping the response itself failed.
                        privateResponse = OkHttpNoBodyResponseAdapter(response)
                    }
                    responseCallback.onFailure(this@OkHttpCallAdapter, e)
                }
            }
        })
    }

    @Throws(CallInterruptedException::class, ResponseDeserializationException::class)
    override fun execute(): ResBody {
        val response: OkHttpResponse = try {
            call.execute()
        } catch (e: IOException) {
            // Network failures become CallInterruptedException, matching what enqueue reports to
            // its callback.
            throw CallInterruptedException("Call failed with an exception", e)
        }
        try {
            logResponseOrigin(response)
            val adapter = OkHttpResponseAdapter<ResBody>(response, responseType)
            privateResponse = adapter
            validateResponse()
            // As in enqueue, codes other than 2xx and 3xx are converted to an error, thrown here.
            if (adapter.code !in 200..399) throw OkHttpErrorHandler().errorResponseConversion(adapter.body)
            return adapter.body
        } finally {
            // Runs on every exit, so even when the adapter constructor throws, response holds a
            // no-body adapter for reading code and headers.
            if (privateResponse == null) privateResponse = OkHttpNoBodyResponseAdapter(response)
        }
    }
}
