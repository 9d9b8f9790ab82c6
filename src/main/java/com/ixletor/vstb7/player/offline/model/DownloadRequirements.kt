package com.ixletor.vstb7.player.offline.model

/**
 * Conditions that must be met for downloads to proceed.
 */
enum class DownloadRequirements {
    /** Any network connection. */
    NETWORK,
    /** An unmetered network connection. */
    NETWORK_UNMETERED,
    /** The device is idle. */
    DEVICE_IDLE,
    /** The device is charging. */
    DEVICE_CHARGING,
    /** The device storage is not low. */
    DEVICE_STORAGE_NOT_LOW
}
