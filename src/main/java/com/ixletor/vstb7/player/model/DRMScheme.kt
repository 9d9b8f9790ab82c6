package com.ixletor.vstb7.player.model

/**
 * Type of DRM Scheme for the asset
 */
enum class DRMScheme {
    /** No DRM corresponding to this asset */
    NONE,
    /** Asset is Widevine encrypted */
    WIDEVINE,
    /** Asset is Play Ready encrypted */
    PLAYREADY,
    /** Asset is Clear Key encrypted */
    CLEARKEY
}
