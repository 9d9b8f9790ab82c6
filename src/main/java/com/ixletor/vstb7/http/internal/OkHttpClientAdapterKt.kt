/*
 * Maps each library log level one-to-one onto OkHttp's logging interceptor level of the same name;
 * the exhaustive when needs a branch for each level.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.HttpLogLevel
import okhttp3.logging.HttpLoggingInterceptor

internal fun HttpLogLevel.toLoggingInterceptorLogLevel(): HttpLoggingInterceptor.Level {
    return when(this) {
        HttpLogLevel.NONE -> HttpLoggingInterceptor.Level.NONE
        HttpLogLevel.BASIC -> HttpLoggingInterceptor.Level.BASIC
        HttpLogLevel.HEADERS -> HttpLoggingInterceptor.Level.HEADERS
        HttpLogLevel.BODY -> HttpLoggingInterceptor.Level.BODY
    }
}
