/*
 * Holds the application details of a request, with the content information nested inside and every
 * field required.
 */
package com.ixletor.model

data class APSApplicationInfoPayload(
    val id: String,
    val name: String,
    val domain: String,
    val bundle: String,
    val storeURL: String,
    val content: APSContentInfoPayload,
    val inventoryPartnerDomain: String
)
