/*
 * Holds a video width and height, both zero by default, and writes them to or rebuilds them from
 * an Android Parcel.
 */
package com.ixletor.vstb7.player.info.playback

import android.os.Parcel
import android.os.Parcelable

/**
 * Class used to store a video resolution.
 */
data class VideoResolution(val width: Int = 0, val height:Int = 0)
    : Parcelable {
    /**
     * Reads width then height, the same order writeToParcel writes them, so changing either side
     * alone would swap the dimensions.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this object by the CREATOR name to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<VideoResolution> {
        override fun createFromParcel(parcel: Parcel): VideoResolution {
            return VideoResolution(parcel)
        }

        override fun newArray(size: Int): Array<VideoResolution?> {
            return arrayOfNulls(size)
        }
    }

}
