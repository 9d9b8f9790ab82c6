package com.ixletor.vstb7.http.internal

import com.squareup.moshi.Moshi

/**
 * Shared helpers of the OkHttp adapters: the one [Moshi] instance that (de)serializes request and
 * response bodies, and range checks.
 */
internal object Util {
    private val sharedMoshi: Moshi by lazy { Moshi.Builder().build() }

    fun getMoshi(): Moshi = sharedMoshi

    fun checkOffsetAndCount(arrayLength: Long, offset: Long, count: Long) {
        if (offset or count < 0L || offset > arrayLength || arrayLength - offset < count) {
            throw ArrayIndexOutOfBoundsException()
        }
    }
}
