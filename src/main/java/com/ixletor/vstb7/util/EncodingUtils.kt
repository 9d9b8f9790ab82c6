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
