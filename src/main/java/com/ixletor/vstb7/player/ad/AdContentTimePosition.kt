/*
 * Marks where an ad sits relative to content, and is written to a parcel as its ordinal.
 */
package com.ixletor.vstb7.player.ad

import android.os.Parcel
import android.os.Parcelable

enum class AdContentTimePosition: Parcelable {
    PREROLL,
    MIDROLL,
    POSTROLL,
    UNKNOWN;

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AdContentTimePosition> {
        override fun createFromParcel(parcel: Parcel): AdContentTimePosition {
            // Indexes values() by the ordinal written in writeToParcel, so the result depends on
            // the constant order; an int outside 0..3 throws ArrayIndexOutOfBoundsException.
            return AdContentTimePosition.values()[parcel.readInt()]
        }

        override fun newArray(size: Int): Array<AdContentTimePosition?> {
            return arrayOfNulls(size)
        }
    }
}
