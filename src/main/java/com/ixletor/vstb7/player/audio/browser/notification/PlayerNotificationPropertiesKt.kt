@file:JvmName("PlayerNotificationPropertiesKt")

package com.ixletor.vstb7.player.audio.browser.notification

import android.os.Build
import android.os.Parcel

/**
 * API Level >= 29 has native method for reading boolean values. For below API Levels,
 * boolean values are read/written as strings: "true"/"false".
 */
internal fun Parcel.maybeReadBooleanAsString() =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) this.readBoolean() else this.readString().toBoolean()

/**
 * substituteValue is written only below API 29. Callers pass value.toString() so the reader's
 * toBoolean() recovers the same value.
 */
internal fun Parcel.maybeWriteBooleanAsString(value: Boolean, substituteValue: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        this.writeBoolean(value)
    } else {
        // On read, a null or unrecognised string becomes false.
        this.writeString(substituteValue)
    }
}
