package com.ixletor.vstb7.player.info.playback

import android.graphics.Bitmap

/**
 * A [MetaTag] that carries a picture.
 */
interface MetaTagPicture : MetaTag {
    val mimeType: MetaTagText
    val picture: Bitmap?
    val pictureData: ByteArray
}
