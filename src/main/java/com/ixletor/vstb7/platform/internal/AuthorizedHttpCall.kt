/*
 * Wraps an HTTP call so that, before it is sent, platform authorization and a user authorization
 * token are obtained and the request is rebuilt with the resulting headers. Both enqueue and
 * execute run the same steps in order: ensureAuthorization on the PlatformAuthorizer, then the
 * user token from its userAuthorizationDelegate, then a new call from internalHttpClient built
 * from the wrapped call's request plus configured and authorization headers. enqueue chains
 * callbacks and reports authorization failures to the response callback as
 * CallInterruptedException, while execute blocks on suspending versions and throws instead. The
 * rebuilt call is stored in newInternalCall, which cancel, request and response then use, and the
 * cancelled flag stops an enqueue whose authorization finishes after cancel.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.buildWith
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import com.ixletor.vstb7.platform.toBearerAuthorizationHeader
import com.ixletor.vstb7.util.convertToResult
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass

/**
 * @suppress
 *
 * An authorized http call class implements [Call], and guaranteeing that when using this class,
 * user will be authorized before calling into the actual resource.
 * @param ReqBody Type of the request body
 * @param ResBody Type of the response body
 *
 */
class AuthorizedHttpCall<ReqBody : Any, ResBody : Any>(
    private val platformAuthorizer: PlatformAuthorizer,
    private val internalHttpClient: HttpClient,
    private val requestSerializationType: Type,
    private val responseDeSerializationType: Type,
    private val internalCall: Call<ReqBody, ResBody>
) : Call<ReqBody, ResBody> {
    companion object {
        /**
         * Message shared by every CallInterruptedException raised for a failed authorization step,
         * in both the sync and async paths.
         */
        private const val INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG = "Internal Authorization call failed"
    }

    private var authCall: Call<*,*>? = null
    /**
     * Written by cancel and read from the authorization callback thread in enqueue, so the write
     * must be visible across threads.
     */
    @Volatile
    private var cancelled = false
    /**
     * Starts as the wrapped call, so cancel, request and response act on it until enqueue or
     * execute replaces it with the rebuilt, header-carrying call.
     */
    @Volatile
    private var newInternalCall = internalCall

    /**
     * Convenience constructor for non-generic bodies; the KClass arguments become their Java
     * classes and are used as the serialization types.
     */
    constructor(
            platformAuthorizer: PlatformAuthorizer,
            internalHttpClient: HttpClient,
            requestSerializationClass: KClass<ReqBody>,
            responseDeSerializationClass: KClass<ResBody>,
            internalCall: Call<ReqBody, ResBody>
    ) : this(
            platformAuthorizer,
            internalHttpClient,
            requestSerializationClass.java,
            responseDeSerializationClass.java,
            internalCall
    )



    override suspend fun await(): ResBody {
        // Bridges the callback-based enqueue to a coroutine: cancelling the waiting coroutine
        // cancels this call, and the callback resumes it exactly once with the body or the
        // exception.
        return suspendCancellableCoroutine {
            continuation ->
            continuation.invokeOnCancellation { cancel() }
            enqueue(object: com.ixletor.vstb7.http.Callback<ReqBody, ResBody> {
                override fun onFailure(call: Call<ReqBody, ResBody>, exception: HttpClientException) {
                    continuation.resumeWithException(exception)
                }
                override fun onResponse(call: Call<ReqBody, ResBody>, response: ResBody) {
                    continuation.resume(response)
                }
            })
        }
    }

    /**
     * Suspending form of the user token fetch, used by execute; the callback result is turned into
     * a Result so extractResultOrFail can throw on failure.
     */
    private suspend fun acquireUserAuthorizationData() : Result<UserAuthorizationData, Error> {
        return suspendCancellableCoroutine {
            continuation ->
            continuation.invokeOnCancellation { cancel() }
            acquireUserAuthorizationData(UserAuthorizationCallback(continuation))
        }
    }

    private fun acquireUserAuthorizationData(callback: Callback<UserAuthorizationData, Error>) {
        logger.trace { "enter" }
        // The delegate must report data or an error; if both are null the check throws
        // IllegalStateException inside the delegate's callback, and if both are set the data wins.
        platformAuthorizer.userAuthorizationDelegate.fetchUserAuthorizationToken { data, error ->
            check(data != null || error != null) { "Either userAuth (or) Error should be non-null" }
            if (data != null) {
                callback.complete(data, null)
            } else if (error != null) {
                callback.complete(null, error)
            }
        }
    }

    /**
     * Resumes the continuation with Success or Failure rather than an exception, leaving it to the
     * caller to decide whether to throw.
     */
    private class UserAuthorizationCallback(
            private val continuation: CancellableContinuation<Result<UserAuthorizationData, Error>>
    ) : Callback<UserAuthorizationData, Error> {
        override fun complete(data: UserAuthorizationData?, e: Error?) {
            check(data != null || e != null) { "Either userAuth (or) Error should be non-null" }
            if (data != null) {
                continuation.resume(Result.Success(data))
            } else if (e != null) {
                continuation.resume(Result.Failure(e))
            }
        }
    }

    /**
     * Utility method to extract the value of an authorization [result]. The [result] can be an [ExceptionalError],
     * which contains the underlying exception.
     *
     * The method throws [CallInterruptedException] on failure, and returns the extracted value otherwise.
     * @suppress
     */
    private fun <T> extractResultOrFail(result: Result<T, Error>): T = when(result) {
        is Result.Success -> result.value as T
        is Result.Failure -> {
            val e : Error = result.value
            // An ExceptionalError also passes its underlying exception as the cause; any other
            // Error is only attached as the error.
            when (e) {
                is ExceptionalError -> {
                    throw CallInterruptedException(
                            INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG,
                            e.getInternalException(),
                            e
                    )
                }
                else -> {
                    throw CallInterruptedException(
                            INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG,
                            error = e
                    )
                }
            }
        }
    }



    /**
     * Utility method to extract the value of an authorization [result] in the async flow. The [result] can be an
     * [ExceptionalError], which contains the underlying exception.
     * The method returns the extracted value on success; otherwise it notifies the [callback] failure event and returns null.
     * @suppress
     */
    private fun <T> extractResultOrNotifyFailure(result: Result<T, Error>, callback: com.ixletor.vstb7.http.Callback<ReqBody, ResBody>) : T? = when(result) {
        is Result.Success -> result.value as T
        is Result.Failure -> {
            val e : Error = result.value
            // Every failure is logged before the callback is told, so the warning appears even if
            // the callback throws.
            logger.warn { "Authorization Failure: $e" }

            if(e.getComponentErrorCode() != 259) {
                logger.warn { "Non-standard auth error code: ${e.getComponentErrorCode()} Error: $e)" }
            }

            when (e) {
                is ExceptionalError -> {
                    // The failure is reported against the original wrapped call, not the rebuilt
                    // one, since no rebuilt call exists yet at this stage.
                    callback.onFailure(internalCall,
                            CallInterruptedException(
                                    INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG,
                                    e.getInternalException(),
                                    e
                            )
                    )
                }
                else -> {
                    callback.onFailure(internalCall,
                            CallInterruptedException(
                                    INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG,
                                    error = e
                            )
                    )
                }
            }
            // Returning null ends the caller's ?.let chain, so after a failure no further
            // authorization step runs and no request is sent.
            null
        }
    }

    /**
     * @suppress
     */
    override fun cancel() {
        // The flag is set first so that an enqueue still waiting on authorization will skip
        // sending the rebuilt call.
        cancelled = true
        authCall?.cancel()
        // Cancels whichever call is current: the wrapped call before the rebuild, the rebuilt call
        // after it.
        newInternalCall.cancel()
    }

    /**
     * @suppress
     */
    override fun clone(): Any {
        return super.clone()
    }

    override fun enqueue(responseCallback: com.ixletor.vstb7.http.Callback<ReqBody, ResBody>) {
        logger.trace { "enqueue authorized call $platformAuthorizer" }
        // User authorization is only requested after platform authorization succeeds; each step
        // hands its failure to responseCallback and stops.
        platformAuthorizer.ensureAuthorization {data, error ->

            // extract the result or notify error if failure
            extractResultOrNotifyFailure(
                result = convertToResult(data, error),
                callback = responseCallback
            ) ?.let {authToken->
                acquireUserAuthorizationData { userAuthData, userErr ->
                    extractResultOrNotifyFailure(
                            result = convertToResult(userAuthData, userErr),
                            callback = responseCallback
                    )?.let {userAuth ->
                        newInternalCall = internalHttpClient.callWith(requestSerializationType, responseDeSerializationType) {
                            // Applied first so the headers added below come on top of the wrapped
                            // request's settings.
                            buildWith(internalCall.request)

                            // Headers from the platform config are added before the three fixed
                            // authorization headers.
                            platformAuthorizer.platformAuthConfig.headers?.forEach { header(it.key, it.value) }
                            header("Authorization", authToken.accessToken.toBearerAuthorizationHeader())
                            header("X-Authorization", userAuth.accessToken)
                            header("X-Client-Id", platformAuthorizer.platformAuthConfig.xClientID)
                        }
                        // If cancel ran while authorizing, the rebuilt call is stored but never
                        // enqueued, and responseCallback receives no further event.
                        if (!cancelled) newInternalCall.enqueue(responseCallback)

                    }?: Unit // (ignored if userAuth is null)
                }
            } ?: Unit // (ignored if authToken is null)

        }
    }

    /**
     * @suppress
     */
    override fun execute(): ResBody = runBlocking {
        // sync authorization
        val authorization: AuthorizationData = extractResultOrFail(platformAuthorizer.ensureAuthorization())
        // Runs only after platform authorization succeeds; a failure in either step throws
        // CallInterruptedException before any request is built.
        val userAuthorization = extractResultOrFail(acquireUserAuthorizationData())

        newInternalCall = internalHttpClient.callWith(requestSerializationType, responseDeSerializationType) {
            buildWith(internalCall.request)

            platformAuthorizer.platformAuthConfig.headers?.forEach { header(it.key, it.value) }
            header("Authorization", authorization.accessToken.toBearerAuthorizationHeader())
            header("X-Authorization", userAuthorization.accessToken)
            header("X-Client-Id", platformAuthorizer.platformAuthConfig.xClientID)
        }
        // Suspends on the rebuilt call inside runBlocking, so the calling thread blocks until the
        // response body or an exception arrives.
        newInternalCall.await()
    }

    /**
     * @suppress
     */
    override val request: Request<ReqBody>
        get() = newInternalCall.request

    /**
     * @suppress
     */
    override val response: Response<out ResBody>?
        get() = newInternalCall.response


}
