package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error

/**
 * The token is delivered asynchronously through the callback, not returned.
 */
public interface UserAuthorizationDelegate {
    /**
     * Called to request a user access token. Once this is called it is expected
     * that the callback is called with the user access token.
     */
    public fun fetchUserAuthorizationToken(callback: Callback<UserAuthorizationData, Error>)
}
