package com.ixletor.vstb7.jwt

class JWTHeaderBuilder {
    /**
     * Insertion-ordered map, so JSON field order follows call order and defaults added by
     * JWTBuilder come last. Setting a key again overwrites it.
     */
    private val headerJSON: MutableMap<String, Any> = mutableMapOf()

    // Mandatory Headers

    /**
     * Value of 1st parameter is equal to method name used for JWS or JWE operation. Mandatory
     */
    fun alg(algorithm: String) { headerJSON.put(HeaderAttribute.ALGORITHM, algorithm) }


    // Optional Headers

    /**
     * Used by JWE to declare the media type of full object to uniquely identify MIME type
     */
    fun cty(contentType: String) { headerJSON.put(HeaderAttribute.CONTENT_TYPE, contentType) }

    internal fun has(key: String) = headerJSON.contains(key)

    fun kid(keyID: String) { headerJSON.put(HeaderAttribute.KEY_ID, keyID) }
    /**
     * value of 'typ' attribute is the Media Type of object
     */
    fun typ(type: String) { headerJSON.put(HeaderAttribute.TYPE, type) }

    /**
     * Serialises again on every call, so later changes show up.
     */
    internal fun get(): String = JWTMapJsonAdapter().toJson(headerJSON)

}
