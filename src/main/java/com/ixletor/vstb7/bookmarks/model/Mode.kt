package com.ixletor.vstb7.bookmarks.model

/**
 * Enum defining different modes of bookmark operation.
 *
 * @property type String representation of the mode
 */
public enum class Mode(public val type: String) {
  /**
   * type holds the lowercase string form of each constant.
   */
  SERIES("series"),
  EPISODE("episode")
}
