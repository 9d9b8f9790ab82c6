/*
 * Models JWT signing algorithms, each pairing the header name with a JCA name, and signs encoded
 * header and payload bytes; NONE yields an empty signature.
 */
package com.ixletor.vstb7.jwt

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

sealed class Algorithm(val name: String, val description: String) {
    abstract fun sign(headerBytes: ByteArray, payloadBytes: ByteArray): ByteArray

    object NONE : Algorithm("none", "NONE") {
        override fun sign(headerBytes: ByteArray, payloadBytes: ByteArray) = ByteArray(0)
    }
}

internal fun Algorithm.createSignatureFor(
    secretBytes: ByteArray,
    headerBytes: ByteArray,
    payloadBytes: ByteArray
): ByteArray {
    // The JCA name, such as HmacSHA256, names both the Mac and its key, and the MAC covers the
    // header, a dot, then the payload.
    val mac = Mac.getInstance(description).apply { init(SecretKeySpec(secretBytes, description)) }
    mac.update(headerBytes)
    mac.update(JWT_PART_SEPARATOR)
    return mac.doFinal(payloadBytes)
}

internal const val ALGORITHM_HMAC_SHA256 = "HmacSHA256"
internal const val JWT_ALGORITHM_HMAC_SHA256 = "HS256"

private const val JWT_PART_SEPARATOR : Byte = '.'.toByte()
