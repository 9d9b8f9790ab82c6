package com.ixletor.vstb7.bookmarks.internal

/**
 * File-private, so only code in this file can read it.
 */
private const val MIN_SEEK = 1000
