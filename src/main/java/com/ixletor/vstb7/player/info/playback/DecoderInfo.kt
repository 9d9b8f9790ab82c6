package com.ixletor.vstb7.player.info.playback

import android.os.Parcel
import android.os.Parcelable

/**
 * The decoder in use for a track: its name and whether it is a software or a hardware codec.
 */
data class DecoderInfo(val codecName: String, val codecType: CodecType) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "UNKNOWN",
            CodecType.valueOf(parcel.readString() ?: CodecType.UNKNOWN.name))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(codecName)
        parcel.writeString(codecType.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DecoderInfo> {
        override fun createFromParcel(parcel: Parcel): DecoderInfo {
            return DecoderInfo(parcel)
        }

        override fun newArray(size: Int): Array<DecoderInfo?> {
            return arrayOfNulls(size)
        }
    }
}
