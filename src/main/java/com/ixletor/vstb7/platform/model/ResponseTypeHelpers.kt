package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Returns a type based on [MultiDataResponse] and [T] for Moshi.
 */
internal inline fun <reified T> multiValueResponseType(): Type = Types.newParameterizedType(MultiDataResponse::class.java, T::class.java)

/**
 * Returns a type based on [SingleDataResponse] and [T] for Moshi.
 */
internal inline fun <reified T> singleValueResponseType(): Type = Types.newParameterizedType(SingleDataResponse::class.java, T::class.java)
