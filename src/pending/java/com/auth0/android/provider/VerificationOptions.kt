/*
 * Carries what IdTokenVerifier expects. Issuer, audience and signature verifier are set once at
 * construction; the optional fields default to null, which skips their check or override.
 */
package com.auth0.android.provider

import java.util.Date

internal class VerificationOptions {

    val issuer: String
    val audience: String
    var organization: String? = null
    var nonce: String? = null
    var maxAge: Int? = null
    var leeway: Int? = null
    var clock: Date? = null
    val signatureVerifier: SignatureVerifier?

    constructor(issuer: String, audience: String, signatureVerifier: SignatureVerifier?) {
        this.issuer = issuer
        this.audience = audience
        this.signatureVerifier = signatureVerifier
    }
}
