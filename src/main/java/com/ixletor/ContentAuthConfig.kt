/*
 * Holds content authorization endpoint URLs and a platform client; the license-refresh and SSO
 * URLs are nullable.
 */
package com.ixletor

import com.ixletor.vstb7.platform.PlatformClient

class ContentAuthConfig(
    val clientRegistrationEndpointURL: String,
    val contentAuthEndpointURL: String,
    val platformClient:PlatformClient,
    val licenseRefreshEndpointURL: String?,
    val syndicationSSOEndPointURL: String?
)
