/*
 * Holds the key names and fixed values that SessionConfigurationRequestCreator.asRequestBody puts
 * into the session configuration body.
 */
@file:JvmName("SessionConfigurationRequestCreatorKt")

package com.ixletor.vstb7.player.ad.mediatailor.internal

/**
 * Valid values to include in session configuration body required to create the mediaTailor session.
 */
internal const val REQUEST_PARAM_ADS_PARAMS = "adsParams"
internal const val REQUEST_PARAM_PLAYER_PARAMS = "playerParams"
internal const val REQUEST_PARAM_AVAIL_SUPPRESSION = "availSuppression"
internal const val REQUEST_PARAM_OVERLAY_AVAILS = "overlayAvails"
/**
 * Not a top-level key: a non-empty pal nonce is added under it inside the player params map.
 */
internal const val REQUEST_PARAM_PAL_NONCE = "givn"
internal const val REQUEST_PARAM_MANIFEST_PARAMS = "manifestParams"

internal const val REQUEST_PARAM_AD_SIGNALING = "adSignaling"
internal const val REQUEST_PARAM_REPORTING_MODE = "reportingMode"

internal const val KEY_ENABLED = "enabled"
/**
 * Sent as the string "true", not a boolean, giving adSignaling the value {"enabled": "true"}.
 */
internal const val VALUE_TRUE = "true"
