package com.ixletor.vstb7.util

import java.nio.charset.Charset

/**
 * Convenience method to return the Base64 encoded string for a given string
 */
fun String.toBase64(charset: Charset = Charsets.UTF_8): String =
    _Base64.encodeBase64(this.toByteArray(charset))

/**
 * Convenience method to return the Base64 encoded string for a given ByteArray
 */
fun ByteArray.toBase64(): String = _Base64.encodeBase64(this)

/**
 * Convenience method to return the decode Base64 encoded string to ByteArray for a given string
 */
fun String.decodeBase64() = _Base64.decodeBase64ToArray(this)

/** Flag for [encodeBase64]: the URL- and file-name-safe alphabet (RFC 4648 section 5). */
const val BASE64_URL_SAFE = 8

/**
 * Returns the Base64 encoding of this ByteArray, with the URL-safe alphabet when [flags] has
 * [BASE64_URL_SAFE], and without '=' padding when [omitPadding] is true.
 */
fun ByteArray.encodeBase64(flags: Int = 0, omitPadding: Boolean = false): String =
    _Base64.encodeBase64(this, flags, omitPadding)

internal object _Base64 {
    fun encodeBase64(bytes: ByteArray, flags: Int = 0, omitPadding: Boolean = false): String {
        var encoder = if (flags and BASE64_URL_SAFE != 0) java.util.Base64.getUrlEncoder() else java.util.Base64.getEncoder()
        if (omitPadding) encoder = encoder.withoutPadding()
        return encoder.encodeToString(bytes)
    }

    fun decodeBase64ToArray(encoded: String): ByteArray = java.util.Base64.getDecoder().decode(encoded)
}
