/*
 * Holds a quality selection type label and its bit rate.
 */
package com.ixletor

class QualitySelection(
  val qualitySelectionType: String, val qualityBitRate: Int
)
