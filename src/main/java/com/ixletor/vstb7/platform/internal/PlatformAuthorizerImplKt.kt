/*
 * Holds shared authorization settings: a retry cap, a failure wait with its backoff multiplier,
 * and an access-token expiry guard. It also holds two JSON adapters, one for AuthorizationData and
 * one for UserAuthorizationData, both built once from a single Moshi instance created here.
 */
@file:JvmName("PlatformAuthorizerImplKt")

package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import com.squareup.moshi.Moshi

/**
 * Maximum retry attempts
 */
internal const val MAX_RETRY_ATTEMPTS = 3

private const val AUTH_REFRESH_WAIT_ON_FAILURE_MS = 100L

private const val BACKOFF_MULTIPLIER = 2L

private val platformAuthMoshi: Moshi = Moshi.Builder()
  .build()

/**
 * AuthorizationData adapter
 */
internal val authDataAdapter = platformAuthMoshi.adapter(AuthorizationData::class.java)

/**
 * UserAuthorizationData adapter
 */
internal val userAuthDataAdapter = platformAuthMoshi.adapter(UserAuthorizationData::class.java)

/**
 * Guard on the access token expiry
 */
private const val ACCESS_TOKEN_EXPIRY_GUARD: Float = 5F
