/*
 * Wraps an ID3 picture frame as a MetaTagPicture whose getters read the wrapped frame at access
 * time instead of copying its fields. The same byte array serves as the raw attributes, the
 * picture data and the source for the decoded bitmap.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import android.graphics.Bitmap
import com.ixletor.vstb7.player.info.playback.FrameType
import com.ixletor.vstb7.player.info.playback.MetaTagPicture
import com.ixletor.vstb7.player.info.playback.MetaTagText
import android.graphics.BitmapFactory
import androidx.media3.extractor.metadata.id3.ApicFrame

/**
 * Exposes a picture frame as a MetaTagPicture. The raw image bytes frame.pictureData serve as both
 * extendedAttributes and pictureData.
 */
internal class MetaTagExoApic(
    private val frame: ApicFrame
) : MetaTagExoBase(
    id = frame.id,
    type = FrameType.META_TAG_PICTURE_TYPE,
    extendedAttributes = frame.pictureData,
    schemeIdUri = null
), MetaTagPicture {

    /**
     * Builds a new text tag on each access from frame.mimeType, reusing this tag's id and picture type.
     */
    override val mimeType: MetaTagText
        get() = MetaTagExoText(
            id = frame.id,
            type = type,
            text = frame.mimeType
        )

    val description: String?
        get() = frame.description

    /**
     * Decodes the bytes anew on every access. An empty array returns null without decoding, and
     * BitmapFactory also returns null when the bytes are not a decodable image.
     */
    override val picture: Bitmap?
        get() = frame.pictureData.run {
            if (isEmpty()) {
                null
            } else {
                BitmapFactory.decodeByteArray(this, 0, size)
            }
        }

    override val pictureData: ByteArray
        get() = frame.pictureData

    val pictureType: Int
        get() = frame.pictureType

    /**
     * Prints the full picture bytes via contentToString, then the base string, which shows those
     * same bytes again decoded as UTF-8.
     */
    override fun toString(): String = StringBuilder(MetaTagExoApic::class.java.simpleName)
        .append("{")
        .append("picData").append("=").append(pictureData.contentToString()).append(",")
        .append("picType").append("=").append(pictureType).append(",")
        .append("description").append("=").append(description).append(",")
        .append("mimeType").append("=").append(frame.mimeType)
        .append("}")
        .append(" super ").append(super.toString())
        .toString()
}
