package com.ixletor.vstb7.player.info.playback

import android.os.Parcel
import android.os.Parcelable

/**
 * The media buffered ahead of the playback position: it starts at [startTime] and spans [duration],
 * both in milliseconds.
 */
data class BufferedRange(val startTime: Long = 0L, val duration: Long = 0L) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readLong())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(startTime)
        parcel.writeLong(duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BufferedRange> {
        override fun createFromParcel(parcel: Parcel): BufferedRange {
            return BufferedRange(parcel)
        }

        override fun newArray(size: Int): Array<BufferedRange?> {
            return arrayOfNulls(size)
        }
    }
}
