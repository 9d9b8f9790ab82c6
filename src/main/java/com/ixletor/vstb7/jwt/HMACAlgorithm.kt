/*
 * HS256 algorithm that signs with HmacSHA256 under the secret bytes given at construction.
 */
package com.ixletor.vstb7.jwt

class HMACAlgorithm(private val secretBytes: ByteArray) : Algorithm(JWT_ALGORITHM_HMAC_SHA256, ALGORITHM_HMAC_SHA256){
    override fun sign(headerBytes: ByteArray, payloadBytes: ByteArray) = createSignatureFor(secretBytes, headerBytes, payloadBytes)
}
