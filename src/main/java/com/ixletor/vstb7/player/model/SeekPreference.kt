package com.ixletor.vstb7.player.model

/**
 * Seek position preference that drives the accuracy in the seek position when initiated. Use [EXACT] enum
 * value to support seek operation with the accurate seek position and [CLOSEST_SYNC] enum value to support
 * the nearest sync position (MP4 video I Frame position).
 */
enum class SeekPreference {
    /** Preference to seek to the accurate position for super slow motion, freeze frame, etc.*/
    EXACT,
    /** Preference to seek to the nearest sync position i.e MP4 I Frame position which is relatively faster than the accurate position seek operation */
    CLOSEST_SYNC
}
