/*
 * Posts client credentials to a fixed token endpoint and turns the reply into AuthorizationData or
 * an Error. The callback-based and suspending authorize variants both build the request through
 * buildAuthorizeCall and both check the body with validateAuthResponse, so a reply without a
 * usable token fails the same way in either. A transport failure becomes an Error whose code is
 * the exception's category ORed with 0x101.
 */
package com.ixletor.vstb7.platform.oauth2.internal

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.async.Result.Failure
import com.ixletor.vstb7.async.Result.Success
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.http.errorCategory
import com.ixletor.vstb7.platform.internal._PlatormCoreInternals
import com.ixletor.vstb7.platform.oauth2.OAuthService
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData

/**
 * Message shared by both transport-failure paths; a rejected response body gets its own message
 * instead.
 */
private const val PLATFORM_SERVICE_ACCESS_TOKEN_FETCH_FAILURE_MSG = "AccessToken fetch failed"

internal class OAuthServiceImpl(
    private val defaultTokenEndPointURL: String,
    private val httpClient: HttpClient = _PlatormCoreInternals.platformHttpClient
) : OAuthService {


    override fun authorize(clientID: String,
                           clientSecret: String,
                           callback: Callback<AuthorizationData, Error>): Call<AuthRequest, AuthResponse> {
        val call = buildAuthorizeCall(clientID, clientSecret)

        // The call is enqueued before it is returned, so the caller receives a call already in
        // flight; on completion either the value or the error is passed, never both.
        call.enqueue(object : com.ixletor.vstb7.http.Callback<AuthRequest, AuthResponse> {
            override fun onResponse(call: Call<AuthRequest, AuthResponse>, response: AuthResponse) {
                when (val result = validateAuthResponse(response)) {
                    is Success -> callback.complete(result.value, null)
                    is Failure -> callback.complete(null, result.value)
                }
            }

            override fun onFailure(call: Call<AuthRequest, AuthResponse>, exception: HttpClientException) {
                // Keeps the HTTP exception as the Error's cause alongside the combined code.
                callback.complete(null, Error(exception.errorCategory() or 0x101, PLATFORM_SERVICE_ACCESS_TOKEN_FETCH_FAILURE_MSG, exception))
            }
        })

        return call
    }

    /**
     * Suspends until the call finishes, then maps the transport result the same way the callback
     * path does.
     */
    override suspend fun authorize(clientID: String, clientSecret: String): Result<AuthorizationData, Error> {
        return processAuthorizationResponse(
            buildAuthorizeCall(clientID, clientSecret).awaitResult()
        )
    }

    private fun buildAuthorizeCall(clientID: String, clientSecret: String): Call<AuthRequest, AuthResponse> {
        val request = AuthRequest(clientID, clientSecret)
        return httpClient.callWith(AuthRequest::class, AuthResponse::class) {
            url(defaultTokenEndPointURL)
            post(request)
        }
    }

    /**
     * A transport success still fails if validation rejects the body; a transport failure keeps
     * the exception's category in the code but attaches no cause.
     */
    private fun processAuthorizationResponse(rawResult: Result<AuthResponse, HttpClientException>): Result<AuthorizationData, Error> {
        return when(rawResult) {
            is Success -> when (val validateResult = validateAuthResponse(rawResult.value)) {
                is Success -> Success(validateResult.value)
                is Failure -> Failure(validateResult.value)
            }

            is Failure -> Failure(
                Error(rawResult.value.errorCategory() or 0x101, PLATFORM_SERVICE_ACCESS_TOKEN_FETCH_FAILURE_MSG)
            )
        }
    }



    /**
     * Parse the [AuthResponse] and detect respond success or not. if success, return [AuthorizationData];
     * otherwise build an [Error] from the error fields of the response.
     */
    internal fun validateAuthResponse(authResponse: AuthResponse): Result<AuthorizationData, Error> {

        // The return inside let exits validateAuthResponse itself, not just the lambda.
        authResponse.let {
            val accessToken = it.accessToken
            val tokenType = it.tokenType
            // Both fields must be non-null and non-empty; for example, accessToken "abc" with
            // tokenType "" falls through to Failure.
            if (accessToken.isNullOrEmpty().not() && tokenType.isNullOrEmpty().not()) {
                // The requireNotNull calls cannot throw here because the check above already
                // rejected null.
                return Success(AuthorizationData(accessToken = requireNotNull(it.accessToken), tokenExpiresInSeconds = it.tokenExpiresInSeconds, tokenType = requireNotNull(it.tokenType), scope = it.scope))
            }
        }

        // Reached when either token field is missing or empty; absent error fields appear as
        // "null" in the message.
        return Failure(Error(0x20101, "error: ${authResponse.error}, desc: ${authResponse.errorDescription}"))
    }

}
