/*
 * Two-value enum that tells LOCAL media sessions apart from REMOTE ones.
 */
package com.ixletor.vstb7.cast.model

public enum class MediaSessionType {
  LOCAL,
  REMOTE
}
