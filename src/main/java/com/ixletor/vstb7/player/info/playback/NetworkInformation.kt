package com.ixletor.vstb7.player.info.playback

import android.os.Parcel
import android.os.Parcelable

/**
 * A data class containing information about the network used for a specific playback session.
 *
 * This includes details related to data specification, bandwidth, format information, and more.
 *
 * @property dataSpec A string representing the data specification of the network
 *              used. Default value is "UNKNOWN".
 * @property observedBandwidth An integer representing the observed bandwidth of the
 *              network used. Default value is -1.
 * @property formatInformation A string representing the format information of the network
 *              used. Default value is "UNKNOWN".
 * @property bandwidthEstimate A long integer representing the estimated bandwidth of the
 *              network used. Default value is -1.
 * @property dataType A string representing the data type of the network used. Default value
 *              is "UNKNOWN".
 * @property trackType A string representing the track type of the network used. Default value
 *              is "UNKNOWN".
 * @property formatId A string representing the format ID of the network used. Default value is
 *              "UNKNOWN".
 * @property formatBitrate An integer representing the bitrate of the format used in the network.
 *              Default value is -1.
 * @property mediaStartTimeMs A long integer representing the start time of the media in milliseconds.
 *              Default value is -1.
 * @property elapsedRealtimeMs A long integer representing the elapsed real time in milliseconds.
 *              Default value is -1.
 * @property loadDurationMs A long integer representing the load duration in milliseconds.
 *              Default value is -1.
 * @property bytesLoaded A long integer representing the number of bytes loaded.
 *              Default value is -1.
 * @property formatAverageBitrate An integer representing the average bitrate of the format used in the network.
 *              Default value is -1.
 * @property formatPeakBitrate An integer representing the peak bitrate of the format used in the network.
 *              Default value is -1.
 */
data class NetworkInformation(
    val dataSpec: String = "UNKNOWN",
    val observedBandwidth: Int = -1,
    val formatInformation: String = "UNKNOWN",
    val bandwidthEstimate: Long = -1,
    val dataType: String = "UNKNOWN",
    val trackType: String = "UNKNOWN",
    val formatId: String = "UNKNOWN",
    val formatBitrate: Int = -1,
    val mediaStartTimeMs: Long = -1,
    val elapsedRealtimeMs: Long = -1,
    val loadDurationMs: Long = -1,
    val bytesLoaded: Long = -1,
    val formatAverageBitrate: Int = -1,
    val formatPeakBitrate: Int = -1
) : Parcelable {
    /**
     * Reads must follow the exact order and types of writeToParcel; a null string read back falls
     * back to the same "UNKNOWN" default as the primary constructor.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "UNKNOWN",
        parcel.readInt(),
        parcel.readString() ?: "UNKNOWN",
        parcel.readLong(),
        parcel.readString() ?: "UNKNOWN",
        parcel.readString() ?: "UNKNOWN",
        parcel.readString() ?: "UNKNOWN",
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt()
    )

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lists every property in declaration order, keeping the -1 and "UNKNOWN" defaults visible so
     * unset values can be spotted in logs.
     */
    override fun toString(): String {
        return "NetworkInformation(dataSpec=$dataSpec, observedBandwidth=$observedBandwidth, " +
                "formatInformation=$formatInformation, bandwidthEstimate=$bandwidthEstimate, " +
                "dataType=$dataType, trackType=$trackType, formatId=$formatId, " +
                "formatBitrate=$formatBitrate, mediaStartTimeMs=$mediaStartTimeMs, " +
                "elapsedRealtimeMs=$elapsedRealtimeMs, loadDurationMs=$loadDurationMs, " +
                "bytesLoaded=$bytesLoaded, formatAverageBitrate=$formatAverageBitrate, " +
                "formatPeakBitrate=$formatPeakBitrate, )"
    }

    /**
     * This write order is the format that the parcel constructor reads. Reordering, adding or
     * removing a field here without the same change there shifts every later value onto the wrong
     * property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dataSpec)
        parcel.writeInt(observedBandwidth)
        parcel.writeString(formatInformation)
        parcel.writeLong(bandwidthEstimate)
        parcel.writeString(dataType)
        parcel.writeString(trackType)
        parcel.writeString(formatId)
        parcel.writeInt(formatBitrate)
        parcel.writeLong(mediaStartTimeMs)
        parcel.writeLong(elapsedRealtimeMs)
        parcel.writeLong(loadDurationMs)
        parcel.writeLong(bytesLoaded)
        parcel.writeInt(formatAverageBitrate)
        parcel.writeInt(formatPeakBitrate)
    }

    /**
     * Android finds the creator through a static field named CREATOR, so this companion must keep
     * that name.
     */
    companion object CREATOR : Parcelable.Creator<NetworkInformation> {
        override fun createFromParcel(parcel: Parcel): NetworkInformation {
            return NetworkInformation(parcel)
        }

        /**
         * The array starts with every slot null; the framework fills it in.
         */
        override fun newArray(size: Int): Array<NetworkInformation?> {
            return arrayOfNulls(size)
        }
    }
}
