/*
 * Holds a key-frame image URL with column and row counts, a thumbnail height and width, and a
 * frequency.
 */
package com.ixletor.playback.model

data class KeyFrameMetaData(
    val keyFrameUrl: String,
    val noOfColumns: Int,
    val noOfRows: Int,
    val thumbnailHeight: Int,
    val thumbnailWidth: Int,
    val frequency: Long,
)
