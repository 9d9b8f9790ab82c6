/*
 * Holds the form keys and fixed values that AuthRequest pairs up into its request body.
 */
package com.ixletor.vstb7.platform.oauth2.internal

/**
 * OAuth form keys.
 */
internal const val FORM_KEY_AUDIENCE = "audience"

internal const val FORM_KEY_GRANT_TYPE = "grant_type"

internal const val FORM_KEY_CLIENT_ID = "client_id"

internal const val FORM_KEY_CLIENT_SECRET = "client_secret"

internal const val FORM_KEY_SCOPE = "scope"

/**
 * OAuth form values.
 */
internal const val FORM_VALUE_AUDIENCE = "edge-service"

internal const val FORM_VALUE_GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials"

/**
 * Sends two space-separated scopes in a single field.
 */
internal const val FORM_VALUE_SCOPE = "offline openid"
