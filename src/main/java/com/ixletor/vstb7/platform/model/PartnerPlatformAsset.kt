package com.ixletor.vstb7.platform.model

/**
 * The identifying fields of PlatformAsset, with no defaults and no JSON mapping.
 */
data class PartnerPlatformAsset(
    // content ID of the asset
    val mediaID: String,

    // the type of media asset being played
    val consumptionType: ConsumptionType,

    // catalog of the asset
    val catalogType: String,
)
