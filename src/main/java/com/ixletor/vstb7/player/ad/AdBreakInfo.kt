/*
 * Holds one ad break's identifier, timing values and counts. It can be passed between Android
 * components as a Parcel, and read from or written to JSON through the generated Moshi adapter.
 * The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.ixletor.vstb7.player.ad

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

/**
 * When a value is omitted, the timing fields default to -1.0 and adBreakIndex defaults to
 * Int.MIN_VALUE.
 */
@JsonClass(generateAdapter = true)
data class AdBreakInfo(
    val adBreakID: String,
    val contentTimePosition: AdContentTimePosition,
    val adSequencePosition: Int,
    val adBreakStartTimeOffsetMs: Double = -1.0,
    val remainingTimeMs: Double = -1.0,
    val durationMs: Double = -1.0,
    val totalAds: Int,
    val adBreakIndex: Int = Int.MIN_VALUE
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them. A null adBreakID or
     * contentTimePosition read from the parcel throws NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readParcelable(AdContentTimePosition::class.java.classLoader)!!,
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(adBreakID)
        parcel.writeParcelable(contentTimePosition, flags)
        parcel.writeInt(adSequencePosition)
        parcel.writeDouble(adBreakStartTimeOffsetMs)
        parcel.writeDouble(remainingTimeMs)
        parcel.writeDouble(durationMs)
        parcel.writeInt(totalAds)
        parcel.writeInt(adBreakIndex)
    }

    /**
     * Named CREATOR so the Android framework finds it when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<AdBreakInfo> {
        override fun createFromParcel(parcel: Parcel): AdBreakInfo {
            return AdBreakInfo(parcel)
        }

        override fun newArray(size: Int): Array<AdBreakInfo?> {
            return arrayOfNulls(size)
        }
    }
}
