package com.ixletor.vstb7.player.internal.exo.metadata

import android.graphics.Bitmap
import com.ixletor.vstb7.player.info.playback.FrameType
import com.ixletor.vstb7.player.info.playback.MetaTagPicture
import com.ixletor.vstb7.player.info.playback.MetaTagText
import dm.BitmapDecoder
import n7.a_2

/**
 * Exposes a picture frame as a MetaTagPicture. The raw image bytes frame.e serve as both
 * extendedAttributes and pictureData.
 */
internal class MetaTagExoApic(
    private val frame: a_2
) : MetaTagExoBase(
    id = frame.a,
    type = FrameType.META_TAG_PICTURE_TYPE,
    extendedAttributes = frame.e,
    schemeIdUri = null
), MetaTagPicture {

    /**
     * Builds a new text tag on each access from frame.b, reusing this tag's id and picture type.
     */
    override val mimeType: MetaTagText
        get() = MetaTagExoText(
            id = frame.a,
            type = type,
            text = frame.b
        )

    val description: String?
        get() = frame.c

    /**
     * Returns null for an empty byte array instead of decoding. Otherwise it decodes the whole
     * array, from offset 0 to its size.
     */
    override val picture: Bitmap?
        get() = frame.e.run {
            if (isEmpty()) {
                null
            } else {
                BitmapDecoder.decode(this, 0, size)
            }
        }

    override val pictureData: ByteArray
        get() = frame.e

    val pictureType: Int
        get() = frame.d

    /**
     * Prints every picture byte, so the output grows with the image size.
     */
    override fun toString(): String = StringBuilder(MetaTagExoApic::class.java.simpleName)
        .append("{")
        .append("picData").append("=").append(pictureData.contentToString()).append(",")
        .append("picType").append("=").append(pictureType).append(",")
        .append("description").append("=").append(description).append(",")
        .append("mimeType").append("=").append(frame.b)
        .append("}")
        .append(" super ").append(super.toString())
        .toString()
}
