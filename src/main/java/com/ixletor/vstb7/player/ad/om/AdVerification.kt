package com.ixletor.vstb7.player.ad.om

/**
 * @property verificationResources a list of [VerificationResource] for this verification
 * @property verificationParameters opaque string that was provided by the JS vendor
 * @property vendorKey unique identifier for JS vendor
 */
data class AdVerification(
    val verificationResources: List<VerificationResource>,
    val verificationParameters: String? = null,
    val vendorKey: String? = null
)
