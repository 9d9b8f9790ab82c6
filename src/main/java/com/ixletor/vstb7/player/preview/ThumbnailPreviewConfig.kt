package com.ixletor.vstb7.player.preview

/**
 * Layout of the thumbnail sprites and how they are fetched; a null value keeps the player's default.
 *
 * @property noOfColumns Thumbnails per sprite row
 * @property noOfRows Thumbnail rows per sprite
 * @property thumbnailHeight Height of one thumbnail in pixels
 * @property thumbnailWidth Width of one thumbnail in pixels
 * @property keyframeDurationMs Stream time one thumbnail stands for, in milliseconds
 * @property isPrefetchRequired Whether sprites are fetched ahead of use
 * @property shouldDeleteFromDiskOnExit Whether cached sprites are deleted from the disk on exit
 */
data class ThumbnailPreviewConfig(
    val noOfColumns: Int? = null,
    val noOfRows: Int? = null,
    val thumbnailHeight: Int? = null,
    val thumbnailWidth: Int? = null,
    val keyframeDurationMs: Long? = null,
    val isPrefetchRequired: Boolean? = null,
    val shouldDeleteFromDiskOnExit: Boolean? = null
)
