package com.ixletor.vstb7.platform.oauth2

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData

/**
 * The Service for authenticating against the platform service.
 */
interface OAuthService {

    /**
     * Authorizes a client against the platform server using the given credentials.
     *
     * @param clientID the identification for the client to be authorized against the platform server.
     * @param clientSecret the secret key value corresponding to [clientID] to authenticate the client
     * against the platform.
     * @param callback a [Callback] interface for receiving the [AuthorizationData] object
     * that encapsulates all the data necessary to access authorized tokens or the [Error]
     * object that encapsulates an error that occurred during the authorization process.
     */
    fun authorize(
        clientID: String,
        clientSecret: String,
        callback: Callback<AuthorizationData, Error>
    ): Call<*, *>

    /**
     * Authorizes a client against the platform server using the given credentials.
     *
     * @param clientID the identification for the client to be authorized against the platform server.
     * @param clientSecret the secret key value corresponding to [clientID] to authenticate the client
     * against the platform.
     * @return the [AuthorizationData] object that encapsulates all the data necessary to access
     * authorized tokens or the [Error] object that encapsulates an error that occurred during the
     * authorization process.
     */
    suspend fun authorize(
        clientID: String,
        clientSecret: String
    ): com.ixletor.vstb7.async.Result<AuthorizationData, Error>
}
