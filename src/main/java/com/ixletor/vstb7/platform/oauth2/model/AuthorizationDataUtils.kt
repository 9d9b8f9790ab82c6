/*
 * Treats AuthorizationData as empty when it equals EMPTY or either token field is empty.
 */
@file:JvmName("AuthorizationDataUtils")

package com.ixletor.vstb7.platform.oauth2.model

fun AuthorizationData.isEmpty(): Boolean = this == AuthorizationData.EMPTY || accessToken.isEmpty() || tokenType.isEmpty()
