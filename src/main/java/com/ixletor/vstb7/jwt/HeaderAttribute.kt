package com.ixletor.vstb7.jwt

/**
 * Keys that JWTHeaderBuilder writes and checks with has().
 */
object HeaderAttribute {
    // Mandatory attributes
    /**
     * Value of 1st parameter is equal to method name used for JWS or JWE operation. Mandatory
     */
    const val ALGORITHM = "alg"

    // Optional attributes
    /**
     * Used by JWE to declare the media type of full object to uniquely identify MIME type
     */
    const val CONTENT_TYPE = "cty"
    /**
     * Stores Hint in key to identify key used to secure JWT
     */
    const val KEY_ID = "kid"
    /**
     * value of 'typ' attribute is the Media Type of object
     */
    const val TYPE = "typ"
}
