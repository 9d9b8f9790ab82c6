/*
 * Holds a snapshot of playback statistics for one stream and carries it across Android Parcel
 * boundaries. The Parcel constructor rebuilds an instance by reading values in exactly the order
 * writeToParcel writes them, and the CREATOR companion is how Android calls that constructor.
 * Numeric fields default to -1, except numberOfStalls, the two dropped-frame counts and the two
 * stall ratios, which default to 0.
 */
package com.ixletor.vstb7.player.info.playback

import android.os.Parcel
import android.os.Parcelable

data class StreamInformation (
    val bufferedRange: BufferedRange = BufferedRange(),

    /** The decoded frame rate in frames per second. Units: frames per second. */
    val decodedFrameRate: Int = -1,
    val displayedFrameRate: Int = -1,

    /** Count of frames that have been dropped by a video decoder. Units: 1 count. */
    val droppedDecodedFrameCount: Int = 0,
    val droppedDisplayableFrameCount: Int = 0,
    val videoResolution: VideoResolution = VideoResolution(),

    val audioDecoderInfo: DecoderInfo = DecoderInfo("UNKNOWN", CodecType.UNKNOWN),
    val videoDecoderInfo: DecoderInfo = DecoderInfo("UNKNOWN", CodecType.UNKNOWN),

    /** How long the player needed to start playback. Units: milliseconds (ms). */
    val startupTimeMs: Long = -1,

    val timeWeightedIndicatedBitRate: Double = -1.0,
    val stallRate: Double = 0.0,
    val stallWaitRatio: Double = 0.0,
    val totalStallTimeMs: Long = -1,

    /** How many times playback stalled due to lack of data. Units: 1 count. */
    val numberOfStalls: Int = 0,

    val videoFrameProcessingOffsetAverage: Long = -1,
    val droppedToKeyframeCount: Int = -1,

    val totalPlayTimeMs: Long = -1,
    val totalPausedTimeMs: Long = -1,
    val totalWaitTimeMs: Long = -1,
    val totalSeekTimeMs: Long = -1,
    val programWatchedDurationMs: Long = -1,
    val streamStartUpTimeData: StreamStartUpTimeData = StreamStartUpTimeData(),

    ) : Parcelable {
    /**
     * Each read must match writeToParcel in position and type, because a Parcel holds no field
     * names. Reading an Int where a Long was written shifts every later value. The !! calls throw
     * if a nested value comes back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<BufferedRange>(BufferedRange::class.java.classLoader)!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable<VideoResolution>(VideoResolution::class.java.classLoader)!!,
        parcel.readParcelable<DecoderInfo>(DecoderInfo::class.java.classLoader)!!,
        parcel.readParcelable<DecoderInfo>(DecoderInfo::class.java.classLoader)!!,
        parcel.readLong(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readParcelable<StreamStartUpTimeData>(StreamStartUpTimeData::class.java.classLoader)!!) {
    }

    /**
     * The companion is named CREATOR because Android's Parcelable machinery looks up a static
     * field with that exact name.
     */
    companion object CREATOR : Parcelable.Creator<StreamInformation> {
        override fun createFromParcel(parcel: Parcel): StreamInformation {
            return StreamInformation(parcel)
        }

        /**
         * Returns an array of nulls sized for the framework, which fills it with instances later.
         */
        override fun newArray(size: Int): Array<StreamInformation?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Writes all 22 fields in constructor order. Adding or reordering a field means changing both
     * methods together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeParcelable stores the nested object's class name with its data, which is why the
        // constructor passes that class's loader when reading it back.
        parcel.writeParcelable(bufferedRange, flags)
        parcel.writeInt(decodedFrameRate)
        parcel.writeInt(displayedFrameRate)
        parcel.writeInt(droppedDecodedFrameCount)
        parcel.writeInt(droppedDisplayableFrameCount)
        parcel.writeParcelable(videoResolution, flags)
        parcel.writeParcelable(audioDecoderInfo, flags)
        parcel.writeParcelable(videoDecoderInfo, flags)
        parcel.writeLong(startupTimeMs)
        parcel.writeDouble(timeWeightedIndicatedBitRate)
        parcel.writeDouble(stallRate)
        parcel.writeDouble(stallWaitRatio)
        parcel.writeLong(totalStallTimeMs)
        parcel.writeInt(numberOfStalls)
        parcel.writeLong(videoFrameProcessingOffsetAverage)
        parcel.writeInt(droppedToKeyframeCount)
        parcel.writeLong(totalPlayTimeMs)
        parcel.writeLong(totalPausedTimeMs)
        parcel.writeLong(totalWaitTimeMs)
        parcel.writeLong(totalSeekTimeMs)
        parcel.writeLong(programWatchedDurationMs)
        parcel.writeParcelable(streamStartUpTimeData, flags)
    }

    /**
     * Returning 0 reports that the written contents include no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}
