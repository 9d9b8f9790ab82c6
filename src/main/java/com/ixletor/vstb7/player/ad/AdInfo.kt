package com.ixletor.vstb7.player.ad

import android.os.Parcel
import android.os.Parcelable

/**
 * Provides additional information of the playing Ad.
 */
data class AdInfo(
        /** Unique Ad instance ID for a particular playback */
        val adID: String,
        /** Sequence position of the Ad within the Ad break */
        val sequence: Int,
        /** Start time of the Ad in milliseconds */
        val adStartTimeOffsetMs: Double = TIME_VALUE_UNKNOWN, // in ms, -1 if unknown
        /** Duration of the Ad in milliseconds */
        val durationMs: Double = TIME_VALUE_UNKNOWN, // in ms, -1 if unknown
        /** Remaining time of the Ad in milliseconds */
        val remainingTimeMs: Double = TIME_VALUE_UNKNOWN, // in ms, -1 if unknown
        /** Whether the AD is skippable; true - skippable, false - otherwise */
        val isSkippable: Boolean = false,
        /** Offset in ms where a skippable Ad should start. */
        val skipOffsetMs: Double? = TIME_VALUE_UNKNOWN, // -1 if unknown
        /** Filler Ad is an Ad that can be played when the requested Ad is unavailable. True: filler Ad, False: otherwise */
        val isFiller: Boolean = false,
        /** Information of the Ad break containing the Ad */
        val adBreakInfo: AdBreakInfo? = null,
        /** VAST properties of the Ad */
        val adVastProperties: AdVASTProperties? = null): Parcelable {

    /**
     * Fields must be read in exactly the order writeToParcel writes them, because a Parcel has no
     * field names. adVastProperties is never written, so an AdInfo rebuilt from a Parcel always
     * has null adVastProperties.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readByte() != 0.toByte(),
            parcel.readValue(Double::class.java.classLoader) as? Double,
            parcel.readByte() != 0.toByte(),
            parcel.readParcelable<AdBreakInfo>(AdBreakInfo::class.java.classLoader),
            null) {
    }

    /**
     * Any change to this write order, or any added field, must be made in the Parcel constructor
     * at the same position. Otherwise every later field is read from the wrong bytes.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(adID)
        parcel.writeInt(sequence)
        parcel.writeDouble(adStartTimeOffsetMs)
        parcel.writeDouble(durationMs)
        parcel.writeDouble(remainingTimeMs)
        // Booleans are stored as one byte, 1 or 0. The constructor treats any non-zero byte as
        // true.
        parcel.writeByte(if (isSkippable) 1 else 0)
        // writeValue stores a type tag with the value, so a null skipOffsetMs comes back as null.
        // It does not turn into TIME_VALUE_UNKNOWN.
        parcel.writeValue(skipOffsetMs)
        parcel.writeByte(if (isFiller) 1 else 0)
        parcel.writeParcelable(adBreakInfo, flags)
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<AdInfo> {
        override fun createFromParcel(parcel: Parcel): AdInfo {
            return AdInfo(parcel)
        }

        override fun newArray(size: Int): Array<AdInfo?> {
            return arrayOfNulls(size)
        }
    }
}
