/*
 * Builds authorized calls to the platform service and turns their results into plain data or
 * errors. The builders make a base call with callWith and wrap it in AuthorizedHttpCall with a
 * PlatformAuthorizer, which defaults to the required singleton. awaitPlatformResult awaits a call
 * and turns a 401 into an authorization error. It maps interrupted or undeserializable calls to
 * fixed error codes and stores each successful non-GET request in file-level state. A
 * resolveService* call on a Success then unwraps the response envelope and, if a request is
 * stored, copies the header's systemTime into the server-clock latch that platformServiceTime
 * extrapolates from, so it must run after awaitPlatformResult for the latch to move.
 */
@file:JvmName("HttpClientExtensions")

package com.ixletor.vstb7.platform

import android.os.SystemClock
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.ResponseDeserializationException
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.internal.PlatformAuthorizerImpl
import com.ixletor.vstb7.platform.internal._PlatormCoreInternals
import com.ixletor.vstb7.platform.model.DataResponse
import com.ixletor.vstb7.platform.model.MultiDataResponse
import com.ixletor.vstb7.platform.model.NoDataResponse
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.ixletor.vstb7.platform.model.isSuccess
import com.ixletor.vstb7.platform.model.toError
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Message for the requireNotNull default arguments below. The default is evaluated on every call
 * that omits an authorizer, so a null PlatformAuthorizer.instance throws IllegalArgumentException
 * there.
 */
const val CREATE_AUTHORIZER_PRECONDITION_MSG = "PlatformAuthorizer must be created"
private const val UNAUTHROIZED_HTTP_STATUS_CODE = 401
internal const val PLATFORM_SERVICE_FAILURE_MSG = "Platform Service Returned Failure"
internal const val HTTP_HEADER_AUTHORIZATION_KEY = "Authorization"
internal const val HTTP_HEADER_X_AUTHORIZATION_KEY = "X-Authorization"
internal const val HTTP_HEADER_X_CLIENT_ID_KEY = "X-Client-Id"
private const val HTTP_HEADER_BASIC_AUTH_PREFIX = "Basic"
private const val HTTP_HEADER_BEARER_AUTH_PREFIX = "Bearer"
/**
 * Server time from the last recorded response header; -1 means no latch yet. Paired with the
 * elapsedRealtime reading on the next line, which is taken when this is set.
 */
private var PLATFORM_SERVICE_LATCH_TIME_MS: Long = -1L
private var PLATFORM_SERVICE_LATCH_UPDATE_LOCAL_MS: Long = -1L

// Last successful non-GET request; the next resolved result updates the server time latch.
private var requestBody: Request<*>? = null

/**
 * Overload taking explicit java Types, which can carry generic arguments that the reified KClass
 * overload below cannot.
 */
fun <ReqBody : Any, ResBody : Any> HttpClient.authorizedCallWith(
    platformAuthorizer: PlatformAuthorizer = requireNotNull(PlatformAuthorizer.instance) { CREATE_AUTHORIZER_PRECONDITION_MSG },
    requestSerializationType: Type,
    responseDeSerializationType: Type,
    builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, ResBody> {

    val call: Call<ReqBody, ResBody> =
        callWith<ReqBody, ResBody>(
            requestSerializationType, responseDeSerializationType, builder
        )

    return AuthorizedHttpCall(
        platformAuthorizer,
        this,
        requestSerializationType,
        responseDeSerializationType,
        call
    )
}

/**
 * Wraps awaitResult so that authorization failures, network interrupts and bad payloads all come
 * back as Error values with platform codes.
 */
suspend fun <ReqBody, ResBody> Call<ReqBody, ResBody>.awaitPlatformResult(): Result<ResBody, Error> {
    _PlatormCoreInternals.logger.trace { "awaiting result" }
    val result = awaitResult()
    _PlatormCoreInternals.logger.trace { "responseCode = ${this.response?.code}" }
    // Runs before the result is examined, so a 401 replaces even a Success whose body
    // deserialized.
    inferInvalidAccessError(this.response)?.let { return Result.Failure(it) }
    return when (result) {
        is Result.Success -> {
            // Only non-GET successes are stored. For example, a successful POST sets requestBody,
            // and the next resolveService* Success updates the latch and clears it. A GET leaves
            // any earlier stored request in place.
            if (this.request.method != "GET") {
                requestBody = this.request
            }
            Result.Success(result.value)
        }
        is Result.Failure -> {
            // internalError comes from the envelope's sub-errors when the body is a DataResponse;
            // otherwise it repeats the same code and message.
            when (result.value) {
                is CallInterruptedException -> {
                    Result.Failure(
                        Error(
                            errorCode = 65796,
                            errorMessage = "Call interrupted because of Network Issues",
                            internalError = getInternalError(
                                this.response, 65796,
                                "Call interrupted because of Network Issues"
                            )
                        )
                    )
                }
                is ResponseDeserializationException -> {
                    Result.Failure(
                        Error(
                            errorCode = 131333,
                            errorMessage = "Invalid response type from Server",
                            internalError = getInternalError(
                                this.response, 131333,
                                "Invalid response type from Server"
                            )
                        )
                    )
                }
            }
        }
    }
}

/**
 * Builds the Moshi type MultiDataResponse<ResBody>, so that ResBody = Item deserializes the
 * envelope as MultiDataResponse<Item> rather than a raw class.
 */
inline fun <reified ReqBody : Any, reified ResBody : Any> HttpClient.multiDataAuhtorizedCallWith(
    platformAuthorizer: PlatformAuthorizer = requireNotNull(PlatformAuthorizer.instance) { CREATE_AUTHORIZER_PRECONDITION_MSG },
    noinline builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, MultiDataResponse<ResBody>> {

    val type: ParameterizedType =
        Types.newParameterizedType(MultiDataResponse::class.java, ResBody::class.java)

    val call =
        callWith<ReqBody, MultiDataResponse<ResBody>>(ReqBody::class.java, type, builder)

    return AuthorizedHttpCall(platformAuthorizer, this, ReqBody::class.java, type, call)
}

/**
 * NoDataResponse has no type parameter, so its class is passed directly as the response type.
 */
inline fun <reified ReqBody : Any> HttpClient.noDataAuhtorizedCallWith(
    platformAuthorizer: PlatformAuthorizer = requireNotNull(PlatformAuthorizer.instance) { CREATE_AUTHORIZER_PRECONDITION_MSG },
    noinline builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, NoDataResponse> {

    val call =
        callWith<ReqBody, NoDataResponse>(ReqBody::class.java, NoDataResponse::class.java, builder)

    return AuthorizedHttpCall(
        platformAuthorizer,
        this,
        ReqBody::class.java,
        NoDataResponse::class.java,
        call
    )
}

inline fun <reified ReqBody : Any, reified ResBody : Any> HttpClient.singleDataAuhtorizedCallWith(
    platformAuthorizer: PlatformAuthorizer = requireNotNull(PlatformAuthorizer.instance) { CREATE_AUTHORIZER_PRECONDITION_MSG },
    noinline builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, SingleDataResponse<ResBody>> {

    val type: ParameterizedType =
        Types.newParameterizedType(SingleDataResponse::class.java, ResBody::class.java)

    val call =
        callWith<ReqBody, SingleDataResponse<ResBody>>(ReqBody::class.java, type, builder)

    return AuthorizedHttpCall(
        platformAuthorizer,
        this, ReqBody::class.java, type, call
    )
}

/**
 * Passes KClass objects, which carry no type arguments, so a generic ResBody needs the Type-based
 * overload above.
 */
inline fun <reified ReqBody : Any, reified ResBody : Any> HttpClient.authorizedCallWith(
    platformAuthorizer: PlatformAuthorizer = requireNotNull(PlatformAuthorizer.instance) { CREATE_AUTHORIZER_PRECONDITION_MSG },
    noinline builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, ResBody> {

    val call: Call<ReqBody, ResBody> =
        callWith<ReqBody, ResBody>(ReqBody::class, ResBody::class, builder)

    return AuthorizedHttpCall(
        platformAuthorizer,
        this,
        ReqBody::class,
        ResBody::class,
        call
    )
}

/**
 * A null response or a non-DataResponse body falls into the else branch.
 */
private fun getInternalError(
    response: Response<*>?,
    errorCode: Int,
    errorMessage: String = "Unknown Error Occurred"
): Error? {
    return when (val body = response?.body) {
        is DataResponse -> {
            body.header.subErrors.toError()
        }
        else -> {
            Error(
                errorCode = errorCode,
                errorMessage = errorMessage
            )
        }
    }
}


/**
 * Returns null for every status except 401.
 */
internal fun inferInvalidAccessError(
    response: Response<*>?,
    contextDescription: String? = null
): Error? {
    return if (response?.code == UNAUTHROIZED_HTTP_STATUS_CODE) {
        // dispose current token
        (PlatformAuthorizer.instance as? PlatformAuthorizerImpl)?.disposeAuthToken()

        // contextDescription is passed positionally as the third argument and stays null unless
        // the caller supplies it.
        Error(
            131330,
            "Not Authorized to perform the Request",
            contextDescription,
            (
                    getInternalError(
                        response, 131330,
                        "Not Authorized to perform the Request"
                    )
                    )
        )
    } else {
        null
    }
}

/**
 * Returns -1 when no latch exists. Otherwise it adds local elapsed time to the latched server
 * time. For example, latch 1_000_000 recorded at elapsed 5_000, read at elapsed 8_000, gives
 * 1_003_000. elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
 */
internal fun platformServiceTime(): Long {
    if (PLATFORM_SERVICE_LATCH_TIME_MS == -1L) {
        return PLATFORM_SERVICE_LATCH_TIME_MS
    } else {
        val platformServiceUptimeMS: Long =
            PLATFORM_SERVICE_LATCH_TIME_MS + (SystemClock.elapsedRealtime() - PLATFORM_SERVICE_LATCH_UPDATE_LOCAL_MS)
        return platformServiceUptimeMS
    }
}

/**
 * A Failure is rebuilt with the same Error, which changes only the success type.
 */
fun <T> Result<MultiDataResponse<T>, Error>.resolveServiceMultiDataResult(): Result<List<T>, Error> {
    _PlatormCoreInternals.logger.trace { "Result is $this" }
    return when (this) {
        is Result.Success -> {
            // The latch is updated before isSuccess is checked, so an envelope that reports
            // failure still moves the server time.
            if (null != requestBody) {
                updateServerLatchTime(this.value)
                requestBody = null
            }
            // An envelope-level failure becomes error 131334 with the header's sub-errors as the
            // internal error.
            if (this.value.isSuccess) {
                Result.Success(this.value.data)
            } else {
                Result.Failure(
                    Error(
                        errorCode = 131334,
                        errorMessage = PLATFORM_SERVICE_FAILURE_MSG,
                        internalError = (this.value.header.subErrors).toError()
                    )
                )
            }
        }
        is Result.Failure -> {
            Result.Failure(this.value)
        }
    }

}

/**
 * Same flow as the multi-data resolver, but success yields Unit because the envelope carries no
 * data.
 */
fun Result<NoDataResponse, Error>.resolveServiceNoDataResult(): Result<Unit, Error> {
    _PlatormCoreInternals.logger.trace { "Result is $this" }
    return when (this) {
        is Result.Success -> {
            if (null != requestBody) {
                updateServerLatchTime(this.value)
                requestBody = null
            }
            if (this.value.isSuccess) {
                Result.Success(Unit)
            } else {
                Result.Failure(
                    Error(
                        errorCode = 131334,
                        errorMessage = PLATFORM_SERVICE_FAILURE_MSG,
                        internalError = (this.value.header.subErrors).toError()
                    )
                )
            }
        }
        is Result.Failure -> {
            Result.Failure(this.value)
        }
    }

}

/**
 * Same flow as the multi-data resolver, but success yields the single data item.
 */
fun <T> Result<SingleDataResponse<T>, Error>.resolveServiceSingleDataResult(): Result<T, Error> {
    _PlatormCoreInternals.logger.trace { "Result is $this" }
    return when (this) {
        is Result.Success -> {
            if (null != requestBody) {
                updateServerLatchTime(this.value)
                requestBody = null
            }
            if (this.value.isSuccess) {
                // A success envelope with null data throws IllegalStateException instead of
                // returning a Failure.
                Result.Success(
                    this.value.data ?: error("data cannot be null on success")
                )
            } else {
                Result.Failure(
                    Error(
                        errorCode = 131334,
                        errorMessage = PLATFORM_SERVICE_FAILURE_MSG,
                        internalError = (this.value.header.subErrors).toError()
                    )
                )
            }
        }
        is Result.Failure -> {
            Result.Failure(this.value)
        }
    }
}

/**
 * Prefixes the receiver as is; "abc" becomes "Basic abc", so the caller must pass credentials
 * already encoded.
 */
fun String.toBasicAuthorizationHeader(): String {
    return "$HTTP_HEADER_BASIC_AUTH_PREFIX $this"
}

/**
 * For example, "tok" becomes "Bearer tok".
 */
fun String.toBearerAuthorizationHeader(): String {
    return "$HTTP_HEADER_BEARER_AUTH_PREFIX $this"
}

/**
 * Only DataResponse headers are read, which all three resolvers' response types satisfy.
 */
private fun updateServerLatchTime(response: DataResponse) {
    PLATFORM_SERVICE_LATCH_TIME_MS = response.header.systemTime
    // A systemTime of -1 puts the latch back to unknown. The local timestamp is then left stale,
    // but platformServiceTime never reads it in that state.
    if (PLATFORM_SERVICE_LATCH_TIME_MS != -1L) {
        PLATFORM_SERVICE_LATCH_UPDATE_LOCAL_MS = SystemClock.elapsedRealtime()
    }
}
