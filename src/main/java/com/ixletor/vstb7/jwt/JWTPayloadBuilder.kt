package com.ixletor.vstb7.jwt

/**
 * Times are given in milliseconds and stored as whole seconds, truncated: 1_700_000_123_999
 * becomes 1_700_000_123.
 */
class JWTPayloadBuilder {
    private val payloadJSON: MutableMap<String, Any> = mutableMapOf()

    /**
     * This stands for audience, the recipient of the JWT.
     */
    fun aud(audience: String) { payloadJSON.put("aud", audience) }

    /**
     * Shares the map with the named claims, so whichever call comes last for a key wins, e.g.
     * customClaim("exp", x) after exp().
     */
    fun customClaim(claimKey: String, claimValue: Any) { payloadJSON.put(claimKey, claimValue) }

    /**
     * This stands for expiration time in seconds. Expressed in unix epoch time.
     * The given time is in milliseconds and is stored in seconds.
     */
    fun exp(expiryEpochTime: Long) { payloadJSON.put("exp", expiryEpochTime/1000) }

    internal fun get(): String = JWTMapJsonAdapter().toJson(payloadJSON)

    /**
     * This stands for issued at and expressed in Unix epoch time.
     * The given time is in milliseconds and is stored in seconds.
     */
    fun iat(issueAtEpochTime: Long) { payloadJSON.put("iat", issueAtEpochTime/1000) }

    /**
     * This stands for issuer, a String value identifying the issuer of the JWT.
     */
    fun iss(issuer : String) { payloadJSON.put("iss", issuer) }

    /**
     * This stands for JWT ID and assigns a unique identifier for the JWT.
     */
    fun jti(jwtID : String) { payloadJSON.put("jti", jwtID) }

    /**
     * This stands for not before and expressed in Unix epoch time.
     * The given time is in milliseconds and is stored in seconds.
     */
    fun nbf(notBeforeEpochTime: Long) { payloadJSON.put("nbf", notBeforeEpochTime/1000) }

    /**
     * This stands for subject, the entity the JWT is about.
     */
    fun sub(subject: String) { payloadJSON.put("sub", subject) }
}
