/*
 * Gathers six OAuth 2.0 error strings as constants and names them in a string annotation, so lint
 * flags a marked String that holds any other literal.
 */
package com.ixletor.vstb7.platform.oauth2.internal

import androidx.annotation.StringDef

/**
 * The OAuth 2.0 error codes (RFC 6749, section 5.2) that a token endpoint puts in a failure response's
 * "error" field.
 */
@StringDef(
    AuthorizationFailureType.INVALID_REQUEST,
    AuthorizationFailureType.INVALID_CLIENT,
    AuthorizationFailureType.INVALID_GRANT,
    AuthorizationFailureType.UNAUTHORIZED_CLIENT,
    AuthorizationFailureType.UNSUPPORTED_GRANT_TYPE,
    AuthorizationFailureType.INVALID_SCOPE
)
/**
 * With SOURCE retention the check runs only at build time; nothing of it is kept at run time.
 */
@Retention(AnnotationRetention.SOURCE)
internal annotation class AuthorizationFailureType {
    companion object {
        const val INVALID_REQUEST = "invalid_request"
        const val INVALID_CLIENT = "invalid_client"
        const val INVALID_GRANT = "invalid_grant"
        const val UNAUTHORIZED_CLIENT = "unauthorized_client"
        const val UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type"
        const val INVALID_SCOPE = "invalid_scope"
    }
}
