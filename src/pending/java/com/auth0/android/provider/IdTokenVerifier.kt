/*
 * Validates a decoded ID token. verify runs the checks in a fixed order and stops at the first
 * failure by throwing a specific exception; it returns normally only when every check passes. The
 * signature is checked first, and only for RS256. Then come issuer, subject and audience, expiry
 * and issued-at. The nonce, organization and max-age checks are skipped when their option is null,
 * and the authorized-party check runs only for tokens with more than one audience. The current
 * time and the leeway are resolved once in verify and shared by the expiry and max-age checks.
 */
package com.auth0.android.provider

import com.auth0.android.request.internal.Jwt
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ya.AudienceListEmptyException
import ya.InvalidAudienceException
import ya.InvalidAzpException
import ya.InvalidIssuerException
import ya.InvalidNonceException
import ya.InvalidOrganizationIdException
import ya.InvalidOrganizationNameException
import ya.MaxAgeException
import ya.MissingAudienceException
import ya.MissingAuthTimeException
import ya.MissingAzpException
import ya.MissingExpirationException
import ya.MissingIssuedAtException
import ya.MissingIssuerException
import ya.MissingNonceException
import ya.MissingOrganizationIdException
import ya.MissingOrganizationNameException
import ya.MissingSignatureVerifierException
import ya.TokenExpiredException

/**
 * Checks the signature (when requested) and the claims of an ID token
 * against the expected values in [VerificationOptions].
 */
internal class IdTokenVerifier {
    fun verify(idToken: Jwt, verifyOptions: VerificationOptions, isRS256: Boolean) {
        if (isRS256) {
            // Only RS256 tokens get a signature check; with no verifier set, the Elvis branch
            // throws MissingSignatureVerifierException instead of skipping the check.
            verifyOptions.signatureVerifier?.verify(idToken)
                ?: run { throw MissingSignatureVerifierException() }
        }
        val audiences = verifyPresenceOfClaimsAndGetAudienceList(idToken, verifyOptions)
        // A clock value in the options replaces the current time, so verification can run against
        // a chosen instant.
        val now = verifyOptions.clock ?: Calendar.getInstance().time
        val leeway: Int = verifyOptions.leeway ?: DEFAULT_EXPIRY_LEEWAY_IN_SECONDS
        verifyExpirationTime(idToken, now, leeway)
        verifyPresenceAndValueOfClaims(idToken)


        verifyNonceIfNeeded(idToken, verifyOptions)

        verifyOrganizationIfNeeded(idToken, verifyOptions)

        // The authorized party is checked only when the token names several audiences; a
        // single-audience token skips this step.
        if (audiences.size > 1) {
            verifyIfAzpValueIsExpected(idToken, verifyOptions)
        }

        verifyMaxAgeIfNeeded(idToken, verifyOptions, now, leeway)
    }

    /**
     * Requires a non-empty issuer equal to the expected one and a non-empty subject. The audience
     * list must be non-empty and contain the expected audience. The list is returned so verify can
     * decide whether to run the azp check.
     */
    private fun verifyPresenceOfClaimsAndGetAudienceList(
        idToken: Jwt,
        verifyOptions: VerificationOptions
    ): List<String> {
        val issuer = idToken.issuer
        if (issuer.isNullOrEmpty()) {
            throw MissingIssuerException()
        }
        if (issuer != verifyOptions.issuer) {
            throw InvalidIssuerException(verifyOptions.issuer, idToken.issuer)
        }
        val subject = idToken.subject
        if (subject.isNullOrEmpty()) {
            throw MissingAudienceException()
        }
        val audiences = idToken.audience
        if (audiences.isEmpty()) {
            throw AudienceListEmptyException()
        }
        if (!audiences.contains(verifyOptions.audience)) {
            throw InvalidAudienceException(
                verifyOptions.audience,
                idToken.audience
            )
        }
        return audiences
    }

    private fun verifyPresenceAndValueOfClaims(idToken: Jwt) {
        if (idToken.issuedAt == null) {
            throw MissingIssuedAtException()
        }
    }

    private fun verifyExpirationTime(idToken: Jwt, now: Date, leeway: Int) {
        val expirationDate = idToken.expiresAt ?: throw MissingExpirationException()
        val expirationWithLeeway: Date = getLeewayDateForExpiryVerification(expirationDate, leeway)

        // The token is accepted up to expiry plus leeway. With expiry 10:00:00 and leeway 60 it
        // passes at 10:01:00 and fails at 10:01:01, because after is strict.
        if (now.after(expirationWithLeeway)) {
            throw TokenExpiredException(
                getSecondsFromDate(now),
                getSecondsFromDate(
                    expirationWithLeeway
                )
            )
        }
    }

    /**
     * Runs only when a nonce was expected; the token must then carry that exact nonce.
     */
    private fun verifyNonceIfNeeded(idToken: Jwt, verifyOptions: VerificationOptions) {
        if (verifyOptions.nonce == null) {
            return
        }

        val nonce = idToken.nonce
        if (nonce.isNullOrEmpty()) {
            throw MissingNonceException()
        }
        if (verifyOptions.nonce != nonce) {
            throw InvalidNonceException(verifyOptions.nonce, nonce)
        }
    }

    private fun verifyOrganizationIfNeeded(idToken: Jwt, verifyOptions: VerificationOptions) {
        if (verifyOptions.organization == null) {
            return
        }

        // An expected value starting with org_ is compared exactly with the token's organization
        // id. Any other value is treated as an organization name and lowercased in the root locale
        // before the comparison.
        if (verifyOptions.organization!!.startsWith("org_")) {
            val orgId = idToken.organizationId
            if (orgId.isNullOrEmpty()) {
                throw MissingOrganizationIdException()
            }
            if (verifyOptions.organization != orgId) {
                throw InvalidOrganizationIdException(
                    verifyOptions.organization,
                    orgId
                )
            }
        } else {
            val orgName = idToken.organizationName
            if (orgName.isNullOrEmpty()) {
                throw MissingOrganizationNameException()
            }
            if (verifyOptions.organization!!.lowercase(Locale.ROOT) != orgName) {
                throw InvalidOrganizationNameException(
                    verifyOptions.organization,
                    orgName
                )
            }
        }
    }

    private fun verifyIfAzpValueIsExpected(idToken: Jwt, verifyOptions: VerificationOptions) {
        val azp = idToken.authorizedParty
        if (azp.isNullOrEmpty()) {
            throw MissingAzpException()
        }
        // The authorized party must equal the audience given in the options.
        if (verifyOptions.audience != azp) {
            throw InvalidAzpException(verifyOptions.audience, azp)
        }
    }

    private fun verifyMaxAgeIfNeeded(
        idToken: Jwt,
        verifyOptions: VerificationOptions,
        now: Date,
        leeway: Int
    ) {
        if (verifyOptions.maxAge == null) {
            return
        }

        val authTimeDate = idToken.authenticationTime ?: throw MissingAuthTimeException()
        // The deadline is auth time plus maxAge plus leeway, all in seconds. With maxAge 3600 and
        // leeway 60, an authentication at 10:00:00 stays valid until 11:01:00.
        val authTimeWithLeeway = getLeewayDateForAuthTimeVerification(
            authTimeDate,
            verifyOptions.maxAge!!,
            leeway
        )

        if (now.after(authTimeWithLeeway)) {
            throw MaxAgeException(
                getSecondsFromDate(now),
                getSecondsFromDate(
                    authTimeWithLeeway
                )
            )
        }
    }

    private fun getLeewayDateForAuthTimeVerification(
        authTime: Date,
        maxAge: Int,
        leeway: Int
    ): Date {
        val authTimeDate = Calendar.getInstance()
        authTimeDate.time = authTime
        authTimeDate.add(Calendar.SECOND, maxAge)
        authTimeDate.add(Calendar.SECOND, leeway)
        return authTimeDate.time
    }

    private fun getLeewayDateForExpiryVerification(expiresAt: Date, leeway: Int): Date {
        val expiryDate = Calendar.getInstance()
        expiryDate.time = expiresAt
        expiryDate.add(Calendar.SECOND, leeway)
        return expiryDate.time
    }

    /**
     * Integer division drops the milliseconds, so 1,999 ms becomes 1 second; the exceptions
     * receive whole seconds.
     */
    private fun getSecondsFromDate(date: Date): Long {
        return date.time / 1000
    }

    companion object {
        /**
         * Used when the options give no leeway, for both the expiry and max-age deadlines.
         */
        private const val DEFAULT_EXPIRY_LEEWAY_IN_SECONDS = 60
    }
}
