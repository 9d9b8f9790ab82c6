/*
 * Thumbnail URL and dimensions; width and height are kept as strings.
 */
package com.ixletor.vstb7.player.ad.brightcove.model

data class Thumbnail(val url: String, val width: String, val height: String)
