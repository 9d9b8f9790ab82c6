package com.ixletor.vstb7.player.info.playback

import android.os.Parcel
import android.os.Parcelable

/**
 * Class use to store the timings related to the start of a stream.
 */
data class StreamStartUpTimeData(
    /**
     * Time in Ms when the SSAI stream URL has been fetched
     */
    val ssaiStreamUrlFetchTimeMs: Long = 0L,

    /**
     * Time in Ms to load the DRM or PlayReady FairPlay license
     */
    val licenseLoadTimeMs: Long = 0L,

    /**
     * Time in Ms to fetch the prerol advertising
     */
    val preRollAdLoadTimeMs: Long = 0L,

    /**
     * Time in Ms to fetch the PAL Token
     */
    val palTokenFetchTimeInMS : Long = 0L
) : Parcelable {

    /**
     * Returns a new instance with only this timing replaced; the receiver is unchanged, so callers
     * must keep the result.
     */
    fun recordSSAIStreamUrlFetchTimeMs(timeInMs: Long) : StreamStartUpTimeData {
        return this.copy(ssaiStreamUrlFetchTimeMs = timeInMs)
    }

    fun recordLicenseLoadTimeMs(timeInMs: Long) : StreamStartUpTimeData {
        return this.copy(licenseLoadTimeMs = timeInMs)
    }

    fun recordPreRollAdLoadTimeMs(timeInMs: Long) : StreamStartUpTimeData {
        return this.copy(preRollAdLoadTimeMs = timeInMs)
    }

    fun recordPalTokenFetchTimeInMS(timeInMs: Long) : StreamStartUpTimeData {
        return this.copy(palTokenFetchTimeInMS = timeInMs)
    }

    /**
     * Reads the longs in the order writeToParcel writes them; reordering either side silently
     * swaps the timings.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(ssaiStreamUrlFetchTimeMs)
        parcel.writeLong(licenseLoadTimeMs)
        parcel.writeLong(preRollAdLoadTimeMs)
        parcel.writeLong(palTokenFetchTimeInMS)
    }

    /**
     * No field is a file descriptor, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable lookup needs a static field named CREATOR, which naming the companion object
     * provides.
     */
    companion object CREATOR : Parcelable.Creator<StreamStartUpTimeData> {
        override fun createFromParcel(parcel: Parcel): StreamStartUpTimeData {
            return StreamStartUpTimeData(parcel)
        }

        override fun newArray(size: Int): Array<StreamStartUpTimeData?> {
            return arrayOfNulls(size)
        }
    }
}
