/*
 * Builds a compact JWS: the header and payload JSON are UTF-8 and Base64URL encoded, the signature
 * is computed over those encoded texts, and the three parts are joined with dots; create
 * configures a JWTBuilder to make one.
 */
package com.ixletor.vstb7.jwt

import com.ixletor.vstb7.util.BASE64_URL_SAFE
import com.ixletor.vstb7.util.encodeBase64

class JWTCreator(private val algorithm : Algorithm,
                 private val headerJson: String,
                 private val payloadJson: String) {

    private fun jwe(): String {
        throw NotImplementedError()
    }

    fun jws(): String {
        val header = headerJson.toByteArray(Charsets.UTF_8).encodeBase64(BASE64_URL_SAFE, true)
        val payload = payloadJson.toByteArray(Charsets.UTF_8).encodeBase64(BASE64_URL_SAFE, true)
        val signature = algorithm.sign(header.toByteArray(Charsets.UTF_8), payload.toByteArray(Charsets.UTF_8)).encodeBase64(BASE64_URL_SAFE, true)
        return "$header.$payload.$signature"
    }

    companion object {
        @JvmStatic
        fun create(jwtBuilderConfig: JWTBuilder.() -> Unit) : JWTCreator {
            // get(true) skips the default typ header, so typ appears only if the block sets it.
            return with(JWTBuilder()) {
                jwtBuilderConfig(this)
                get(true)
            }
        }
    }
}
