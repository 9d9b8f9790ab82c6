@file:JvmName("BookmarksManagerKt")

package com.ixletor.vstb7.bookmarks

/**
 * Constant value for Default Interval Millis for Bookmark Synchronization
 */
const val DEFAULT_BOOKMARK_SYNC_INTERVAL_MILLIS = 10_000L

/**
 * Constant value for Default Bookmark Delete Threshold
 */
const val DEFAULT_BOOKMARK_DELETE_THRESHOLD = 0.95F

/**
 * Constant value for Default Bookmark Offset Value
 */
const val DEFAULT_BOOKMARK_OFFSET_VALUE = 0L
